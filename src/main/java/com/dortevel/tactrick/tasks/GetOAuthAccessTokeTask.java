/*
 * Completes the Twitter OAuth flow and then posts a pending photo. In the background it exchanges
 * the request token, together with the verifier passed as the first execute argument, for an
 * access token. It saves the token and secret in the app preferences and posts the bitmap through
 * the main activity. On the UI thread it shows a success or error toast and re-enables the current
 * photo frame's tw button.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class GetOAuthAccessTokeTask extends AsyncTask<String, Void, Void> {

	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private MainActivity activity;
	private Bitmap bitmap;
	private ApplicationContext appContext; 
	// set once the photo is posted
	private boolean posted;

	public GetOAuthAccessTokeTask(MainActivity a, Twitter twitter,
			RequestToken requestToken, Bitmap b) {
		activity = a;
		appContext = (ApplicationContext) a.getApplicationContext();
		mTwitter = twitter;
		mRequestToken = requestToken;
		bitmap = b;
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			AccessToken at = mTwitter.getOAuthAccessToken(mRequestToken,
					params[0]);
			// The token and secret are stored under fixed preference keys before the photo is
			// posted, so they are kept even if the post fails.
			appContext.getPreferences().edit().putString("twitter_access_token", at.getToken()).putString("twitter_access_token_secret", at.getTokenSecret()).commit();
			if (bitmap != null) {
				posted = activity.addPhotoToTw(bitmap);
			}else{
				Log.e("TW_PHOTO", "null photo");
			}
		} catch (TwitterException e) {
			// If the token exchange throws, posted stays false and the error toast is shown.
			Log.e("TW_PHOTO_OAUTH_ERROR", "-> " + e);
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
		Toast.makeText(appContext, appContext.getText(posted ? R.string.toast_photo_posted_msg : R.string.fb_post_photo_title_error), Toast.LENGTH_SHORT).show();
		if(appContext.getCurrentPhotoFrameLayout() != null){
			appContext.getCurrentPhotoFrameLayout().setEnabledTwButton(true);
		}		
	}

}
