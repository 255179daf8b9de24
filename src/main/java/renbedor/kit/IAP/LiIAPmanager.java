/*
 * Runs the in-app store. InitStore pulls the catalog tables from the back end into the local
 * database, and LoadIAPLocaly rebuilds the in-memory lists and maps from them, keeping only rows
 * that pass the signature check. Spending or granting currency and goods applies a queued $inc to
 * the local row, copies the row back into memory and tells the observer; sendActions later pushes
 * the queued actions to the back end. Real-money purchases need start to have created the billing
 * service. The synchronized static methods share the class lock.
 */
package renbedor.kit.IAP;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Looper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiFilters;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.VirtualCurrency.VirtualCurrency;
import com.renbedor.VirtualGood.VirtualGood;
import com.renbedor.VirtualGood.VirtualGoodData;
import com.renbedor.VirtualGoodCategory.VirtualGoodCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** the in-app store: catalog, wallet, inventory and real-money purchases */
public class LiIAPmanager extends LiCoreManager {

	private static final String TAG = LiIAPmanager.class.getSimpleName();
	/**
	 * Fetched in this order; each row's id key is the table name plus ID, such as VirtualGoodID.
	 */
	private static final String[] CATALOG = { "VirtualCurrency", "VirtualGood", "VirtualGoodCategory" };
	public static final LiIAPmanager instance = new LiIAPmanager();
	/**
	 * Main-thread handler, so onFinishedInit runs on the UI thread whichever thread loaded the
	 * store.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Null until start runs; BuyVirtualCurrency and BillingServicePostSpringCleaning use it
	 * without a check, so start must run first.
	 */
	private static LiBillingService billingService;

	final LiIapDoActions dbinstance = new LiIapDoActions();
	private LiInAppObserver observer;

	/**
	 * These collections are replaced, not cleared, on each load, so a list handed out earlier
	 * keeps its old contents.
	 */
	static List<VirtualCurrency> virtualCurrencyList = new ArrayList<VirtualCurrency>();
	static List<VirtualGood> virtualGoodList = new ArrayList<VirtualGood>();
	static List<VirtualGoodCategory> virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();
	/**
	 * Maps a SKU to the good's index in virtualGoodList; deals are not in it.
	 */
	static Map<String, Integer> virtualGoodKeyMap = new HashMap<String, Integer>();
	static Map<String, VirtualGood> virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();
	static Map<String, VirtualCurrency> virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
	/**
	 * Non-deal currencies keyed by app store item; getAppStoreItemByIdentifier falls back to the
	 * deals map.
	 */
	static Map<String, VirtualCurrency> virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();

	static Handler getHandler() {
		return handler;
	}

	/** binds the Market's billing service; called by the SDK's start */
	public static void start(Context context) {
		billingService = new LiBillingService(context);
		billingService.bind();
	}

	void registerObserver(LiInAppObserver observer) {
		this.observer = observer;
		// Also given to LiResponseHandler, so billing callbacks and store updates reach the same
		// observer.
		LiResponseHandler.sPurchaseObserver = observer;
	}

	static void notifyObserver() {
		// Called directly on the thread that made the change, unlike onFinishedInit, which is
		// posted.
		if (instance.observer != null)
			instance.observer.postRefreshUI();
	}

