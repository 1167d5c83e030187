/*
 * Drives the camera flow end to end under Robolectric: the main screen's camera button,
 * CameraActivity with its surface created by hand, a shot delivered through the camera callbacks,
 * and a send whose result goes back to MainActivity. The send tests check the result code, the
 * toast, what the photo server recorded, and the rows in user_photo and albom_photo. The other
 * tests cover camera handling: a focus that outlives a pause, a failing focus with a busy second
 * camera, and the flash switch.
 */
package com.dortevel.tactrick;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.dortevel.tactrick.activities.CameraActivity;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.views.CameraSurfaceView;
import com.dortevel.tactrick.views.PhotoFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen wide enough for the border's crop to fit Robolectric's 800x600 picture. */
@Config(qualifiers = "w480dp-h800dp")
public class CameraTest extends AppHarness {

	/** A camera that, while failing is set, can't be opened (busy) and fails to start a focus. */
	@Implements(Camera.class)
	public static class FailingCamera extends ShadowCamera {
		/**
		 * The shadow's open is static, so the flag is static too. It outlives a test, which is why
		 * the test that sets it clears it in a finally block.
		 */
		static boolean failing;

		@Implementation
		protected static Camera open(int cameraId) {
			if (failing)
				throw new RuntimeException("Fail to connect to camera service");
			return ShadowCamera.open(cameraId);
		}

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			if (failing)
				throw new RuntimeException("autoFocus failed");
			super.autoFocus(callback);
		}
	}

	private ActivityController<CameraActivity> controller;

	/** Builds the CameraActivity main started, with its surface created as Android would. */
	private CameraActivity camera(MainActivity main) {
		// Takes the intent MainActivity actually started. If the button started nothing, this is
		// null and the test fails here.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
		// Robolectric creates no surface by itself. Sending surfaceCreated by hand runs whatever
		// the view does when Android reports a new surface.
		surface(controller.get(), true);
		return controller.get();
	}

	/** The camera surface, after its holder told it of a created or destroyed surface. */
	private static CameraSurfaceView surface(CameraActivity cam, boolean created) {
		CameraSurfaceView surface = cam.findViewById(R.id.activity_camera_surface);
		// Every registered callback gets the event, just as the real holder would notify all of
		// them.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
			if (created)
				c.surfaceCreated(surface.getHolder());
			else
				c.surfaceDestroyed(surface.getHolder());
		return surface;
	}

	/** A camera screen opened from the main screen. */
	private CameraActivity camera() {
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_b_make_photo).performClick();
		return camera(main);
	}

	/**
	 * Shutter and focus; then, as the device would, a picture of the picture size to the JPEG callback
	 * (the shadow leaves takePicture with four callbacks unshadowed: it keeps the callback only).
	 */
	private void shoot(CameraActivity cam) {
		cam.findViewById(R.id.activity_camera_b_make_photo).performClick();
		Camera camera = ((CameraSurfaceView) cam.findViewById(R.id.activity_camera_surface)).getCamera();
		// A successful focus lets the activity go on to take the picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// The image matches the camera's picture size, so the border crop the screen qualifiers
		// allow for fits inside it.
		Camera.Size size = camera.getParameters().getPictureSize();
		// The JPEG callback sits in a private field, and reflection reads it. BitmapFactory
		// decodes PNG bytes as well as JPEG.
		Camera.PictureCallback jpeg = ReflectionHelpers.getField(camera, "mJpegCallback");
		jpeg.onPictureTaken(png(size.width, size.height, Color.YELLOW), camera);
	}

	/** Sends, and hands the result back to main; returns SEND_PHOTO_RES. */
	private int send(MainActivity main, CameraActivity cam) throws Exception {
		cam.findViewById(R.id.activity_camera_b_send_photo).performClick();
		// waitFor runs the main looper, so the send task's result is posted and the activity can
		// finish.
		waitFor(cam::isFinishing);
		ShadowActivity shadow = shadowOf(cam);
		// Routes the result through MainActivity.onActivityResult, as Android would after finish,
		// so the toast and the list refresh happen.
		shadowOf(main).receiveResult(cam.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		// The default here is 0, not MainActivity's -1, so a missing extra shows up as 0 in the
		// assertions.
		return shadow.getResultIntent().getIntExtra("SEND_PHOTO_RES", 0);
	}

	/** The reply button of the main screen's first photo, on its settings panel. */
	private View replyButton(MainActivity main) throws Exception {
		PhotoFrameLayout frame = openPhoto(main);
		frame.findViewById(R.id.view_photo_list_item_iv_photo).performClick();
		return frame.findViewById(R.id.view_photo_list_item_b_reply);
	}

	private Cursor query(String sql, int id) {
		// Reads the database's db field directly, binding the id as a string argument.
		Cursor c = app.getDataBase().db.rawQuery(sql, new String[] { String.valueOf(id) });
		// Moves to the first row so the caller can read it. With no matching row, the later getInt
		// throws.
		c.moveToFirst();
		return c;
	}

	@Test
	public void newPhotoIsTakenSentAndStored() throws Exception {
		// Registers this phone with the photo server so it accepts the send. The refused-send test
		// skips this step.
		servers.photos.phones.put(app.getPhoneId(), "gcm-me");
		// Saint Petersburg, the city the later assertion expects in user_photo.
		locate();
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_b_make_photo).performClick();
		CameraActivity cam = camera(main);
		shoot(cam);
		assertNotNull(((ImageView) cam.findViewById(R.id.activity_camera_iv_photo)).getDrawable());
		assertEquals(View.VISIBLE, cam.findViewById(R.id.activity_camera_b_send_photo).getVisibility());
		// The first photo the server stores gets id 1, and the send hands that id back.
		assertEquals(1, send(main, cam));
		assertEquals(main.getString(R.string.send_photo_success_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getPhoneId(), servers.photos.photos.get(1).from);
		Cursor c = query("SELECT own_photo, city FROM user_photo WHERE server_photo_id = ?", 1);
		assertEquals(1, c.getInt(0));
		assertEquals("Saint Petersburg", c.getString(1));
		// The sent photo also gets an albom_photo row with album id 1.
		assertEquals(1, query("SELECT albom_photo_id FROM albom_photo WHERE server_photo_id = ?", 1).getInt(0));
	}

	@Test
	public void newPhotoWhereNoCityIsFoundIsStoredToo() throws Exception {
		servers.photos.phones.put(app.getPhoneId(), "gcm-me");
		locate(40.0, -40.0); // the Atlantic: the geocoder finds no city
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_b_make_photo).performClick();
		CameraActivity cam = camera(main);
		shoot(cam);
		assertEquals(1, send(main, cam));
		// A photo whose place has no city is stored with the same city string that the harness's
		// receive uses.
		assertEquals("nullString", query("SELECT city FROM user_photo WHERE server_photo_id = ?", 1).getString(0));
	}

	@Test
	public void replyIsSentMarkedAndDeliveredToTheAsker() throws Exception {
		servers.photos.phones.put(app.getPhoneId(), "gcm-me");
		servers.photos.phones.put("asker", "gcm-asker");
		// The asker's photo becomes server photo 1, and receive stores it locally as server 1 and
		// reply 1, so the first conversation is this one.
		sendFrom("asker", 55.75, 37.62);
		receive(1, 1, Color.RED);
		locate();
		MainActivity main = startMain();
		replyButton(main).performClick();
		CameraActivity cam = camera(main);
		shoot(cam);
		// The reply is the server's second photo, so it gets id 2.
		assertEquals(2, send(main, cam));
		assertEquals("asker", servers.photos.photos.get(2).to);
		assertEquals(1, servers.photos.photos.get(2).q);
		// The answered photo is marked with send 1, and its reply button is checked again after
		// reopening.
		assertEquals(1, query("SELECT send FROM user_photo WHERE server_photo_id = ?", 1).getInt(0));
		assertEquals(1, query("SELECT albom_photo_id FROM albom_photo WHERE server_photo_id = ?", 2).getInt(0));
		assertTrue(replyButton(main).isSelected());
	}

	@Test
	public void refusedSendEndsWithMinusOneAndErrorToast() throws Exception {
		// No registered phone and no location, so the server refuses and the result is -1.
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_b_make_photo).performClick();
		CameraActivity cam = camera(main);
		shoot(cam);
		assertEquals(-1, send(main, cam));
		assertEquals(main.getString(R.string.send_photo_error_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void focusWhoseCameraWasReleasedBlocksNothingAfterResume() throws Exception {
		CameraActivity cam = camera();
		// The red border starts a focus that is left pending while the screen leaves.
		cam.findViewById(R.id.activity_camera_iv_border_red).performClick();
		// the screen leaves before the focus calls back; its camera goes with the surface
		controller.pause().stop();
		surface(cam, false);
		controller.restart().resume();
		surface(cam, true);
		shoot(cam);
		// The send button appears only if the pending focus did not block the new shot.
		assertEquals(View.VISIBLE, cam.findViewById(R.id.activity_camera_b_send_photo).getVisibility());
	}

	@Test
	@Config(shadows = FailingCamera.class)
	public void failedFocusAndBusyOtherCameraLeaveNoReleasedCameraHeld() {
		// Two cameras are registered so the switch has a second camera to try opening.
		Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		try {
			CameraActivity cam = camera();
			CameraSurfaceView surface = cam.findViewById(R.id.activity_camera_surface);
			Camera opened = surface.getCamera();
			// Set after the first camera is open, so only the focus and the switch's open throw.
			FailingCamera.failing = true;
			cam.findViewById(R.id.activity_camera_iv_border_red).performClick();
			cam.findViewById(R.id.activity_camera_b_camera_change).performClick();
			// After both failures, the old camera is released and not held by the surface, and the
			// current facing stays back.
			assertTrue(shadowOf(opened).isReleased());
			assertNull(surface.getCamera());
			assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraSurfaceView.CURRENT_CAMERA);
		} finally {
			FailingCamera.failing = false;
			// Camera info is static in the shadow, so it is cleared for the next tests.
			ShadowCamera.clearCameraInfo();
		}
	}

	@Test
	public void flashFollowsTheSwitch() {
		CameraSurfaceView surface = (CameraSurfaceView) camera().findViewById(R.id.activity_camera_surface);
		// Each call should change the flash mode of the open camera's parameters right away.
		surface.setFlashEnabled(true);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, surface.getCamera().getParameters().getFlashMode());
		surface.setFlashEnabled(false);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, surface.getCamera().getParameters().getFlashMode());
	}
}
