/*
 * Relays billing answers from the Market. A buy page goes to the registered store observer. A
 * purchase is checked and credited through a synchronous APPSTORE_PURCHASE request to the back
 * end, after which the current user is reloaded.
 */
package renbedor.kit.IAP;

import android.app.PendingIntent;
import android.content.Intent;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;

import com.renbedor.VirtualCurrency.VirtualCurrency;

/** hands the Market's answers to the store observer and the purchases to the back end */
public class LiResponseHandler extends LiCoreManager {

	/**
	 * Shared by all callers; while it is null, buy page responses are dropped.
	 */
	static LiInAppObserver sPurchaseObserver;

	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null)
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/** APPSTORE_PURCHASE: true when the back end checked the order and credited the currency */
	static boolean AppStorePurchaseItem(String signature, String signedData, VirtualCurrency currency,
			String payload, long purchaseTime) {
		LiObjRequest req = new LiObjRequest();
		req.setAction(LiRequestConst.RequestAction.APPSTORE_PURCHASE);
		req.setClassName("VirtualCurrency");
		req.setRecordID(currency.VirtualCurrencyID);
		req.addParametersArrayValue("signature", signature);
		req.addParametersArrayValue("signedData", signedData);
		req.addParametersArrayValue("developerPayload", payload);
		req.addParametersArrayValue("purchaseTime", purchaseTime);
		try {
			// Runs on the calling thread and blocks until answered. A response carrying an
			// exception and a thrown LiErrorHandler both give false, and then the user is not
			// reloaded.
			if (req.startSync().exception != null)
				return false;
		} catch (LiErrorHandler e) {
			return false;
		}
		LiObjRequest.loadCurrentUser(currentUser.UserID);
		return true;
	}
}
