/*
 * Robolectric tests of the receiving side: push registration, photos delivered through
 * GCMIntentService, and the like, ban and complain actions on a received photo. Each test checks
 * both ends: the app's database and views, and the lists the harness's photo server keeps. photo()
 * sets up one received photo, also held by the server when asked, and opens it. column() reads one
 * of that photo's database columns, and post() calls the photo server directly over HTTP.
 */
package com.dortevel.tactrick;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.views.PhotoFrameLayout;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceivingTest extends AppHarness {

	@Test
	public void registrationReachesServer() throws Exception {
		// The app asks for the registration service when it starts. Robolectric only records that
		// intent, so the test runs the service itself.
		Intent registration = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
		// Registration counts as done once the server knows this phone's id.
		waitFor(() -> servers.photos.phones.containsKey(app.getPhoneId()));
	}

	@Test
	public void pushStoresPhotosWithCityAndMapAndNotifies() throws Exception {
		// Both phones register, then the other phone sends two located photos for this phone to
		// receive.
		post("/reg?phone_id=" + app.getPhoneId() + "&gcm_id=g1", null);
		post("/reg?phone_id=other&gcm_id=g2", null);
		sendFrom("other", 52.52, 13.40); // Berlin
		sendFrom("other", 50.45, 30.52); // Kyiv
		MainActivity main = startMain();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
				.putExtra("count", "2");
		// A receive intent carrying count 2 runs the service as a push would.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification is expected for the whole push, not one per photo.
		waitFor(() -> shadowOf(nm).size() == 1);
		// Photos 1 and 2 arrive in sending order, each with its city name and a map blob that
		// decodes as an image.
		for (int id = 1; id <= 2; id++) {
			Cursor c = app.getDataBase().getReplyPhoto(id);
			assertTrue(c.moveToFirst());
			assertEquals(id == 1 ? "Berlin" : "Kyiv", c.getString(c.getColumnIndex("city")));
			byte[] map = c.getBlob(c.getColumnIndex("map_img"));
			assertNotNull(BitmapFactory.decodeByteArray(map, 0, map.length));
		}
		// An empty list from /new shows the server has nothing left pending for this phone.
		assertEquals("[]", post("/new?phone_id=" + app.getPhoneId(), null));
		// The main screen opened before the push shows both photos without a restart.
		assertEquals(2, ((ListView) main.findViewById(R.id.activity_main_lv_photo)).getCount());
	}

	@Test
	public void likeReachesServer() throws Exception {
		PhotoFrameLayout frame = photo(true);
		View like = frame.findViewById(R.id.view_photo_list_item_b_like);
		like.performClick();
		// The toast marks the like request as finished, so the checks after it see its outcome.
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(Arrays.asList(1), servers.photos.likes);
		assertEquals(1, column(1, "like"));
		// The like button hides after a successful like.
		assertEquals(View.INVISIBLE, like.getVisibility());
		assertEquals(app.getString(R.string.like_photo_success_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void likeOfPhotoServerLacksShowsError() throws Exception {
		PhotoFrameLayout frame = photo(false);
		// Photo 1 was received but never sent through the server, so the like ends in the error
		// toast and neither side records it.
		frame.findViewById(R.id.view_photo_list_item_b_like).performClick();
		waitFor(() -> ShadowToast.shownToastCount() == 1);
		assertEquals(app.getString(R.string.like_photo_error_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(servers.photos.likes.isEmpty());
		assertEquals(0, column(1, "like"));
	}

	@Test
	public void banAndComplainReachServer() throws Exception {
		PhotoFrameLayout frame = photo(true);
		// The photo flips to settings, and the info tab shows the two check boxes.
		frame.findViewById(R.id.view_photo_list_item_iv_photo).performClick();
		frame.findViewById(R.id.view_photo_list_item_b_info).performClick();
		CheckBox ignore = frame.findViewById(R.id.view_photo_list_item_cb_ignore);
		CheckBox complain = frame.findViewById(R.id.view_photo_list_item_cb_complain);
		ignore.performClick();
		complain.performClick();
		frame.findViewById(R.id.view_photo_list_item_b_comfirm).performClick();
		// Ban and complaint each end in their own toast, so two are awaited.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(Arrays.asList(1), servers.photos.bans);
		assertEquals(Arrays.asList(1), servers.photos.claims);
		assertEquals(1, column(1, "ban"));
		assertEquals(1, column(1, "claim"));
		// Both boxes end disabled, and a dialog is left showing.
		assertFalse(ignore.isEnabled() || complain.isEnabled());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.ban_photo_success_msg)));
		assertTrue(ShadowToast.showedToast(app.getString(R.string.claim_photo_success_msg)));
	}

	/** Photo 1 received (and held by the server too when onServer), opened from the main screen. */
	private PhotoFrameLayout photo(boolean onServer) throws Exception {
		// With onServer, the other phone registers and sends one photo first, so the server holds
		// the photo received as id 1.
		if (onServer) {
			post("/reg?phone_id=other&gcm_id=g2", null);
			sendFrom("other", 52.52, 13.40);
		}
		receive(1, 1, Color.RED);
		return openPhoto(startMain());
	}

	private int column(int serverPhotoId, String name) {
		Cursor c = app.getDataBase().getReplyPhoto(serverPhotoId);
		// Reads the named int column from the first row for that server photo id; callers use it
		// only after the photo was received.
		c.moveToFirst();
		return c.getInt(c.getColumnIndex(name));
	}

	private static String post(String path, HttpEntity body) throws Exception {
		HttpPost post = new HttpPost("http://photoserver.example" + path);
		// A null body sends the POST with no entity; the reply body comes back as a string.
		post.setEntity(body);
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
	}
}
