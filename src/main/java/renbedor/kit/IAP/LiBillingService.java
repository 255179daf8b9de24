/*
 * Talks to the Market's version 1 in-app billing service. bind registers this receiver for three
 * Market broadcasts and binds the service; once connected, the service is asked whether billing is
 * supported. Each purchase request is recorded by its request id so the later RESPONSE_CODE
 * broadcast can be matched. An IN_APP_NOTIFY asks for purchase information under a fresh nonce,
 * and only replies that carry an issued nonce are accepted. Results go to
 * LiResponseHandler.sPurchaseObserver.
 */
package renbedor.kit.IAP;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import renbedor.LiCore.LiLogger;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** the Market's in-app billing service: binding, requests, and the Market's broadcasts */
public class LiBillingService extends BroadcastReceiver implements ServiceConnection {

	private static final String TAG = "BillingService";
	private static final String MARKET_PACKAGE = "com.android.vending";
	private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	private static final String RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE",
			IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY",
			PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/** a purchase asked of the Market */
	public static class RequestPurchase {
		public final String mProductId, mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	private final Context context;
	/**
	 * Null until the service connects, and null again after it disconnects or after unbind; send
	 * then returns null.
	 */
	private IMarketBillingService service;
	/**
	 * Set from the result of bindService, so unbind does nothing when binding was refused.
	 */
	private boolean bound = false;
	/**
	 * Maps a request id to the purchase that was sent; the first matching RESPONSE_CODE broadcast
	 * removes the entry.
	 */
	private final Map<Long, RequestPurchase> sentRequests = new HashMap<Long, RequestPurchase>();
	/**
	 * Nonces sent with GET_PURCHASE_INFORMATION; each is removed when its reply arrives, so a
	 * reply is accepted only once.
	 */
	private final Set<Long> nonces = new HashSet<Long>();
	private final List<String> handledNotifications = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();

	LiBillingService(Context context) {
		this.context = context;
	}

	void bind() {
		IntentFilter filter = new IntentFilter(RESPONSE_CODE);
		filter.addAction(IN_APP_NOTIFY);
		filter.addAction(PURCHASE_STATE_CHANGED);
		context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
		bound = context.bindService(new Intent(BIND).setPackage(MARKET_PACKAGE), this, Context.BIND_AUTO_CREATE);
	}

	void unbind() {
		if (!bound)
			return;
		// Cleared first, so a second unbind returns at once.
		bound = false;
		context.unbindService(this);
		context.unregisterReceiver(this);
		service = null;
	}

	private Bundle request(String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", context.getPackageName());
		return request;
	}

	/** the Market's answer; null without the Market */
	private Bundle send(Bundle request) {
		try {
			// Remote failures are logged and treated like an absent service.
			return service == null ? null : service.sendBillingRequest(request);
		} catch (RemoteException e) {
			LiLogger.LogError(TAG, e.getMessage());
			return null;
		}
	}

	private static boolean ok(Bundle response) {
		// Compares with RESULT_OK's ordinal, 0, so the enum order must follow the Market's
		// numbering; a null response counts as a failure.
		return response != null
				&& response.getInt("RESPONSE_CODE") == LiIAPConsts.ResponseCode.RESULT_OK.ordinal();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = IMarketBillingService.Stub.asInterface(binder);
		// Checks billing support as soon as the service connects; with no observer, the result is
		// dropped.
		boolean supported = ok(send(request("CHECK_BILLING_SUPPORTED")));
		if (LiResponseHandler.sPurchaseObserver != null)
			LiResponseHandler.sPurchaseObserver.onBillingSupported(supported, "inapp");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	/** asks the Market for the item; its buy page goes to the observer */
	synchronized boolean requestPurchase(String productId, String developerPayload) {
		Bundle request = request("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		request.putString("DEVELOPER_PAYLOAD", developerPayload);
		Bundle response = send(request);
		// On failure, nothing is recorded and no buy page is shown.
		if (!ok(response))
			return false;
		// Recorded by REQUEST_ID so that onReceive can match the later response_code broadcast.
		sentRequests.put(response.getLong("REQUEST_ID"), new RequestPurchase(productId, developerPayload));
		LiResponseHandler.buyPageIntentResponse((PendingIntent) response.getParcelable("PURCHASE_INTENT"), new Intent());
		return true;
	}

	/** confirms the notifications whose purchases were handled */
	synchronized void confirmNotifications() {
		if (handledNotifications.isEmpty())
			return;
		Bundle request = request("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", handledNotifications.toArray(new String[handledNotifications.size()]));
		// The ids are cleared only on success, so a failed confirm sends them again on the next
		// call.
		if (ok(send(request)))
			handledNotifications.clear();
	}

	@Override
	public synchronized void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (RESPONSE_CODE.equals(action)) {
			// An unknown or missing id, read as -1, finds nothing and is ignored; a missing or
			// out-of-range code maps to RESULT_ERROR.
			RequestPurchase request = sentRequests.remove(intent.getLongExtra("request_id", -1));
			if (request != null && LiResponseHandler.sPurchaseObserver != null)
				LiResponseHandler.sPurchaseObserver.onRequestResponse(request,
						LiIAPConsts.ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
		} else if (IN_APP_NOTIFY.equals(action)) {
			// Each notification gets its own nonce; the purchase information arrives later as
			// PURCHASE_STATE_CHANGED, with this nonce inside the signed data.
			long nonce = random.nextLong();
			nonces.add(nonce);
			Bundle request = request("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", nonce);
			request.putStringArray("NOTIFY_IDS", new String[] { intent.getStringExtra("notification_id") });
			send(request);
		} else if (PURCHASE_STATE_CHANGED.equals(action)) {
			purchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}

	/** runs a PurchaseRunnable off the main thread for each order of a nonce this service sent */
	private void purchaseStateChanged(String signedData, String signature) {
		try {
			LiJSONObject data = new LiJSONObject(signedData);
			// A nonce this service did not issue, or one already used, drops the whole message.
			if (!nonces.remove(data.getLong("nonce")))
				return;
			LiJSONArray orders = data.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				LiJSONObject order = orders.getJSONObject(i);
				// Queued for confirmation before its runnable starts. An out-of-range
				// purchaseState is treated as CANCELED, and a missing developerPayload becomes
				// null.
				handledNotifications.add(order.getString("notificationId"));
				new Thread(new PurchaseRunnable(LiIAPConsts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("developerPayload", null), signature, signedData,
						order.getLong("purchaseTime"))).start();
			}
		} catch (LiJSONException e) {
			// Bad JSON drops the rest of the message; orders already started keep running.
			LiLogger.LogError(TAG, "Bad purchase data: " + e.getMessage());
		}
	}
}
