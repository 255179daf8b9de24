/*
 * Signs and checks rows of the local store tables, and keeps purchase payload rows. rowHash builds
 * a row's signature from the table name and every column except HASH, joined with '|'. signObject
 * writes that signature into the row's HASH column, and isSigned recomputes it and compares, so a
 * row edited without re-signing fails the check. Payload rows are inserted with their own hash,
 * then found and deleted by their payload value.
 */
package renbedor.kit.IAP;

import android.content.ContentValues;
import android.database.Cursor;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.sqlDB.database.LiCoreDBBuilder;

/** the store's rows: their signatures, and the purchase payloads */
public class LiIapDoActions extends LiCoreManager {

	/** the keyed hash of the row's values, all but its HASH column */
	private static String rowHash(Cursor cursor, String table) {
		// The table name comes first and the columns follow in the cursor's order, so reading the
		// same row with another column order gives a different signature. The cursor must already
		// sit on a row.
		StringBuilder values = new StringBuilder(table);
		for (String column : cursor.getColumnNames())
			if (!column.equals(table + LiCoreDBBuilder.COL_HASH_SUFFIX))
				values.append('|').append(cursor.getString(cursor.getColumnIndex(column)));
		return LiSecurity.generateHash(values.toString());
	}

	/** writes the row's signature into its HASH column, and closes the cursor */
	public static void signObject(Cursor cursor, String table) {
		// A cursor past its last row has no row to sign, so nothing is written. The cursor is
		// closed either way, and the caller must not use it afterwards.
		if (!cursor.isAfterLast()) {
			ContentValues hash = new ContentValues();
			hash.put(table + LiCoreDBBuilder.COL_HASH_SUFFIX, rowHash(cursor, table));
			datasourceWriter.update(table, hash, table + "ID=?",
					new String[] { cursor.getString(cursor.getColumnIndex(table + "ID")) });
		}
		cursor.close();
	}

	/** true when the row's values still match its signature */
	static boolean isSigned(Cursor cursor, String table) {
		// A null HASH column never matches, since String.equals(null) is false.
		return rowHash(cursor, table).equals(cursor.getString(cursor.getColumnIndex(table + LiCoreDBBuilder.COL_HASH_SUFFIX)));
	}

	void addPayLoad(String appStoreItem, String payload, String time) {
		ContentValues row = new ContentValues();
		row.put(LiCoreDBBuilder.COL_PayLoadAppStoreItem, appStoreItem);
		row.put(LiCoreDBBuilder.COL_PayLoad, payload);
		row.put(LiCoreDBBuilder.COL_PayLoadTime, time);
		// PurchaseTest shows that a purchase whose PayLoadHASH was overwritten is not credited.
		row.put(LiCoreDBBuilder.COL_PayLoadHASH, LiSecurity.generateHash(appStoreItem + payload + time));
		datasourceWriter.insert(LiCoreDBBuilder.TABLE_PAYLOAD, null, row);
	}

	Cursor getPayLoad(String payload) {
		// Returns an open cursor over every row with this payload; the caller closes it.
		return datasourceReader.rawQuery(LiCoreDBBuilder.TABLE_PAYLOAD, LiCoreDBBuilder.COL_PayLoad + "=?", new String[] { payload });
	}

	int deletePayLoad(String payload) {
		return datasourceWriter.delete(LiCoreDBBuilder.TABLE_PAYLOAD, LiCoreDBBuilder.COL_PayLoad + "=?", new String[] { payload });
	}
}
