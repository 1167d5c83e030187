/*
 * Runs the launcher screen: it lists conversations from the database and lays an album panel and a
 * help panel over that list as full-window views. The camera button opens the camera screen, and
 * its result refreshes the list. Each sharing method takes a bitmap and usually writes it to a
 * temporary PNG first. If VK or Twitter has no saved sign-in, the bitmap is kept in a field and a
 * sign-in flow starts; onActivityResult, or the access-token task for Twitter, then picks the post
 * up again. onCreate registers the activity with ApplicationContext, so the activity can be
 * reached through the application object.
 */
package com.dortevel.tactrick.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;
import com.dortevel.tactrick.R;
import com.dortevel.tactrick.adapters.AlbomTitleListAdapter;
import com.dortevel.tactrick.adapters.MiniPhotoListAdapter;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.dialogs.DeletePhotoDialog;
import com.dortevel.tactrick.dialogs.DetectLocationDialog;
import com.dortevel.tactrick.tasks.AddPhotoToTwTask;
import com.dortevel.tactrick.tasks.LoadAlbomPhotosTask;
import com.dortevel.tactrick.tasks.PostFbPhotoTask;
import com.dortevel.tactrick.tasks.PostVkPhotoTask;
import com.dortevel.tactrick.tasks.TwitterOAuthTask;
import com.dortevel.tactrick.tasks.GetOAuthAccessTokeTask;
import com.dortevel.tactrick.views.PhotoFrameLayout;
import com.dortevel.tactrick.views.VerticalListViewHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The launcher screen: the conversation list, the album panel over it with its photo, the help
 * panel, and the sharing of a photo.
 */
public class MainActivity extends Activity {

	/**
	 * Distinct request codes, so the switch in onActivityResult can tell which started screen
	 * returned.
	 */
	public static final int REQUEST_VK_LOGIN = 201;
	public static final int REQUEST_TWITTER_LOGIN = 202;
	public static final int REQUEST_CAMERA = 203;

	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private ApplicationContext appContext;
	private ListView photoList;
	private View albomPanel;
	private HorizontalListView albomList;
	/**
	 * Its hListView is the photo view inside the album panel. showPhoto hands the whole holder to
	 * LoadAlbomPhotosTask, which fills it.
	 */
	private VerticalListViewHolder photoHolder;
	private View helpPanel;
	private DetectLocationDialog detectLocationDialog;
	private DeletePhotoDialog deletePhotoDialog;
	/**
	 * One client serves both the OAuth sign-in and the posting. postPhotoToTw sets its access
	 * token before each post.
	 */
	private Twitter twitter;
	/**
	 * Request token from the first OAuth step, set through setTwRequestToken. It is needed again
	 * when the Twitter sign-in returns with a verifier.
	 */
	private RequestToken twRequestToken;
	// photos kept while the user signs in to Twitter or VK
	private Bitmap twPhoto;
	private Bitmap vkPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		appContext = (ApplicationContext) getApplicationContext();
		appContext.setMainActivity(this);

		photoList = findViewById(R.id.activity_main_lv_photo);
		// Panels added later draw above earlier ones, so the help panel covers the album panel
		// when both are visible.
		albomPanel = addPanel(R.layout.view_albom_panel);
		albomList = albomPanel.findViewById(R.id.view_albom_panel_item_hsv_scroll);
		photoHolder = new VerticalListViewHolder();
		photoHolder.hListView = albomPanel.findViewById(R.id.view_albom_panel_photo_view);
		helpPanel = addPanel(R.layout.view_help_panel);
		// Hiding through hideAlbomPanel also resets the current album id to 0, so no album counts
		// as open at start.
		hideAlbomPanel();
		helpPanel.setVisibility(View.GONE);

