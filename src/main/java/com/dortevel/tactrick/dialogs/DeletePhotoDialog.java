/*
 * Asks the user to confirm deleting a photo and, on confirmation, removes it from the local
 * database and refreshes the main screen's album and user photo lists. One cancelable AlertDialog
 * is built in the constructor and reused. Each showDialog call resets its title, message and both
 * buttons, so the positive listener holds that call's photo ids. The negative button only
 * dismisses.
 */
package com.dortevel.tactrick.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dortevel.tactrick.R;
import com.dortevel.tactrick.activities.MainActivity;
import com.dortevel.tactrick.app.ApplicationContext;

public class DeletePhotoDialog {
	private AlertDialog dialog;
	private MainActivity activity;
	private ApplicationContext appContext;
	
	public DeletePhotoDialog(MainActivity c){
		activity = c;
		appContext = (ApplicationContext) c.getApplicationContext();
		dialog = createDialog();
	}

	/**
	 * photoId is the id that is checked and deleted; replyId is passed on to the album list
	 * refresh.
	 */
	public void showDialog(int photoId, int replyId){
		dialog.setTitle(activity.getText(R.string.delete_photo_dialog_delete_photo_title));
		dialog.setMessage(activity.getText(R.string.delete_photo_dialog_delete_photo_msg));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(R.string.delete_photo_dialog_ok), listenerToDeletePhoto(photoId, replyId));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(R.string.delete_photo_dialog_cancel), listenerToCancelDialog());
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
	
	private DialogInterface.OnClickListener listenerToDeletePhoto(final int photoId, final int replyId) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deletePhoto(photoId, replyId);
			}
		};
	}
	
	private DialogInterface.OnClickListener listenerToCancelDialog() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}
	
	/**
	 * Ids of 0 or below do nothing. After the delete, a current album count above 1 refreshes the
	 * album list with replyPhotoId, and a count of exactly 1 hides the album panel instead. Both
	 * cases refresh the vertical user list, while a count of 0 or less leaves the screen as it is.
	 */
	private void deletePhoto(int serverPhotoId, int replyPhotoId){
		if(serverPhotoId > 0){
			appContext.getDataBase().deletePhoto(serverPhotoId);
			if(appContext.getCurrentAlbomPhotoCount() > 1){
				appContext.getMainActivity().updateAlbomPhotosList(replyPhotoId);
				appContext.getMainActivity().updateVerticalUserPhotoList();
			}
			else if(appContext.getCurrentAlbomPhotoCount() == 1){
				appContext.getMainActivity().hideAlbomPanel();
				appContext.getMainActivity().updateVerticalUserPhotoList();
			}
			
		}
	}
}
