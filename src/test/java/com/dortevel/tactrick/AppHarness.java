package com.dortevel.tactrick;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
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
	private final List<ActivityController<MainActivity>> screens = new ArrayList<>();

	@Before
	public void startServers() throws Exception {
		servers = StandIns.start();
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServers() {
		servers.stop();
		// the screens end as Android ends them, so nothing of theirs runs into the next test
		for (ActivityController<MainActivity> screen : screens)
			screen.pause().stop().destroy();
	}

	protected MainActivity startMain() {
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(screen);
		return screen.get();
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

	/**
	 * Opens the main screen's first conversation, then its first tile, as the user does; returns
	 * the photo's frame once its image shows.
	 */
	protected static PhotoFrameLayout openPhoto(MainActivity main) throws InterruptedException {
		ListView list = main.findViewById(R.id.activity_main_lv_photo);
		waitFor(() -> list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.view_albom_item_iv_photo).performClick();
		ViewGroup tiles = main.findViewById(R.id.view_albom_panel_item_hsv_scroll);
		waitFor(() -> tiles.getChildCount() > 0);
		tiles.getChildAt(0).findViewById(R.id.view_mini_photo_list_item_iv_photo).performClick();
		ViewGroup photos = main.findViewById(R.id.view_albom_panel_photo_view);
		waitFor(() -> photos.getChildCount() > 0 && ((PhotoFrameLayout) photos.getChildAt(0)).isPhotoExists());
		return (PhotoFrameLayout) photos.getChildAt(0);
	}

	/** Another phone sends a photo to the photo server, as SendPhotoTask does. */
	protected static void sendFrom(String phone, double lat, double lon) throws Exception {
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("phone_id", new StringBody(phone));
		entity.addPart("photo", new ByteArrayBody(png(60, 80, Color.GREEN), "image/png", "photo.png"));
		entity.addPart("lat", new StringBody(String.valueOf(lat)));
		entity.addPart("lon", new StringBody(String.valueOf(lon)));
		HttpPost post = new HttpPost("http://api.example/push");
		post.setEntity(entity);
		EntityUtils.consume(new DefaultHttpClient().execute(post).getEntity());
	}

	/** A last known GPS location: Saint Petersburg, a city of the maps stand-in. */
	protected void locate() {
		locate(59.9343, 30.3351);
	}

	protected void locate(double lat, double lon) {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(location);
	}

	/** Stores a received photo as GetPhotoTask does. */
	protected void receive(int serverPhotoId, int replyPhotoId, int color) {
		app.addPhotoToDB(serverPhotoId, replyPhotoId, png(60, 80, color), 55.75, 37.62, "Moscow",
				"nullString", 0, png(52, 41, Color.BLUE));
	}
}
