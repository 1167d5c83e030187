/*
 * Robolectric tests of the main screen, built on the AppHarness helpers: receive puts photos into
 * the app, startMain opens MainActivity, and waitFor holds until a view reaches the state the next
 * assertion needs. The album helpers chain in a fixed order: openAlbum taps the first list row and
 * waits for the tile strip, and showPhoto taps one tile of that strip and waits for its decoded
 * image. deleteShown goes through showPhoto before it confirms the delete dialog. Assertions read
 * visibility, bitmap pixels, the app's database, and the activities and toasts Robolectric
 * recorded.
 */
package com.dortevel.tactrick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.dortevel.tactrick.activities.CameraActivity;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.tasks.ConvertAlbomPhotoTask;
import com.dortevel.tactrick.views.MiniPhotoFrameLayout;
import com.dortevel.tactrick.views.PhotoFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppHarness {

	@Test
	public void listShowsConversationsNewOnesFirst() throws Exception {
		receive(1, 1, Color.RED);
		receive(2, 2, Color.GREEN);
		receive(3, 1, Color.BLUE);
		app.getDataBase().updateNew(2);
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.activity_main_lv_photo);
		assertEquals(2, list.getCount());
		// The list's adapter hands back its Cursor moved to that row, so the column read here
		// belongs to row 0.
		android.database.Cursor first = (android.database.Cursor) list.getItemAtPosition(0);
		assertEquals(1, first.getInt(first.getColumnIndex("reply_photo_id")));
		View row = list.getChildAt(0);
		// Waits until the row's photo layout is visible, so the new marker below is checked on a
		// filled row.
		waitFor(() -> row.findViewById(R.id.view_albom_item_rl_photo).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, row.findViewById(R.id.view_albom_item_ll_new).getVisibility());
		// the cover's task closed the cursors it read
		for (Throwable open : ShadowCloseGuard.getErrors())
			for (StackTraceElement at : open.getStackTrace())
				assertFalse(at.getClassName().equals(ConvertAlbomPhotoTask.class.getName()));
	}

	/** Opens the first conversation's album panel and returns its tile list. */
	private HorizontalListView openAlbum(MainActivity main, int tiles) throws Exception {
		ListView list = main.findViewById(R.id.activity_main_lv_photo);
		// Tapping the first row's photo opens the album panel for that conversation.
		list.getChildAt(0).findViewById(R.id.view_albom_item_iv_photo).performClick();
		HorizontalListView albom = main.findViewById(R.id.view_albom_panel_item_hsv_scroll);
		// Tiles are added in the strip's layout pass, so the child count is polled until it equals
		// the number expected.
		waitFor(() -> albom.getChildCount() == tiles);
		return albom;
	}

	/** Taps the tile at position and returns the photo it shows, once its image is decoded. */
	private PhotoFrameLayout showPhoto(MainActivity main, HorizontalListView albom, int position) throws Exception {
		HorizontalListView photoView = main.findViewById(R.id.view_albom_panel_photo_view);
		// The adapter in place before the tap is kept so the wait below can tell a newly set
		// adapter from the one still showing an earlier photo.
		Object shown = photoView.getAdapter();
		albom.getChildAt(position).findViewById(R.id.view_mini_photo_list_item_iv_photo).performClick();
		// All three must hold: a new adapter, exactly one photo child, and that child's image
		// already decoded into a drawable.
		waitFor(() -> photoView.getAdapter() != shown && photoView.getChildCount() == 1
				&& ((ImageView) photoView.getChildAt(0).findViewById(R.id.view_photo_list_item_iv_photo)).getDrawable() != null);
		return (PhotoFrameLayout) photoView.getChildAt(0);
	}

	@Test
	public void albumPanelShowsTilesAndTappedPhoto() throws Exception {
		receive(3, 3, Color.BLUE);
		receive(1, 1, Color.RED);
		receive(2, 1, Color.GREEN);
		MainActivity main = startMain();
		// Of the three photos received, the first conversation's album is expected to hold two
		// tiles.
		HorizontalListView albom = openAlbum(main, 2);
		assertTrue(albom.getChildAt(0) instanceof MiniPhotoFrameLayout);
		// Tile 1 must show the red photo, sampled at pixel (5, 5), with Moscow as a visible city
		// label.
		PhotoFrameLayout photo = showPhoto(main, albom, 1);
		ImageView image = photo.findViewById(R.id.view_photo_list_item_iv_photo);
		assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(5, 5));
		TextView city = photo.findViewById(R.id.view_photo_list_item_tv_city_name);
		assertEquals("Moscow", city.getText().toString());
		assertTrue(city.isShown());
	}

	@Test
	public void photoTapFlipsToSettingsWithMapAndInfoTabs() throws Exception {
		receive(1, 1, Color.RED);
		MainActivity main = startMain();
		PhotoFrameLayout photo = showPhoto(main, openAlbum(main, 1), 0);
		// Tapping the shown photo flips its frame to the settings panel.
		photo.findViewById(R.id.view_photo_list_item_iv_photo).performClick();
		assertTrue(photo.findViewById(R.id.view_photo_list_item_fl_settings_panel).isShown());
		ImageView map = photo.findViewById(R.id.view_photo_list_item_mv_map);
		// The map image arrives after the flip, so it is waited for before the map tab is opened.
		waitFor(() -> map.getDrawable() != null);
		photo.findViewById(R.id.view_photo_list_item_b_map).performClick();
		assertTrue(map.isShown());
		// The map is expected blue while the photo is red, so this pixel tells the map bitmap
		// apart from the photo's.
		assertEquals(Color.BLUE, ((BitmapDrawable) map.getDrawable()).getBitmap().getPixel(5, 5));
		// The info tab hides the map and shows the check panel with its confirm button.
		photo.findViewById(R.id.view_photo_list_item_b_info).performClick();
		assertFalse(map.isShown());
		assertTrue(photo.findViewById(R.id.view_photo_list_item_ll_check_panel).isShown());
		assertTrue(photo.findViewById(R.id.view_photo_list_item_b_comfirm).isShown());
	}

	@Test
	public void helpPanelOpensAndCloses() throws Exception {
		receive(1, 1, Color.RED);
		MainActivity main = startMain();
		PhotoFrameLayout photo = showPhoto(main, openAlbum(main, 1), 0);
		// The help view belongs to the activity, not to the photo frame, and starts hidden.
		View help = main.findViewById(R.id.view_help_v_open_camera);
		assertFalse(help.isShown());
		photo.findViewById(R.id.view_photo_list_item_iv_photo).performClick();
		// The question button is on the settings side, so the photo is flipped first.
		photo.findViewById(R.id.view_photo_list_item_b_question).performClick();
		assertTrue(help.isShown());
		main.findViewById(R.id.view_help_panel_b_close).performClick();
		assertFalse(help.isShown());
	}

	@Test
	public void deleteDialogRemovesPhotoAndRefreshes() throws Exception {
		receive(1, 1, Color.RED);
		receive(2, 1, Color.GREEN);
		MainActivity main = startMain();
		HorizontalListView albom = openAlbum(main, 2);
		// Deleting tile 0 of two removes reply photo 2 from the database at once, while the strip
		// drops to one tile only after it refreshes.
		deleteShown(main, albom, 0);
		assertEquals(0, app.getDataBase().getReplyPhoto(2).getCount());
		waitFor(() -> albom.getChildCount() == 1);
		View panel = main.findViewById(R.id.view_albom_panel_b_close);
		assertTrue(panel.isShown());
		// Deleting the last tile removes reply photo 1, closes the album panel and leaves the main
		// list empty.
		deleteShown(main, albom, 0);
		assertEquals(0, app.getDataBase().getReplyPhoto(1).getCount());
		assertFalse(panel.isShown());
		assertEquals(0, ((ListView) main.findViewById(R.id.activity_main_lv_photo)).getCount());
	}

	private void deleteShown(MainActivity main, HorizontalListView albom, int position) throws Exception {
		showPhoto(main, albom, position).findViewById(R.id.view_photo_list_item_photo_panel_b_delete).performClick();
		// Confirms with the dialog's positive button. Idling the main looper then runs what the
		// confirm posted, so the database checks that follow see the delete.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void cameraOpensForResultAndResultToasts() throws Exception {
		locate();
		MainActivity main = startMain();
		main.findViewById(R.id.activity_main_b_make_photo).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(MainActivity.REQUEST_CAMERA, started.requestCode);
		// Results are fed back by hand: SEND_PHOTO_RES 7 must give the success toast and -1 the
		// error toast.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SEND_PHOTO_RES", 7));
		assertEquals(main.getString(R.string.send_photo_success_msg), ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SEND_PHOTO_RES", -1));
		assertEquals(main.getString(R.string.send_photo_error_msg), ShadowToast.getTextOfLatestToast());
	}
}
