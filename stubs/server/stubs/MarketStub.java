// STAND-IN for the Market app's in-app billing service (a billing service is not rebuilt here). It answers
// billing requests with the Market's response codes and broadcasts. Nothing is paid: each order comes back
// CANCELED unless a test's own call sets purchaseState. Orders are signed with a key made at start, which
// the back-end stand-in checks.
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class MarketStub extends IMarketBillingService.Stub {

	public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;
	/** the state the next order comes back in; only a test sets it */
	public static int purchaseState = CANCELED;
	private static KeyPair keys;
	private final Context context;
	private final Map<String, JSONObject> pending = new HashMap<String, JSONObject>();
	private long nextId;

	public MarketStub(Context context) {
		this.context = context;
	}

	private static synchronized KeyPair keys() throws GeneralSecurityException {
		if (keys == null)
			keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		return keys;
	}

	public static boolean verify(String data, String signature) throws GeneralSecurityException {
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(keys().getPublic());
		s.update(data.getBytes());
		return s.verify(Base64.getDecoder().decode(signature));
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent);
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		try {
			switch (request.getString("BILLING_REQUEST")) {
			case "REQUEST_PURCHASE": {
				long requestId = ++nextId;
				String notificationId = "n" + requestId;
				pending.put(notificationId, new JSONObject().put("notificationId", notificationId)
						.put("orderId", "o" + requestId).put("packageName", request.getString("PACKAGE_NAME"))
						.put("productId", request.getString("ITEM_ID")).put("purchaseTime", System.currentTimeMillis())
						.put("developerPayload", request.getString("DEVELOPER_PAYLOAD")).put("purchaseState", purchaseState));
				response.putLong("REQUEST_ID", requestId);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, 0,
						new Intent("com.android.vending.billing.BUY_PAGE"), PendingIntent.FLAG_IMMUTABLE));
				broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
						.putExtra("response_code", 0));
				// The notify goes out at once with no buy page shown; the Market sends
				// IN_APP_NOTIFY only after the user completes the purchase.
				broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
				break;
			}
			// No REQUEST_ID is returned for this request or CONFIRM_NOTIFICATIONS, while the
			// Market returns one for both.
			case "GET_PURCHASE_INFORMATION": {
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS"))
					if (pending.containsKey(id))
						orders.put(pending.get(id));
				String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(keys().getPrivate());
				s.update(data.getBytes());
				broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", Base64.getEncoder().encodeToString(s.sign())));
				break;
			}
			case "CONFIRM_NOTIFICATIONS":
				for (String id : request.getStringArray("NOTIFY_IDS"))
					pending.remove(id);
				break;
			// RESTORE_TRANSACTIONS also ends here with nothing broadcast, unlike the Market, which
			// sends the owned purchases.
			default: // CHECK_BILLING_SUPPORTED
				break;
			}
		} catch (JSONException | GeneralSecurityException e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}

	public synchronized int pendingCount() {
		return pending.size();
	}
}
