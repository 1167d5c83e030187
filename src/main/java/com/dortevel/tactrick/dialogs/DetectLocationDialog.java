/*
 * Tells the user that location could not be detected and offers either the system location
 * settings screen or skipping straight to the camera. A single cancelable AlertDialog is built
 * once in the constructor. Its text and buttons are reset on each showDialog call, so the skip
 * listener holds that call's view.
 */
package com.dortevel.tactrick.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.CameraActivity;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.views.PhotoFrameLayout;

public class DetectLocationDialog {

	private AlertDialog dialog;
	private MainActivity activity;
	private ApplicationContext appContext;
	
	public DetectLocationDialog(MainActivity c){
		activity = c;
		appContext = (ApplicationContext) c.getApplicationContext();
		dialog = createDialog();
	}

	public void showDialog(PhotoFrameLayout view){
		dialog.setTitle(activity.getText(R.string.detect_location_dialog_title));
		dialog.setMessage(activity.getText(R.string.detect_location_dialog_message));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.detect_location_dialog_settings), listenerToPositive());
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.detect_location_dialog_skip), listenerToNegative(view));
		dialog.show();
	}

	public void removeDialog() {
		dialog.dismiss();
	}

	public AlertDialog createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		return builder.create();
	}
	
	private DialogInterface.OnClickListener listenerToPositive() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismisses before starting the settings screen so the dialog is not still showing
				// when the user comes back.
				dialog.dismiss();
				Intent settingsIntent = new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				activity.startActivity(settingsIntent);
			}
		};
	}
	
	/**
	 * Each branch dismisses first. With a photo frame view the camera is started through that
	 * view; with a null view the activity launches CameraActivity itself, so callers without a
	 * frame can pass null.
	 */
	private DialogInterface.OnClickListener listenerToNegative(final PhotoFrameLayout view) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(view != null){
					view.startCameraActivty();
				}
				else{
					Intent camera = new Intent(activity, CameraActivity.class);
					activity.startActivity(camera);
				}
			}
		};
	}
}
