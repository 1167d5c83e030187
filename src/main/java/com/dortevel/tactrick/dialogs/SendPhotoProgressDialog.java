/*
 * A progress dialog with no title that CameraActivity shows while a photo is being sent.
 */
package com.dortevel.tactrick.dialogs;

import android.app.Dialog;
import android.view.Window;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.CameraActivity;

/**
 * Progress dialog of the photo sending.
 */
public class SendPhotoProgressDialog extends Dialog {

	public SendPhotoProgressDialog(CameraActivity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_send_photo_progress_dialog);
		// Back and outside taps cannot close it, so it must be dismissed in code once sending
		// ends.
		setCancelable(false);
	}
}