		detectLocationDialog = new DetectLocationDialog(this);
		deletePhotoDialog = new DeletePhotoDialog(this);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);

		findViewById(R.id.activity_main_b_make_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The short-circuit checks providers only when there is no last known location. If
				// the check returns 1, the dialog is up and it, not this click, decides what opens
				// next.
				if (appContext.getLocation() != null || showDetectLocationDialog(null) != 1)
					startActivityForResult(new Intent(MainActivity.this, CameraActivity.class), REQUEST_CAMERA);
			}
		});
		albomPanel.findViewById(R.id.view_albom_panel_b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlbomPanel();
			}
		});
		helpPanel.findViewById(R.id.view_help_panel_b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpPanel.setVisibility(View.GONE);
			}
		});

		// Runtime permissions exist only from API 23. The answer is not handled here, and
		// ApplicationContext.getLocation catches the SecurityException when location is refused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestPermissions(new String[] { Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}
		// Runs last, after the panels and dialogs exist, so that rows bound by the adapter can
		// call back into them.
		setVerticalUserPhotoList();
	}

	private View addPanel(int layout) {
		// The panel is inflated without a parent and then added with MATCH_PARENT params, so it
		// covers the whole window above the content view.
		View panel = getLayoutInflater().inflate(layout, null);
		addContentView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return panel;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen does nothing here, so a bitmap kept for VK or Twitter stays in its
		// field until the next share overwrites it.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case REQUEST_CAMERA:
			// A missing extra reads as -1 and means failure; any other value counts as success. In
			// the tests a new photo returns 1 and a reply returns 2.
			int res = data.getIntExtra("SEND_PHOTO_RES", -1);
			Toast.makeText(this, res != -1 ? R.string.send_photo_success_msg : R.string.send_photo_error_msg,
					Toast.LENGTH_SHORT).show();
			updateVerticalUserPhotoList();
			break;
		case REQUEST_TWITTER_LOGIN:
			// Trades the verifier from the sign-in page for an access token, using the kept
			// request token, and passes the waiting photo along.
			new GetOAuthAccessTokeTask(this, twitter, twRequestToken, twPhoto).execute(data.getStringExtra("oauth_verifier"));
			break;
		case REQUEST_VK_LOGIN:
			// VkWebviewActivity has saved the account by now, so this call takes the posting
			// branch and does not loop back into sign-in.
			postPhotoToVk(vkPhoto);
			break;
		}
	}

	// список разговоров: сначала с новыми фото
	public void setVerticalUserPhotoList() {
		// The cursor is handed to a new adapter that does not auto-requery. Later refreshes go
		// through updateVerticalUserPhotoList.
		photoList.setAdapter(new AlbomTitleListAdapter(this, appContext.getDataBase().getUserPhoto()));
	}

	/**
	 * CursorAdapter.changeCursor closes the old cursor. The cast holds only after
	 * setVerticalUserPhotoList has set this adapter.
	 */
	public void updateVerticalUserPhotoList() {
		((AlbomTitleListAdapter) photoList.getAdapter()).changeCursor(appContext.getDataBase().getUserPhoto());
	}

	public void showAlbomPanel(ImageView image, int replyPhotoId, int position) {
		// The id is recorded before the load, so updateAlbomPhotosList can tell this album is
		// open. Clearing the photo view's adapter keeps the previous album's photo from showing.
		appContext.setCurrentAlbomId(replyPhotoId);
		loadAlbomPhotos(replyPhotoId);
		photoHolder.hListView.setAdapter(null);
		albomPanel.setVisibility(View.VISIBLE);
	}

	private void loadAlbomPhotos(int replyPhotoId) {
		Cursor cursor = appContext.getDataBase().getMiniReplyPhoto(replyPhotoId);
		// The tile count is kept on the application object for code that has no access to the
		// cursor.
		appContext.setCurrentAlbomPhotoCount(cursor.getCount());
		albomList.setAdapter(new MiniPhotoListAdapter(this, cursor));
	}

	public void updateAlbomPhotosList(int replyPhotoId) {
		// Reloads only the album on screen. For example, a change to album 5 while album 3 is open
		// is ignored, and so is any change while the panel is hidden.
		if (albomPanel.getVisibility() == View.VISIBLE && replyPhotoId == appContext.getCurrentAlbomId())
			loadAlbomPhotos(replyPhotoId);
	}

	public void hideAlbomPanel() {
		albomPanel.setVisibility(View.GONE);
		appContext.setCurrentAlbomId(0);
	}

	public void showPhoto(int serverPhotoId) {
		new LoadAlbomPhotosTask(appContext, photoHolder).execute(serverPhotoId);
	}

	public Scroller getScroller() {
		return albomList.getScroller();
	}

	public void showHelpPanel() {
		helpPanel.setVisibility(View.VISIBLE);
	}

	public void showDeleteDialog(int serverPhotoId, int replyPhotoId) {
		deletePhotoDialog.showDialog(serverPhotoId, replyPhotoId);
	}

	/**
	 * Shows DetectLocationDialog and returns 1 when no location provider is on; the dialog then
	 * opens the settings or the camera. Otherwise returns 0 and the caller opens the camera.
	 */
	public int showDetectLocationDialog(PhotoFrameLayout frame) {
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Either GPS or the network provider is enough to return 0 without a dialog.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return 0;
		detectLocationDialog.showDialog(frame);
		return 1;
	}

	/**
	 * Writes the bitmap as a PNG file and returns its path.
	 */
	public String getTempPhotoPath(Bitmap bitmap) {
		try {
			// createTempFile adds a unique number to the name, so each call writes a new file in
			// the external cache directory.
			File file = File.createTempFile("photo", ".png", getExternalCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, and Bitmap.compress ignores the quality value of 100 for that
			// format.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			Log.e("TEMP_PHOTO", "-> " + e);
			// Returns null after an I/O failure, and the callers pass that value on.
			return null;
		}
	}

	public void postPhotoToVk(Bitmap bitmap) {
		if (appContext.getVkAccount() != null) {
			new PostVkPhotoTask(appContext).execute(getTempPhotoPath(bitmap));
		} else {
			// Kept until REQUEST_VK_LOGIN returns, where onActivityResult calls this method again
			// with it.
			vkPhoto = bitmap;
			startActivityForResult(new Intent(this, VkWebviewActivity.class), REQUEST_VK_LOGIN);
		}
	}

	public void postPhotoToTw(Bitmap bitmap) {
		String token = appContext.getPreferences().getString("twitter_access_token", null);
		if (token != null) {
			// Both token and secret come from preferences and are set on the shared client before
			// AddPhotoToTwTask runs.
			twitter.setOAuthAccessToken(new AccessToken(token,
					appContext.getPreferences().getString("twitter_access_token_secret", null)));
			new AddPhotoToTwTask(appContext).execute(bitmap);
		} else {
			// The bitmap waits for the sign-in to finish, and the access-token task receives it in
			// onActivityResult.
			twPhoto = bitmap;
			new TwitterOAuthTask(this, twitter).execute();
		}
	}

	public void setTwRequestToken(RequestToken token) {
		twRequestToken = token;
		// A null token re-enables the Twitter button on the current photo frame, if one is set, so
		// the share can be tried again.
		if (token == null && appContext.getCurrentPhotoFrameLayout() != null)
			appContext.getCurrentPhotoFrameLayout().setEnabledTwButton(true);
	}

	/**
	 * Posts the photo as a status with media; runs on a task's background thread. Returns whether
	 * it was posted.
	 */
	public boolean addPhotoToTw(Bitmap bitmap) {
		try {
			// The status text is the app name, with the photo attached from a new temporary PNG.
			twitter.updateStatus(new StatusUpdate(getString(R.string.app_name))
					.media(new File(getTempPhotoPath(bitmap))));
			return true;
		} catch (TwitterException e) {
			Log.e("TW_PHOTO", "-> " + e);
			return false;
		}
	}

	public void postPhotoToFb(Bitmap bitmap) {
		new PostFbPhotoTask(this).execute(getTempPhotoPath(bitmap));
	}

	public void sendPhotoByEmail(Bitmap bitmap, PhotoFrameLayout view) {
		// ACTION_SEND with a file URI in EXTRA_STREAM. The chooser, which has no title, lets the
		// user pick any app that takes image/png.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getTempPhotoPath(bitmap))));
		startActivity(Intent.createChooser(intent, null));
	}
}
