package com.dortevel.tactrick;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app as the manifest creates it, with the stand-in servers running on
 * this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	protected StandIns servers;
	protected ApplicationContext app;

	@Before
	public void startServers() throws Exception {
		servers = StandIns.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServers() {
		servers.stop();
	}

	protected MainActivity startMain() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Runs the main looper, where the background tasks post their results, until the condition
	 * holds.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A PNG of one colour. */
	protected static byte[] png(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Stores a received photo as GetPhotoTask does. */
	protected void receive(int serverPhotoId, int replyPhotoId, int color) {
		app.addPhotoToDB(serverPhotoId, replyPhotoId, png(60, 80, color), 55.75, 37.62, "Moscow",
				"nullString", 0, png(52, 41, Color.BLUE));
	}
}
