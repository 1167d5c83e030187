/*
 * Decodes photo bytes into a small bitmap for the user list off the UI thread. The mini frame's
 * progress bar shows from before decoding until the result has been set on the view.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.MiniPhotoFrameLayout;

public class ConvertMiniPhotoTask extends AsyncTask<byte[], Void, Bitmap> {

	private ApplicationContext appContext;
	private MiniPhotoFrameLayout view;

	public ConvertMiniPhotoTask(ApplicationContext c, MiniPhotoFrameLayout v) {
		appContext = c;
		view = v;
	}

	@Override
	protected Bitmap doInBackground(byte[]... params) {
		return appContext.getMiniBitmapForUserList(params[0]);

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		view.showProgressBar();
	}

	@Override
	protected void onPostExecute(Bitmap res) {
		super.onPostExecute(res);
		// The bitmap is set before the progress bar is hidden, so the frame never looks idle and
		// empty at once.
		view.setPhotoImg(res);
		view.hideProgressBar();
	}

}
