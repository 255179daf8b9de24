/*
 * Tests real-money purchases with a MarketStub bound as the billing service: an unpaid, a paid, a
 * refunded and a re-hashed order, an offline buy, and unbinding.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.LiCurrency;
import stubs.BackendStub;
import stubs.MarketStub;

public class PurchaseTest extends SdkTest {

	private Activity store;
	private StoreTest.Recorder observer;
	private MarketStub market;

	/** the Market app installed, an observer on a store activity, the SDK started */
	private void startWithMarket() throws Exception {
		market = new MarketStub(app);
		// Routes the billing service's bind intent to the stub, so the SDK binds to it when
		// started.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		store = Robolectric.buildActivity(Activity.class).setup().get();
		// The observer is registered before start so it hears whether billing is supported; idling
		// afterwards delivers the posted callbacks.
		observer = new StoreTest.Recorder(store);
		IAP.RegisterLiInAppObserver(observer);
		assertTrue(start());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean buyCoins() {
		return IAP.BuyVirtualCurrency(IAP.GetVirtualCurrencyById("coins_100"));
	}

	@After
	public void unpaid() {
		// purchaseState is static, so it is set back to CANCELED or the next test would inherit
		// it.
		MarketStub.purchaseState = MarketStub.CANCELED;
	}

	@Test
	public void anUnpaidOrderIsCanceledAndCreditsNothing() throws Exception {
		startWithMarket();
		assertTrue(observer.heard.contains("supported true"));
		assertTrue(buyCoins());
		// A buy launches the buy page from the store activity as an intent sender request.
		assertNotNull(shadowOf(store).getLastIntentSenderRequest());
		until(() -> observer.heard.contains("canceled coins_100"));
		assertTrue(observer.heard.contains("response RESULT_OK"));
		assertEquals(0, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
	}

	@Test
	public void aPaidOrderIsCreditedReportedAndCleanedUp() throws Exception {
		startWithMarket();
		MarketStub.purchaseState = MarketStub.PURCHASED;
		assertTrue(buyCoins());
		until(() -> observer.heard.contains("bought coins_100"));
		assertEquals(100, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		// After a paid order the payload row is deleted, the stub has no pending purchase left,
		// and a promotion becomes available.
		assertEquals(0, LiCoreManager.datasourceReader.rawQuery("PayLoad", "1=1", null).getCount());
		assertEquals(0, market.pendingCount());
		assertEquals(1, LiCoreManager.datasourceReader.getAvailablePromos().getCount());
		// The spend report reaches the back end asynchronously, hence the wait.
		until(() -> BackendStub.objects("ProfileData").get(0).optDouble("ProfileDataSpendCount", 0) == 1);
	}

	@Test
	public void refundsOfflineBuysAndUnbinding() throws Exception {
		startWithMarket();
		MarketStub.purchaseState = MarketStub.REFUNDED;
		assertTrue(buyCoins());
		until(() -> observer.heard.contains("refunded coins_100"));

		LiCore.isOnline(false);
		// Offline the buy is refused, yet one PayLoad row is present.
		assertFalse(buyCoins());
		assertEquals(1, LiCoreManager.datasourceReader.rawQuery("PayLoad", "1=1", null).getCount());
		LiCore.isOnline(true);

		Renbedor.unBindBillingService();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void aPurchaseWhosePayloadHashFailsIsNotCredited() throws Exception {
		startWithMarket();
		MarketStub.purchaseState = MarketStub.PURCHASED;
		assertTrue(buyCoins());
		ContentValues forged = new ContentValues();
		forged.put("PayLoadHASH", "forged");
		// With no where clause, this overwrites the hash of every PayLoad row.
		LiCoreManager.datasourceWriter.update("PayLoad", forged, null, null);
		// When nothing is credited there is no event to wait for, so the looper runs for about
		// half a second: 20 rounds of 25 ms.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		assertFalse(observer.heard.contains("bought coins_100"));
		assertEquals(0, BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).getInt("UserMainCurrency"));
	}
}
