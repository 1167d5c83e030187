/*
 * Fetches a Twitter OAuth request token off the UI thread, using the callback URL from string
 * resources. On the UI thread it then hands the token to MainActivity and, if one was obtained,
 * opens TwitterWebviewActivity at its authentication URL. That activity's result comes back under
 * REQUEST_TWITTER_LOGIN.
 */
package com.dortevel.tactrick.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.activities.TwitterWebviewActivity;
import com.dortevel.tactrick.app.ApplicationContext;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.RequestToken;

public class TwitterOAuthTask extends AsyncTask<Void, Void, RequestToken> {

	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private ApplicationContext appContext;
	private MainActivity activity;

	public TwitterOAuthTask(MainActivity activity, Twitter twitter) {
		// The application object must be an ApplicationContext, or this cast throws
		// ClassCastException.
		this.appContext = (ApplicationContext) activity.getApplicationContext();
		this.mTwitter = twitter;
		this.activity = activity;
	}

	protected RequestToken doInBackground(Void... params) {
		// Reset first so that a TwitterException leaves null as the result.
		mRequestToken = null;
		String callbackURL = activity.getResources().getString(R.string.twitter_callback);
		try {
			mRequestToken = mTwitter.getOAuthRequestToken(callbackURL);
		} catch (TwitterException e) {
			Log.e("Twitter error", "-> " + e);
			e.printStackTrace();
		}
		return mRequestToken;
	}

	@Override
	protected void onPostExecute(RequestToken res) {
		super.onPostExecute(res);
		// The activity is given the token even when it is null, before the early return.
		activity.setTwRequestToken(res);
		// no token when the request failed
		if (res == null) return;
		Intent i = new Intent(appContext, TwitterWebviewActivity.class);
		i.putExtra("URL", res.getAuthenticationURL());
		activity.startActivityForResult(i, MainActivity.REQUEST_TWITTER_LOGIN);
	}
}
