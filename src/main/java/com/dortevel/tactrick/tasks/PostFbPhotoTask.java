/*
 * Uploads a photo file to Facebook on a background thread, then shows a success or error alert and
 * re-enables the Facebook button of the current photo frame. It takes the temporary file path that
 * MainActivity writes. A null result, including one from a caught IOException, counts as failure.
 */
package com.dortevel.tactrick.tasks;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;
import com.facebook.Request;
import com.facebook.Session;

import java.io.File;
import java.io.IOException;

/**
 * Signs in to Facebook and posts the photo file; takes the photo path.
 */
public class PostFbPhotoTask extends AsyncTask<String, Void, String> {

	public static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

	private MainActivity activity;
	private ApplicationContext appContext;

	public PostFbPhotoTask(MainActivity activity) {
		this.activity = activity;
		// The application object is taken once here, so doInBackground does not need to touch the
		// activity.
		appContext = (ApplicationContext) activity.getApplicationContext();
	}

	@Override
	protected String doInBackground(String... params) {
		String res = null;
		try {
			// The session is opened with the application context, and the upload result goes back
			// as a string, or null on an I/O error.
			res = Request.uploadPhoto(Session.openActiveSession(appContext, FB_APP_ID), new File(params[0]));
		} catch (IOException e) {
			Log.e("FB_PHOTO", "-> " + e);
		}
		return res;
	}

	@Override
	protected void onPostExecute(String res) {
		super.onPostExecute(res);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Any non-null upload result is treated as success.
		if (res != null) {
			builder.setTitle(R.string.fb_post_photo_title_succes).setMessage(R.string.fb_post_photo_title_succes_msg);
		} else {
			builder.setTitle(R.string.fb_post_photo_title_error);
		}
		builder.setPositiveButton(android.R.string.ok, null).show();
		// The current frame may be gone or not set, hence the null check before re-enabling its
		// Facebook button.
		if (appContext.getCurrentPhotoFrameLayout() != null) {
			appContext.getCurrentPhotoFrameLayout().setEnabledFbButton(true);
		}
	}
}
