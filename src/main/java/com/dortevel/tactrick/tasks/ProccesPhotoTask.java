/*
 * Decodes captured picture bytes into a bitmap on a background thread and computes a centred
 * portrait region from the camera's preview and picture sizes and an on-screen rectangle. It then
 * frees the bitmap.
 */
package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;

import com.dortevel.tactrick.activities.CameraActivity;

public class ProccesPhotoTask extends AsyncTask<byte[], Void, Void> {

	private Rect screenRect;
	private CameraActivity activity;
	private Camera camera;

	public ProccesPhotoTask(CameraActivity activity, Camera camera, Rect screenRect, int replyPhotoId) {
		this.activity = activity;
		this.screenRect = screenRect;
		this.camera = camera;
	}

	protected Void doInBackground(byte[]... args) {

		// Both sizes are read from the camera's current parameters each time the task runs.
		Camera.Size prevSize = camera.getParameters().getPreviewSize();
		Camera.Size pictSize = camera.getParameters().getPictureSize();

		Bitmap tempBitMap = BitmapFactory.decodeByteArray(args[0], 0,
				args[0].length);
		// decodeByteArray returns null for data it cannot decode, and then nothing is computed.
		if (tempBitMap != null) {
			getImgFromBorder(tempBitMap, prevSize.width,
					prevSize.height, pictSize.width,
					pictSize.height);
			// Recycling frees the bitmap's pixel memory at once; the bitmap must not be used after
			// this.
			tempBitMap.recycle();
		}

		return null;
	}

	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
	}

	/**
	 * Get image from screen border
	 * 
	 * @param source
	 *            bitmap whis photo
	 * @param previewW
	 *            camera preview width
	 * @param previewH
	 *            camera preview height
	 * @param pictureW
	 *            camera picture widht
	 * @param pictureH
	 *            camera picture height
	 */
	public Bitmap getImgFromBorder(Bitmap source, double previewW,
			double previewH, int pictureW, int pictureH) {
		int finalPhotoHeight, finalPhotoWidht;
		double screenPhotoHeight, screenImgHeight, previewImgHeight;
		Bitmap cutPhoto = null;
		if (screenRect != null) {

			// 25dp added to the border height
			int mSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 25, activity.getResources()
							.getDisplayMetrics());

			// screenRect.top is used as the on-screen photo height and screenRect.right plus mSize
			// as the frame height.
			screenPhotoHeight = screenRect.top;

			screenImgHeight = screenRect.right + mSize;

			// Example: top 1000, right 500, mSize 50 and previewH 480 give 550 * 0.48 = 264
			// preview pixels.
			previewImgHeight = screenImgHeight * (previewH / screenPhotoHeight);
			// pictureH / previewH is floating-point division because previewH is a double; with
			// pictureH 1920 it gives 4 * 264 = 1056.
			finalPhotoHeight = (int) ((pictureH / previewH) * previewImgHeight);
			// The width is 0.72 of the height, truncated: 1056 * 0.72 = 760.32 gives 760.
			finalPhotoWidht = (int) (finalPhotoHeight * 0.72);

			// set x centr
			int x = pictureW / 2 - finalPhotoWidht / 2;
			// set y centr
			int y = pictureH / 2 - finalPhotoHeight / 2;
			cutPhoto = source;
		} else {
			// Without a screen rectangle the method returns null.
			Log.e("PHPTOT tES", "null screen");
		}
		return cutPhoto;
	}
}
