/*
 * Decodes a photo blob on whatever thread runs this Runnable, then posts to the main activity's UI
 * thread to set the result on a photo frame view. Any exception from decoding or posting is caught
 * and logged, and the view is then left unchanged.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.util.Log;

import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

public class ConvertPhotoThread implements Runnable {

	private PhotoFrameLayout view;
	private byte[] data;
	private ApplicationContext appContext;

	public ConvertPhotoThread(ApplicationContext c, byte[] d, PhotoFrameLayout v) {
		data = d;
		view = v;
		appContext = c;
	}

	@Override
	public void run() {
		try {
			// decoded here, on the worker thread; only the views are set on the UI thread
			final Bitmap res = appContext.getBitmapFromBlob(data);
			appContext.getMainActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					view.showProgressBar();
					view.setPhotoImg(res);
					view.hideProgressBar();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR", "+" + e);
		}

	}

}
