/*
 * Registers the device for Google Cloud Messaging and handles its callbacks. The sender id comes
 * from ApplicationContext. A new registration id is passed to RegPhoneTask. An incoming message
 * that carries a "count" extra starts a GetPhotoTask with that value. Errors are only logged, and
 * unregistration does nothing.
 */
package com.dortevel.tactrick;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.dortevel.tactrick.app.ApplicationContext;
import com.dortevel.tactrick.tasks.GetPhotoTask;
import com.dortevel.tactrick.tasks.RegPhoneTask;

public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected String[] getSenderIds(Context context) {
		return new String[] { ApplicationContext.GCM_SENDER_ID };
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCM MESSAGE", "->" + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String badge = intent.getStringExtra("count");
		// Messages without "count" are ignored.
		if (badge != null) {
			GetPhotoTask getPhotoTsk = new GetPhotoTask(
					(ApplicationContext) context.getApplicationContext(), true,
					badge);

			// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
			// lets this fetch run beside other AsyncTasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				execute(getPhotoTsk);
			} else {
				getPhotoTsk.execute(new Void[0]);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void execute(GetPhotoTask getPhotoTsk) {
		getPhotoTsk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.e("REG_GCM","REGISTRATION");
		RegPhoneTask regTask = new RegPhoneTask(
				(ApplicationContext) context.getApplicationContext());
		regTask.execute(registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}
}