	/** gets the catalog from the back end, signs each row, then loads it */
	public static void InitStore() throws LiErrorHandler {
		try {
			for (String table : CATALOG) {
				LiJSONArray rows = LiObjRequest.getObjects(table, null, null);
				// A null result for a table is treated as no rows.
				for (int i = 0; rows != null && i < rows.length(); i++) {
					LiJSONObject row = rows.getJSONObject(i);
					datasourceWriter.updateIAPActionifExist(table, row.getString(table + "ID"), row);
				}
			}
		} catch (LiJSONException e) {
			// A JSON error stops before LoadIAPLocaly, so memory keeps the previous catalog.
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.REQUEST_FAILED, e.getMessage(), e);
		}
		LoadIAPLocaly();
	}

	private static Cursor rows(String table) {
		// No selection or order is given, so every row of the table comes back.
		return datasourceReader.getArrayByClassAndParamsArray(table, null, null, null);
	}

	/** builds the lists and maps from the tables, leaving out rows whose signature fails */
	static synchronized void LoadIAPLocaly() {
		// Holds the class lock that the synchronized balance and inventory methods also take.
		virtualCurrencyList = new ArrayList<VirtualCurrency>();
		virtualCurrencyDealsKeyMap = new HashMap<String, VirtualCurrency>();
		virtualCurrencyKeyToObjectMap = new HashMap<String, VirtualCurrency>();
		Cursor c = rows("VirtualCurrency");
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (!LiIapDoActions.isSigned(c, "VirtualCurrency"))
				continue;
			VirtualCurrency currency = LiCoreDBBuilder.fill(new VirtualCurrency(), c);
			// A deal goes only to the deals map, so it is absent from the list and from
			// virtualCurrencyKeyToObjectMap.
			if (currency.VirtualCurrencyIsDeal) {
				virtualCurrencyDealsKeyMap.put(currency.VirtualCurrencyAppStoreItem, currency);
			} else {
				virtualCurrencyList.add(currency);
				virtualCurrencyKeyToObjectMap.put(currency.VirtualCurrencyAppStoreItem, currency);
			}
		}
		c.close();
		virtualGoodList = new ArrayList<VirtualGood>();
		virtualGoodKeyMap = new HashMap<String, Integer>();
		virtualGoodDealsKeyMap = new HashMap<String, VirtualGood>();
		c = rows("VirtualGood");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			if (!LiIapDoActions.isSigned(c, "VirtualGood"))
				continue;
			VirtualGood good = LiCoreDBBuilder.fill(new VirtualGood(), c);
			if (good.VirtualGoodIsDeal) {
				virtualGoodDealsKeyMap.put(good.VirtualGoodSKU, good);
			} else {
				// The size before the add is the new good's index, so the third non-deal good gets
				// 2.
				virtualGoodKeyMap.put(good.VirtualGoodSKU, virtualGoodList.size());
				virtualGoodList.add(good);
			}
		}
		c.close();
		virtualGoodCategoryList = new ArrayList<VirtualGoodCategory>();
		c = rows("VirtualGoodCategory");
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			virtualGoodCategoryList.add(LiCoreDBBuilder.fill(new VirtualGoodCategory(), c));
		c.close();
		// Copied into a final local for the posted Runnable; with no observer, nothing is posted.
		final LiInAppObserver o = instance.observer;
		if (o != null)
			handler.post(new Runnable() {
				public void run() {
					o.onFinishedInit();
				}
			});
	}

	static void ReloadVirtualGoodInventory() {
		LoadIAPLocaly();
	}

	/** the user's Inventory rows from the back end into the goods, then the user again */
	static void GetCurrentUserInventory() throws LiErrorHandler {
		// currentUser must be loaded, because its UserID filters the rows.
		LiJSONArray rows = LiObjRequest.getObjects("Inventory", null, new LiFilters("InventoryUser", currentUser.UserID));
		try {
			for (int i = 0; rows != null && i < rows.length(); i++)
				datasourceWriter.updateIAPInventoryifExist(rows.getJSONObject(i));
		} catch (LiJSONException e) {
			throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.REQUEST_FAILED, e.getMessage(), e);
		}
		LiObjRequest.loadCurrentUser(currentUser.UserID);
		LoadIAPLocaly();
	}

	static List<VirtualCurrency> GetAllVirtualCurrency(IAP.LiCurrency kind) {
		List<VirtualCurrency> list = new ArrayList<VirtualCurrency>();
		// Reads only virtualCurrencyList, so deal currencies are never returned; matching is on
		// kind.id.
		for (VirtualCurrency currency : virtualCurrencyList)
			if (currency.VirtualCurrencyKind == kind.id)
				list.add(currency);
		return list;
	}

	static List<VirtualGood> GetAllVirtualGoods(IAP.GetVirtualGoodKind kind) {
		// ALL returns the live list itself, so a caller that changes it changes the store.
		if (kind == IAP.GetVirtualGoodKind.ALL)
			return virtualGoodList;
		List<VirtualGood> list = new ArrayList<VirtualGood>();
		// HasInventory keeps goods with inventory above 0, and any other non-ALL kind keeps those
		// at 0 or below; so a good holding 3 passes only the HasInventory filter.
		for (VirtualGood good : virtualGoodList)
			if ((good.VirtualGoodUserInventory > 0) == (kind == IAP.GetVirtualGoodKind.HasInventory))
				list.add(good);
		return list;
	}

	static List<VirtualGood> getVirtualGoodByCategory(VirtualGoodCategory category, IAP.GetVirtualGoodKind kind)
			throws LiErrorHandler {
		List<VirtualGood> list = new ArrayList<VirtualGood>();
		// Filters the kind's list by the category's id, so deals are never included.
		for (VirtualGood good : GetAllVirtualGoods(kind))
			if (category.VirtualGoodCategoryID.equals(good.VirtualGoodCategory))
				list.add(good);
		return list;
	}

	static int getUserCurrencyBalance(IAP.LiCurrency currency) {
		switch (currency) {
		case MainCurrency:
			return currentUser.UserMainCurrency;
		case SencondaryCurrency:
			return currentUser.UserSencondaryCurrency;
		default:
			return 0;
		}
	}

	private static int price(VirtualGood good, IAP.LiCurrency currency) {
		// Any currency other than MainCurrency is charged the secondary price.
		return currency == IAP.LiCurrency.MainCurrency ? good.VirtualGoodPriceMainCurrency
				: good.VirtualGoodPriceSencondaryCurrency;
	}

	/** adds to a column of a local row ($inc), queued for the back end; then reads the row into obj */
	private static Cursor increment(String table, String id, String column, int delta, LiRequestConst.RequestAction kind)
			throws LiErrorHandler, LiJSONException {
		// Example: column UserMainCurrency with delta -30 gives {"$inc":{"UserMainCurrency":-30}}.
		LiJSONObject values = new LiJSONObject().put("$inc", new LiJSONObject().put(column, delta));
		// Applies the change locally with the current isOnline flag and the given action kind.
		datasourceWriter.UpdateObjectByID(table, id, values, isOnline, kind, true);
		// The id is escaped into the selection; the caller gets the cursor on that row and must
		// close it.
		Cursor c = datasourceReader.getArrayByClassAndParamsArray(table, table + "ID=" + DatabaseUtils.sqlEscapeString(id), null, null);
		c.moveToFirst();
		return c;
	}

	private static synchronized boolean changeBalance(int delta, IAP.LiCurrency currency) {
		try {
			// The column is User plus the enum name, such as UserMainCurrency or
			// UserSencondaryCurrency.
			Cursor c = increment("User", currentUser.UserID, "User" + currency.name(), delta,
					LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
			// Copies the updated row into currentUser so that balance reads match the table.
			LiCoreDBBuilder.fill(currentUser, c);
			c.close();
		} catch (LiErrorHandler | LiJSONException e) {
			// Errors are logged and reported as false, and the observer is not told.
			LiLogger.LogError(TAG, "Balance not changed: " + e.getMessage());
			return false;
		}
		notifyObserver();
		return true;
	}

	private static synchronized boolean changeInventory(VirtualGood good, int quantity) {
		try {
			Cursor c = increment("VirtualGood", good.VirtualGoodID,
					VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), quantity,
					LiRequestConst.RequestAction.UPDATE_VIRTUAL_GOOD_DATA);
			// Refreshes the good in memory, then passes the row to LiIapDoActions.signObject.
			LiCoreDBBuilder.fill(good, c);
			LiIapDoActions.signObject(c, "VirtualGood");
		} catch (LiErrorHandler | LiJSONException e) {
			LiLogger.LogError(TAG, "Inventory not changed: " + e.getMessage());
			return false;
		}
		notifyObserver();
		return true;
	}

	static boolean GiveVirtualCurrency(int value, IAP.LiCurrency currency) {
		// The value is added as given, with no balance check.
		return changeBalance(value, currency);
	}

	static synchronized boolean UseVirtualCurrency(int value, IAP.LiCurrency currency) {
		// The check and the change happen under one class lock. With a balance of 100, a value of
		// 30 leaves 70, while 120 returns false and changes nothing.
		return getUserCurrencyBalance(currency) >= value && changeBalance(-value, currency);
	}

	static boolean GiveVirtualGoods(VirtualGood good, int quantity) {
		return changeInventory(good, quantity);
	}

	static synchronized boolean UseVirtualGoods(VirtualGood good, int quantity) {
		// Same pattern for goods: the in-memory inventory must cover quantity before it is
		// lowered.
		return good.VirtualGoodUserInventory >= quantity && changeInventory(good, -quantity);
	}

	static synchronized boolean BuyVirtualGoods(VirtualGood good, int quantity, IAP.LiCurrency currency) {
		// The cost is price times quantity, so 4 at 25 each takes 100; the inventory is raised
		// only if the currency was taken.
		return UseVirtualCurrency(price(good, currency) * quantity, currency) && changeInventory(good, quantity);
	}

	/** stores the purchase's payload, then asks the Market to sell the currency's item */
	static boolean BuyVirtualCurrency(VirtualCurrency currency) {
		// The payload is a fresh random UUID, stored with the current time in milliseconds, and
		// the same string goes to the Market as DEVELOPER_PAYLOAD.
		String payload = UUID.randomUUID().toString();
		instance.dbinstance.addPayLoad(currency.VirtualCurrencyAppStoreItem, payload, String.valueOf(System.currentTimeMillis()));
		// Returns false when the Market is absent or refuses the request.
		return billingService.requestPurchase(currency.VirtualCurrencyAppStoreItem, payload);
	}

	static VirtualCurrency getAppStoreItemByIdentifier(String productId) {
		VirtualCurrency currency = virtualCurrencyKeyToObjectMap.get(productId);
		// Non-deal currencies are searched first, then deals; an unknown id gives null.
		return currency != null ? currency : virtualCurrencyDealsKeyMap.get(productId);
	}

	static void BillingServicePostSpringCleaning() {
		billingService.confirmNotifications();
	}

	static void unBindBillingService() {
		if (billingService != null)
			billingService.unbind();
	}

	/** sends the queued actions as one write: on the calling thread when sync, else on a new one */
	static void sendActions(boolean sync) throws LiErrorHandler {
		Runnable send = new Runnable() {
			public void run() {
				try {
					LiObjRequest req = new LiObjRequest();
					req.setAction(LiRequestConst.RequestAction.RETURN_TO_ONTLINE);
					LiJSONArray actions = req.BuildWriteRequest();
					// An empty queue sends nothing.
					if (actions.length() > 0) {
						req.setRequestValues(actions);
						req.makeConnection();
					}
				} catch (LiErrorHandler | LiJSONException e) {
					// Failures are only logged, so the caller learns nothing of them in either
					// mode.
					LiLogger.LogError(TAG, "Actions not sent: " + e.getMessage());
				}
			}
		};
		if (sync)
			send.run();
		else
			new Thread(send).start();
	}
}
