package com.dortevel.tactrick.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.app.ApplicationContext;

public class AddPhotoToTwTask extends AsyncTask<Bitmap, Void, Void> {

	ApplicationContext appContext;

	public AddPhotoToTwTask(ApplicationContext c) {
		appContext = c;
	}

	@Override
	protected Void doInBackground(Bitmap... params) {
		appContext.getMainActivity().addPhotoToTw(params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void res) {
		super.onPostExecute(res);
		Toast.makeText(appContext, appContext.getText(R.string.toast_photo_posted_msg), Toast.LENGTH_SHORT).show();
		if(appContext.getCurrentPhotoFrameLayout() != null){
			appContext.getCurrentPhotoFrameLayout().setEnabledTwButton(true);
		}
	}

}
