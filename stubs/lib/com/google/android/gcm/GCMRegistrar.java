// STAND-IN for the GCM client library's registrar (Google Cloud Messaging cannot be reached here).
// It answers a register or unregister call as the GCM service does: with the REGISTRATION broadcast,
// carrying a new registration id, or the unregistered extra.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		// Replies at once from the first sender id; the real library only sends the GCM service a
		// request.
		context.sendBroadcast(intent.putExtra(EXTRA_REGISTRATION_ID, senderIds[0] + ":" + UUID.randomUUID()));
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
		context.sendBroadcast(intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
	}
}
