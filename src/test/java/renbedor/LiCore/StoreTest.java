/*
 * Tests the virtual store: the catalog loaded from the back end and reloaded from local tables,
 * the wallet, and buying, using and giving goods. It also covers sending the wallet and inventory
 * and getting them back, observer callbacks, and leaving out catalog rows whose signature fails.
 * PurchaseTest also uses Recorder as its store observer.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;

import org.junit.Test;

import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.kit.IAP.IAP;
import renbedor.kit.IAP.IAP.GetVirtualGoodKind;
import renbedor.kit.IAP.IAP.LiCurrency;
import renbedor.kit.IAP.LiBillingService;
import renbedor.kit.IAP.LiIAPConsts;
import renbedor.kit.IAP.LiInAppObserver;
import stubs.BackendStub;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StoreTest extends SdkTest {

	/** a store observer that records what it hears, and whether it heard it on the main looper */
	static class Recorder extends LiInAppObserver {
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

		Recorder(android.content.Context context) {
			super(context);
		}

		private void hear(String what) {
			// Appends " off main" when called off the main looper, so exact string asserts also
			// check the thread.
			heard.add(what + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
		}

		public void onRequestResponse(LiBillingService.RequestPurchase request, LiIAPConsts.ResponseCode code) { hear("response " + code); }
		/**
		 * Restore responses are not recorded.
		 */
		public void onRestoreTransactionsResponse(LiBillingService.RestoreTransactions r, LiIAPConsts.ResponseCode code) { }
		public void onBillingSupported(boolean supported, String type) { hear("supported " + supported); }
		public void onPurchaseCanceled(VirtualCurrency c) { hear("canceled " + c.VirtualCurrencyAppStoreItem); }
		public void onPurchaseRefunded(VirtualCurrency c) { hear("refunded " + c.VirtualCurrencyAppStoreItem); }
		public void onPurchaseFinisedSuccessfully(VirtualCurrency c) { hear("bought " + c.VirtualCurrencyAppStoreItem); }
		public void onPurchaseFailed(VirtualCurrency c) { hear("failed " + c.VirtualCurrencyAppStoreItem); }
		public void refreshUI() { hear("refresh"); }
		public void onFinishedInit() { hear("init"); }
		public void errorReceiver(String message, LiErrorHandler e) { hear("error " + message); }
	}

	static List<String> goods(List<VirtualGood> goods) {
		List<String> names = new ArrayList<String>();
		for (VirtualGood good : goods)
			names.add(good.VirtualGoodName + " " + good.VirtualGoodUserInventory);
		return names;
	}

	private static int sword() {
		return IAP.GetVirtualGoodById("sword").VirtualGoodUserInventory;
	}

	private static void checkCatalog() throws Exception {
		List<String> names = new ArrayList<String>();
		for (VirtualCurrency c : IAP.GetAllVirtualCurrency())
			names.add(c.VirtualCurrencyName);
		// The expected stub catalog: two currencies, one of each kind; the goods Sword and Shield
		// with no inventory; and two categories, with Weapons first holding Sword.
		assertEquals(Arrays.asList("100 coins", "10 gems"), names);
		assertEquals("100 coins", IAP.GetAllVirtualCurrencyByKind(LiCurrency.MainCurrency).get(0).VirtualCurrencyName);
		assertEquals(1, IAP.GetAllVirtualCurrencyByKind(LiCurrency.SencondaryCurrency).size());
		// The ALL list leaves out sword_deal, which GetVirtualGoodById and GetVirtualGoodDealById
		// both still find.
		assertEquals(Arrays.asList("Sword 0", "Shield 0"), goods(IAP.GetAllVirtualGoods(GetVirtualGoodKind.ALL)));
		assertEquals("Shield", IAP.GetVirtualGoodById("shield").VirtualGoodName);
		assertEquals("Sword deal", IAP.GetVirtualGoodById("sword_deal").VirtualGoodName);
		assertEquals("Sword deal", IAP.GetVirtualGoodDealById("sword_deal").VirtualGoodName);
		assertEquals(100, IAP.GetVirtualCurrencyById("coins_100").VirtualCurrencyValue);
		assertEquals(500, IAP.GetVirtualCurrencyDealById("coins_500_deal").VirtualCurrencyValue);
		VirtualGoodCategory weapons = IAP.GetAllVirtualGoodsCategory().get(0);
		assertEquals("Weapons", weapons.VirtualGoodCategoryName);
		assertEquals(2, IAP.GetAllVirtualGoodsCategory().size());
		assertEquals(Arrays.asList("Sword 0"), goods(IAP.GetVirtualGoodByCategory(weapons, GetVirtualGoodKind.ALL)));
	}

	@Test
	public void theCatalogComesFromTheBackEndAndReloadsLocally() throws Exception {
		assertTrue(start());
		IAP.refreshStore();
		checkCatalog();
		BackendStub.stop();
		try {
			// With the back end stopped, the same catalog must come from the local tables alone.
			IAP.reloadIAPLocaly();
			checkCatalog();
		} finally {
			BackendStub.start();
		}
	}

	@Test
	public void theWalletTakesWhatItHoldsOnly() throws Exception {
		assertTrue(start());
		assertTrue(IAP.GiveVirtualCurrency(100, LiCurrency.MainCurrency));
		assertTrue(IAP.UseVirtualCurrency(30, LiCurrency.MainCurrency));
		assertEquals(70, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		// Using more than the balance, 71 of 70, fails and leaves the balance unchanged.
		assertFalse(IAP.UseVirtualCurrency(71, LiCurrency.MainCurrency));
		assertEquals(70, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
	}

	@Test
	public void goodsAreBoughtUsedAndGiven() throws Exception {
		assertTrue(start());
		IAP.GiveVirtualCurrency(100, LiCurrency.MainCurrency);
		VirtualGood sword = IAP.GetVirtualGoodById("sword");
		assertTrue(IAP.BuyVirtualGoods(sword, 2, LiCurrency.MainCurrency));
		// Two swords cost 20 of the 100, so one costs 10.
		assertEquals(80, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(Arrays.asList("Sword 2"), goods(IAP.GetAllVirtualGoods(GetVirtualGoodKind.HasInventory)));
		// HasInventory and NoInventory split the goods by whether the user holds any.
		assertEquals(Arrays.asList("Shield 0"), goods(IAP.GetAllVirtualGoods(GetVirtualGoodKind.NoInventory)));
		assertTrue(IAP.UseVirtualGoods(sword, 1));
		assertTrue(IAP.GiveVirtualGoods(sword, 3));
		// 1 left after the use, plus 3 given, makes 4.
		assertEquals(4, sword());
		assertFalse(IAP.UseVirtualGoods(sword, 5));
		// Neither refusal, using 5 of 4 swords or buying 5 shields, changes the sword count or the
		// balance of 80.
		assertFalse(IAP.BuyVirtualGoods(IAP.GetVirtualGoodById("shield"), 5, LiCurrency.MainCurrency));
		assertEquals(80, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
		assertEquals(4, sword());
	}

	@Test
	public void sentWalletAndInventoryComeBackOnAFreshInstall() throws Exception {
		assertTrue(start());
		IAP.GiveVirtualCurrency(100, LiCurrency.MainCurrency);
		IAP.BuyVirtualGoods(IAP.GetVirtualGoodById("sword"), 2, LiCurrency.MainCurrency);
		// sendActions(true) pushes the local balance and inventory: 100 − 20 = 80 coins and a
		// quantity of 2.
		IAP.sendActions(true);
		assertEquals(80, BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).getInt("UserMainCurrency"));
		assertEquals(2, BackendStub.objects("Inventory").get(0).getInt("InventoryQuantity"));

		LiCoreDBmanager.close();
		// Closing and deleting the local database and zeroing the in-memory balance leave only the
		// back end holding the wallet and inventory.
		app.deleteDatabase("renbedor.db");
		LiCoreManager.currentUser.UserMainCurrency = 0;
		assertTrue(start());
		// A new start alone leaves the sword count at 0. refreshInventory brings back 2, and the
		// balance reads 80 again.
		assertEquals(0, sword());
		IAP.refreshInventory();
		assertEquals(2, sword());
		assertEquals(80, IAP.getUserCurrencyBalance(LiCurrency.MainCurrency));
	}

	@Test
	public void inventoryStaysAcrossARefreshedStoreAndANewStart() throws Exception {
		assertTrue(start());
		IAP.GiveVirtualGoods(IAP.GetVirtualGoodById("sword"), 5);
		IAP.sendActions(true);
		IAP.refreshInventory();
		IAP.refreshStore();
		// Refreshing the inventory and then the store must not reset the held goods, and a new
		// start keeps them too.
		assertEquals(Arrays.asList("Sword 5"), goods(IAP.GetAllVirtualGoods(GetVirtualGoodKind.HasInventory)));
		assertTrue(start());
		assertEquals(5, sword());
	}

	@Test
	public void theObserverHearsInitAndRefreshesOnTheMainLooper() throws Exception {
		assertTrue(start());
		Recorder observer = new Recorder(app);
		IAP.RegisterLiInAppObserver(observer);
		IAP.refreshStore();
		IAP.GiveVirtualGoods(IAP.GetVirtualGoodById("sword"), 1);
		// Posted callbacks reach the observer only when the main looper is idled.
		IAP.notifyObserver();
		shadowOf(Looper.getMainLooper()).idle();
		// No billing service is bound in this test, hence "supported false". The three store calls
		// yield exactly two refreshes, all on the main looper, since none carries the off main
		// suffix.
		assertEquals(Arrays.asList("supported false", "init", "refresh", "refresh"), observer.heard);
	}

	@Test
	public void aCatalogRowWhoseSignatureFailsIsLeftOut() throws Exception {
		assertTrue(start());
		ContentValues cheaper = new ContentValues();
		cheaper.put("VirtualGoodPriceMainCurrency", 0);
		// g1 is the sword's row. Changing its price without re-signing makes its values disagree
		// with its HASH column, as isSigned would find.
		LiCoreManager.datasourceWriter.update("VirtualGood", cheaper, "VirtualGoodID='g1'", null);
		IAP.reloadIAPLocaly();
		assertNull(IAP.GetVirtualGoodById("sword"));
		// Only the edited row is left out; Shield still loads.
		assertEquals(Arrays.asList("Shield 0"), goods(IAP.GetAllVirtualGoods(GetVirtualGoodKind.ALL)));
	}
}
