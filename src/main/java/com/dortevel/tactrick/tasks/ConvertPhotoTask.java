/*
 * Decodes photo bytes into a user-list bitmap off the UI thread, showing the photo frame's
 * progress bar until the decoded result has been set on the view.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

public class ConvertPhotoTask extends AsyncTask<byte[], Void, Bitmap> {

	private ApplicationContext appContext;
	private PhotoFrameLayout view;

	public ConvertPhotoTask(ApplicationContext c, PhotoFrameLayout v) {
		appContext = c;
		view = v;
	}

	@Override
	protected Bitmap doInBackground(byte[]... params) {
		return appContext.getBitmapForUserList(params[0]);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		view.showProgressBar();
	}

	@Override
	protected void onPostExecute(Bitmap res) {
		super.onPostExecute(res);
		// A failed decode still reaches here, and the bar is hidden either way.
		view.setPhotoImg(res);
		view.hideProgressBar();
	}

}
