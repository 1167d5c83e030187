// Stand-in for the GCM client library's GCMRegistrar (not served): the push service's answer to a registration.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.UUID;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/**
	 * Registers the app for push: a new registration id for the given senders reaches the app's
	 * GCMIntentService, as the push service would deliver it.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		intent.putExtra("registration_id", TextUtils.join(",", senderIds) + ":" + UUID.randomUUID());
		context.startService(intent);
	}
}
