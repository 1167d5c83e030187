/*
 * Decodes map image bytes into a bitmap in the background and sets the result on a photo frame
 * view on the UI thread.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

public class ConvertMapImgTask extends AsyncTask<byte[], Void, Bitmap> {

	private ApplicationContext appContext;
	private PhotoFrameLayout view;

	public ConvertMapImgTask(ApplicationContext c, PhotoFrameLayout v) {
		appContext = c;
		view = v;
	}

	@Override
	protected Bitmap doInBackground(byte[]... params) {
		Bitmap res = null;
		// Arrays of 0 or 1 byte are not decoded, and the view then receives a null bitmap.
		if (params[0].length > 1) {
			res = appContext.getBitmapMap(params[0]);
		}
		return res;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap res) {
		super.onPostExecute(res);
		view.setMapImg(res);

	}

}
