/*
 * Robolectric tests of sharing a received photo from its settings panel to VK, Twitter, Facebook
 * and e-mail. Each is checked against what the harness's servers record, or against the intent the
 * app starts. openSettings must run first: it receives the red photo, opens the main screen into
 * the main field and flips the photo to settings, and startedForResult and the hand-fed results
 * read that field. Sign-in runs without a browser: follow reads one redirect's Location, and that
 * URL is handed to the login activity's WebViewClient as the page would be. assertRed checks that
 * uploaded bytes are the red photo.
 */
package com.dortevel.tactrick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.activities.TwitterWebviewActivity;
import com.dortevel.tactrick.activities.VkWebviewActivity;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;
import com.perm.kate.api.Auth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SharingTest extends AppHarness {

	/**
	 * Set by openSettings, then used to fetch started activities and to deliver their results.
	 */
	private MainActivity main;

	@Test
	public void vkPostWithSavedAccount() throws Exception {
		// Signs in before the app acts by following the VK authorize URL once and parsing the
		// token and user id from the redirect, so the app posts with this saved account.
		String[] auth = Auth.parseRedirectUrl(follow(Auth.getUrl(ApplicationContext.VK_APP_ID, "wall,photos")));
		app.setVkAccount(auth[0], Long.parseLong(auth[1]));
		PhotoFrameLayout frame = openSettings();
		View vk = frame.findViewById(R.id.view_photo_list_item_b_vk);
		vk.performClick();
		waitFor(() -> servers.vk.posts.size() == 1);
		// The button is disabled during the post and comes back once the post ends.
		waitFor(vk::isEnabled);
		// The post's first attachment names a photo the VK server stored, and its bytes must be
		// the red photo.
		String photo = servers.vk.posts.get(0).attachments.get(0);
		assertRed(servers.vk.photos.get(photo));
		assertEquals(Long.parseLong(auth[1]), servers.vk.posts.get(0).owner);
		assertEquals(app.getString(R.string.toast_photo_posted_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vkUploadThatFailsIsNotReportedPosted() throws Exception {
		// With the upload host unreachable, no post may appear, and the shared error text is
		// toasted once the button returns.
		servers.vk.uploadHost = "unreachable.vk.com";
		String[] auth = Auth.parseRedirectUrl(follow(Auth.getUrl(ApplicationContext.VK_APP_ID, "wall,photos")));
		app.setVkAccount(auth[0], Long.parseLong(auth[1]));
		View vk = openSettings().findViewById(R.id.view_photo_list_item_b_vk);
		vk.performClick();
		waitFor(() -> vk.isEnabled() && ShadowToast.shownToastCount() == 1);
		assertTrue(servers.vk.posts.isEmpty());
		assertEquals(app.getString(R.string.fb_post_photo_title_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void vkSignInThenPost() throws Exception {
		PhotoFrameLayout frame = openSettings();
		// With no saved VK account, the tap starts VkWebviewActivity for REQUEST_VK_LOGIN instead
		// of posting.
		frame.findViewById(R.id.view_photo_list_item_b_vk).performClick();
		Intent started = startedForResult(MainActivity.REQUEST_VK_LOGIN);
		assertEquals(VkWebviewActivity.class.getName(), started.getComponent().getClassName());
		VkWebviewActivity page = Robolectric.buildActivity(VkWebviewActivity.class, started).setup().get();
		WebView web = page.findViewById(R.id.activity_vk_web_view);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://oauth.vk.com/authorize?"));
		// The page's WebViewClient must take over the redirect target, and doing so ends the page
		// with RESULT_OK.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, follow(url)));
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// Robolectric does not route the login page's result back, so the test hands it to the
		// main screen. The main screen then posts as the new account.
		shadowOf(main).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor(() -> servers.vk.posts.size() == 1);
		assertEquals(app.getVkAccount().user_id, servers.vk.posts.get(0).owner);
		assertTrue(servers.vk.tokens.containsKey(app.getVkAccount().access_token));
	}

	@Test
	public void twitterPostThroughOAuth() throws Exception {
		PhotoFrameLayout frame = openSettings();
		View tw = frame.findViewById(R.id.view_photo_list_item_b_twitter);
		tw.performClick();
		// Twitter sign-in also starts for a result; its intent carries the authorization URL under
		// the URL extra.
		Intent started = startedForResult(MainActivity.REQUEST_TWITTER_LOGIN);
		TwitterWebviewActivity page = Robolectric.buildActivity(TwitterWebviewActivity.class, started).setup().get();
		WebView web = page.findViewById(R.id.activity_twitter_webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, follow(started.getStringExtra("URL"))));
		shadowOf(main).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		waitFor(() -> servers.twitter.tweets.size() == 1);
		waitFor(tw::isEnabled);
		// The tweet must be made with the access token the app saved, and the secret must be saved
		// beside it.
		String token = app.getPreferences().getString("twitter_access_token", null);
		assertEquals(token, servers.twitter.tweets.get(0).token);
		assertTrue(app.getPreferences().contains("twitter_access_token_secret"));
		assertRed(servers.twitter.tweets.get(0).media);
		assertEquals(app.getString(R.string.toast_photo_posted_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterRefusedVerifierIsNotReportedPosted() throws Exception {
		View tw = openSettings().findViewById(R.id.view_photo_list_item_b_twitter);
		tw.performClick();
		Intent started = startedForResult(MainActivity.REQUEST_TWITTER_LOGIN);
		// A verifier the server refuses must end with the button back, the error toast, and no
		// tweet.
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("oauth_verifier", "wrong"));
		waitFor(() -> tw.isEnabled() && ShadowToast.shownToastCount() == 1);
		assertTrue(servers.twitter.tweets.isEmpty());
		assertEquals(app.getString(R.string.fb_post_photo_title_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterPostWithSavedToken() throws Exception {
		// Runs the OAuth flow directly with twitter4j against the server to get an access token,
		// then saves it under the app's preference keys, so the tap tweets with no login page.
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("key", "secret");
		RequestToken request = twitter.getOAuthRequestToken("tactrick://twitter_callback");
		String verifier = Uri.parse(follow(request.getAuthenticationURL())).getQueryParameter("oauth_verifier");
		AccessToken access = twitter.getOAuthAccessToken(request, verifier);
		app.getPreferences().edit().putString("twitter_access_token", access.getToken())
				.putString("twitter_access_token_secret", access.getTokenSecret()).commit();
		PhotoFrameLayout frame = openSettings();
		frame.findViewById(R.id.view_photo_list_item_b_twitter).performClick();
		waitFor(() -> servers.twitter.tweets.size() == 1);
		assertEquals(access.getToken(), servers.twitter.tweets.get(0).token);
		assertRed(servers.twitter.tweets.get(0).media);
	}

	@Test
	public void facebookPostShowsSuccessDialog() throws Exception {
		PhotoFrameLayout frame = openSettings();
		View fb = frame.findViewById(R.id.view_photo_list_item_b_facebook);
		fb.performClick();
		// The Facebook outcome appears as a dialog, so the test waits for one.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.fb_post_photo_title_succes), shadowOf(dialog).getTitle().toString());
		assertEquals(app.getString(R.string.fb_post_photo_title_succes_msg), shadowOf(dialog).getMessage().toString());
		assertEquals(1, servers.facebook.photos.size());
		assertRed(servers.facebook.photos.values().iterator().next());
		// The button is enabled again after the post.
		assertTrue(fb.isEnabled());
	}

	@Test
	public void unreachableServersGiveTheButtonsBack() throws Exception {
		PhotoFrameLayout frame = openSettings();
		// The servers stop only after the photo is on screen, so only the share requests fail.
		servers.stop();
		View tw = frame.findViewById(R.id.view_photo_list_item_b_twitter);
		View fb = frame.findViewById(R.id.view_photo_list_item_b_facebook);
		tw.performClick();
		fb.performClick();
		waitFor(() -> tw.isEnabled() && fb.isEnabled());
		// Twitter failure toasts while Facebook failure shows a dialog, so the dialog's error
		// title is what gets checked.
		assertEquals(app.getString(R.string.fb_post_photo_title_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void emailStartsChooserWithThePng() throws Exception {
		PhotoFrameLayout frame = openSettings();
		frame.findViewById(R.id.view_photo_list_item_b_email).performClick();
		// E-mail goes through a chooser wrapping an ACTION_SEND of image/png, whose stream points
		// at a file on disk.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertRed(java.nio.file.Files.readAllBytes(new java.io.File(stream.getPath()).toPath()));
	}

	/** Opens the received photo's settings panel from the main screen. */
	private PhotoFrameLayout openSettings() throws Exception {
		receive(1, 1, Color.RED);
		main = startMain();
		PhotoFrameLayout frame = openPhoto(main);
		frame.findViewById(R.id.view_photo_list_item_iv_photo).performClick();
		// The photo panel is hidden once the frame has flipped to settings.
		assertFalse(frame.isPhotoPanelVisible());
		return frame;
	}

	/** The next activity the main screen started for the request code, skipping others. */
	private Intent startedForResult(int requestCode) throws Exception {
		// A one-slot array lets the lambda keep the intent it pulled, since a lambda cannot assign
		// a local. Each poll takes the next started activity, so ones with other request codes are
		// consumed and skipped.
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null
				&& started[0].requestCode == requestCode);
		return started[0].intent;
	}

	/** The Location a URL redirects to, as the WebView would be sent on. */
	private static String follow(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302's Location header can be returned as the next
		// URL.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** The bytes are a PNG of the red photo. */
	private static void assertRed(byte[] png) {
		android.graphics.Bitmap b = BitmapFactory.decodeByteArray(png, 0, png.length);
		// The centre pixel is sampled, away from any edge.
		assertEquals(Color.RED, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
	}
}
