/*
 * Bridges GCM registration to the back end: listen registers one receiver for the registrar's
 * REGISTRATION broadcast, RegisterToGCM and UnRegisterToGCM drive the registrar through the
 * inherited context, and onReceive passes the outcome to SaveRegistrationIdAndSend.
 */
package renbedor.LiCore.Push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import renbedor.LiCore.LiCoreManager;

import com.google.android.gcm.GCMRegistrar;

/** GCM registration: the registrar's REGISTRATION broadcast hands the id on to the back end */
public class LiPushManager extends LiCoreManager {

	private static LiPushManager receiver;

	/** listens to the registrar's broadcasts; called by the SDK's start */
	public static void listen(Context context) {
		receiver = new LiPushManager();
		context.registerReceiver(receiver, new IntentFilter(GCMRegistrar.ACTION_REGISTRATION), Context.RECEIVER_EXPORTED);
	}

	/** stops listening; called by the SDK's onDestroy */
	public static void release(Context context) {
		context.unregisterReceiver(receiver);
	}

	public static void RegisterToGCM(String senderId) {
		GCMRegistrar.register(cont, senderId);
	}

	public static void UnRegisterToGCM() {
		GCMRegistrar.unregister(cont);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String id = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		// A new id is passed on as is, an unregistered notice passes an empty id, and any other
		// broadcast is ignored.
		if (id != null)
			SaveRegistrationIdAndSend(id);
		else if (intent.hasExtra(GCMRegistrar.EXTRA_UNREGISTERED))
			SaveRegistrationIdAndSend("");
	}
}
