/*
 * Posts a bitmap through the main activity off the UI thread. Back on the UI thread it shows a
 * success or error toast and re-enables the current photo frame's tw button. Only the first bitmap
 * passed to execute is posted.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.app.ApplicationContext;

public class AddPhotoToTwTask extends AsyncTask<Bitmap, Void, Void> {

	ApplicationContext appContext;
	// set once the photo is posted
	boolean posted;

	public AddPhotoToTwTask(ApplicationContext c) {
		appContext = c;
	}

	@Override
	protected Void doInBackground(Bitmap... params) {
		posted = appContext.getMainActivity().addPhotoToTw(params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
		Toast.makeText(appContext, appContext.getText(posted ? R.string.toast_photo_posted_msg : R.string.fb_post_photo_title_error), Toast.LENGTH_SHORT).show();
		// The current frame may no longer exist when the post finishes, hence the null check.
		if(appContext.getCurrentPhotoFrameLayout() != null){
			appContext.getCurrentPhotoFrameLayout().setEnabledTwButton(true);
		}
	}

}
