/*
 * Checks the offline sync against the BackendStub HTTP server: writes through the LiCoreDBmanager
 * held in LiCoreManager.datasourceWriter change the local tables and queue rows in the Action
 * table, and a return to online or IAP.sendActions(true) sends them and writes the server's
 * answers back. Each test calls SdkTest's start() first, then checks the local side with rawQuery
 * and the server side with BackendStub.find and BackendStub.files.
 */
package renbedor.LiCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;

import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.communication.LiRequestConst.RequestAction;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.IAP;
import stubs.BackendStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SyncTest extends SdkTest {

	private static final String CATEGORY = "VirtualGoodCategory";

	private static LiCoreDBmanager db() {
		return LiCoreManager.datasourceWriter;
	}

	/**
	 * Counts unsent Action rows; an add and a later update of one temp object count once, so
	 * addCapsOffline alone leaves 1.
	 */
	private static int queued() {
		return db().countunSentAction(false, null);
	}

	private static List<String> names(Cursor c) {
		List<String> names = new ArrayList<String>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			names.add(c.getString(c.getColumnIndex("VirtualGoodCategoryName")));
		c.close();
		return names;
	}

	/** the threads that wait for an executor's next task */
	private static long pools() {
		// Compared before and after a send so a test can wait until as many executor threads are
		// idle again.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.toString(s).contains("LinkedBlockingQueue.take")).count();
	}

	private static LiJSONObject json(String key, Object value) throws Exception {
		return new LiJSONObject().put(key, value);
	}

	private String addCapsOffline() throws Exception {
		// The new row gets a local id starting with temp_, and the update renames it by that id
		// from Hats to Caps.
		NameValuePair added = db().addObject(CATEGORY, json("VirtualGoodCategoryName", "Hats"), false, true);
		db().UpdateObjectByID(CATEGORY, added.getName(), json("VirtualGoodCategoryName", "Caps"), false,
				RequestAction.RETURN_TO_ONTLINE, true);
		return added.getName();
	}

	@Test
	public void offlineChangesAreStoredLocallyAndQueued() throws Exception {
		assertTrue(start());
		String temp = addCapsOffline();
		db().deleteObjectByID(CATEGORY, "c2", false, true);
		db().addObject(CATEGORY, json("VirtualGoodCategoryName", "Belts").put("IsActive", 1), false, true);
		assertTrue(temp.startsWith("temp_"));
		// Three for four changes: the Hats add and its rename merge, then the c2 delete and the
		// Belts add.
		assertEquals(3, queued());

		LiOrderBy order = new LiOrderBy();
		order.list.add(new BasicNameValuePair("VirtualGoodCategoryName", "DESC"));
		assertEquals(Arrays.asList("Weapons", "Caps", "Belts"), names(db().getArrayByClassAndParamsArray(CATEGORY, null, order, null)));
		// With true, 2 and 1 added, the same query returns only Caps, the second of the three
		// rows.
		assertEquals(Arrays.asList("Caps"), names(db().getArrayByClassAndParamsArray(CATEGORY, null, order, null, true, 2, 1)));
	}

	@Test
	public void backOnlineTheQueueAndTheFilesReachTheBackEnd() throws Exception {
		assertTrue(start());
		String temp = addCapsOffline();
		String userId = Renbedor.getRenbedorUserID();
		db().UpdateObjectByID("User", userId, json("UserName", "Ann"), false, RequestAction.RETURN_TO_ONTLINE, true);
		File picture = File.createTempFile("sword", ".png");
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		// The stub keeps uploads under class/id/file name, which gives the VirtualGood/g1/ key
		// checked below.
		db().addFileToAction("VirtualGood", "g1", "VirtualGoodImageA", picture.getPath());

		// Reporting the network as available starts the send; the test waits until the Action
		// table is empty.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		until(() -> db().rawQuery("Action", "1=1", null).getCount() == 0);

		JSONObject caps = BackendStub.find(CATEGORY, "VirtualGoodCategoryName", "Caps");
		// On add the stub swaps a temp_ id for the class initial and a counter; the local row must
		// now carry that id instead.
		String id = caps.getString("VirtualGoodCategoryID");
		assertEquals(1, db().rawQuery(CATEGORY, "VirtualGoodCategoryID=?", new String[] { id }).getCount());
		assertEquals(0, db().rawQuery(CATEGORY, "VirtualGoodCategoryID=?", new String[] { temp }).getCount());
		assertEquals("Ann", BackendStub.find("User", "UserID", userId).getString("UserName"));
		String address = BackendStub.find("VirtualGood", "VirtualGoodID", "g1").getString("VirtualGoodImageA");
		assertTrue(Arrays.equals(new byte[] { 1, 2, 3 }, BackendStub.files.get("VirtualGood/g1/" + picture.getName())));
		Cursor good = db().rawQuery("VirtualGood", "VirtualGoodID='g1'", null);
		good.moveToFirst();
		// The stub sets the field to its address plus /files/ and the key, so the local row holds
		// the URL it returned.
		assertEquals(address, good.getString(good.getColumnIndex("VirtualGoodImageA")));
		good.close();
	}

	@Test
	public void aRefusedActionReachesTheObserverAndLeavesTheQueue() throws Exception {
		assertTrue(start());
		final List<String> conflicts = new ArrayList<String>();
		// The expected entry lacks " on main", so the observer runs off the main thread.
		Renbedor.registerActionObserver((className, localId, params, reason) -> conflicts.add(className + " " + localId + " "
				+ params.optString("VirtualGoodCategoryName") + ": " + reason + (Looper.getMainLooper().isCurrentThread() ? " on main" : "")));
		// Gone from the stub store, c2's update comes back refused as Unknown VirtualGoodCategory
		// c2.
		BackendStub.objects(CATEGORY).remove(BackendStub.find(CATEGORY, "VirtualGoodCategoryID", "c2"));
		db().UpdateObjectByID(CATEGORY, "c2", json("VirtualGoodCategoryName", "Shields"), true, RequestAction.RETURN_TO_ONTLINE, true);

		long pools = pools();
		LiCore.getLiCore().onReturnToOnline();
		until(() -> conflicts.size() == 1 && pools() == pools);
		assertEquals(Arrays.asList("VirtualGoodCategory c2 Shields: Unknown VirtualGoodCategory c2"), conflicts);
		assertEquals(0, queued());
	}

	@Test
	public void sendActionsSyncSendsBeforeItReturns() throws Exception {
		assertTrue(start());
		IAP.GiveVirtualCurrency(5, IAP.LiCurrency.MainCurrency);
		// The check below has no until(), so with true this call must finish the send before it
		// returns.
		IAP.sendActions(true);
		assertEquals(5, BackendStub.find("User", "UserID", Renbedor.getRenbedorUserID()).getInt("UserMainCurrency"));
	}

	@Test
	public void twoIncrementsOfOneObjectMergeIntoOneSummedAction() throws Exception {
		assertTrue(start());
		String userId = Renbedor.getRenbedorUserID();
		for (int i = 0; i < 2; i++)
			db().UpdateObjectByID("User", userId, json("$inc", json("UserMainCurrency", 3)), false, RequestAction.RETURN_TO_ONTLINE, true);
		// 3 + 3 + 0.5 merge into one Action row whose $inc holds 6.5, exact in a double, hence the
		// delta 0.
		db().UpdateObjectByID("User", userId, json("$inc", json("UserMainCurrency", 0.5)), false, RequestAction.RETURN_TO_ONTLINE, true);
		Cursor action = db().rawQuery("Action", "1=1", null);
		assertEquals(1, action.getCount());
		action.moveToFirst();
		assertEquals(6.5, new JSONObject(action.getString(action.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY)))
				.getJSONObject("$inc").getDouble("UserMainCurrency"), 0);
		action.close();
	}

	@Test
	public void aZeroIdMakesANewRowAndTouchesNoRowOfIdZero() throws Exception {
		assertTrue(start());
		String zero = String.valueOf(0);
		// With id "0" this adds a new Belts row rather than touching a row of id 0.
		db().updateIAPActionifExist(CATEGORY, zero, json("VirtualGoodCategoryName", "Belts"));
		assertEquals(0, db().rawQuery(CATEGORY, "VirtualGoodCategoryID='0'", null).getCount());
		assertEquals(Arrays.asList("Belts"), names(db().rawQuery(CATEGORY, "VirtualGoodCategoryName='Belts'", null)));

		ContentValues good = new ContentValues();
		good.put("VirtualGoodID", zero);
		db().insert("VirtualGood", null, good);
		db().updateIAPInventoryifExist(json("InventoryVirtualGood", zero).put("InventoryQuantity", 3));
		assertEquals(1, db().rawQuery("VirtualGood", "VirtualGoodID='0' AND VirtualGoodUserInventory=0", null).getCount());
	}

	@Test
	public void aTamperedActionIsDroppedBeforeSending() throws Exception {
		assertTrue(start());
		addCapsOffline();
		ContentValues tampered = new ContentValues();
		tampered.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, "{\"VirtualGoodCategoryName\":\"Stolen\"}");
		// A null where clause rewrites the params of every Action row, here the single one from
		// addCapsOffline.
		db().update("Action", tampered, null, null);

		LiCore.getLiCore().onReturnToOnline();
		until(() -> db().rawQuery("Action", "1=1", null).getCount() == 0);
		// The queue drains yet no Stolen category reaches the stub, so the altered action was
		// dropped.
		assertNull(BackendStub.find(CATEGORY, "VirtualGoodCategoryName", "Stolen"));
	}

	@Test
	public void aFailedSendLeavesTheActionsQueued() throws Exception {
		assertTrue(start());
		addCapsOffline();
		BackendStub.stop();
		try {
			IAP.sendActions(true);
		} finally {
			// start() clears and reseeds the stub store as well as restarting the server.
			BackendStub.start();
		}
		assertEquals(1, queued());
		IAP.sendActions(true);
		assertEquals(0, queued());
	}
}
