/*
 * Defines the local SQLite schema as string constants and CREATE statements, and copies cursor
 * rows into objects by matching column names to public field names. The fixed tables are written
 * out in full. Object tables come from objectTable, which prefixes every standard column with the
 * table name, and from geo, which expands a location into seven columns. LiSQLiteHelper runs
 * CREATE once; fill is the read side for rows of these tables.
 */
package renbedor.LiCore.sqlDB.database;

import android.database.Cursor;

import java.lang.reflect.Field;

/** the local database's tables, columns and JSON keys */
public class LiCoreDBBuilder {

	/**
	 * Prefix on every created table, so TABLE_ACTION becomes the table tbl_Action.
	 */
	public static final String TABLE = "tbl_";
	/**
	 * Suffixes of the standard object columns; objectTable joins them to the table name, so User
	 * plus IsActive gives UserIsActive.
	 */
	public static final String COL_ID = "_id", COL_POS = "POS", COL_IS_ACTIVE = "IsActive", _t = "_t", CT = "CT",
			COL_LAST_UPDATE = "UT", COL_LAST_UPDATE_Local = "LastUpdate", COL_Longitude = "Longitude",
			COL_Latitude = "Latitude", COL_HASH_SUFFIX = "HASH";

	// Action: queued adds, updates, deletes (kinds 1-3) and files (kind 4)
	public static final String TABLE_ACTION = "Action", COL_ACTION_ID = "DbActionID", COL_KIND = "DbActionKind",
			COL_REGULAR_ACTION = "RegularAction", COL_CLASS_NAME = "DbActionClassName",
			COL_LOCAL_ID = "DbActionLocalID", COL_PARAMS_ARRAY = "DbActionParamsArray",
			COL_LOCAL_DATE = "DbActionLocalDate", COL_IS_ONLINE = "DbActionIsOnline", COL_MD5 = "DbActionMD5",
			COL_HASH = "DbActionHASH", COL_REQUEST_ID = "DbActionRequestID";

	/**
	 * Columns of tbl_Gets; its time column is TABLE_GETS plus COL_LAST_UPDATE, that is GetsUT.
	 */
	public static final String TABLE_GETS = "Gets", COL_GETS_ID = "GetsID", COL_GETS_CLASS = "GetsClass",
			COL_GETS_PARAMS_ARRAY = "GetsParamsArray";

	/**
	 * Columns of tbl_ForeignKey, whose FKID key is written directly in its CREATE statement.
	 */
	public static final String TABLE_FOREIGN_KEY = "ForeignKey", COL_FK_CHLIDCLASS = "FKChildClass",
			COL_FK_PARENT_CLASS = "FKParentClass", COL_FK_PARENT_FIELD = "FKParentField";

	/**
	 * ProfileSetting is built as an object table, so it also gets ProfileSettingID,
	 * ProfileSettingIsActive, ProfileSettingLastUpdate and ProfileSettingPOS.
	 */
	public static final String TABLE_PROFILE_SETTING = "ProfileSetting", COL_PROFILE_TYPE = "ProfileSettingType",
			COL_PROFILE_COUNT = "ProfileSettingCount", COL_PROFILE_TOTAL = "ProfileSettingTotal",
			COL_PROFILE_AVG = "ProfileSettingAvg", COL_PROFILE_MAX = "ProfileSettingMax",
			COL_PROFILE_IS_COUNT = "ProfileSettingIsCount", COL_PROFILE_IS_TOTAL = "ProfileSettingIsTotal",
			COL_PROFILE_IS_AVG = "ProfileSettingIsAvg", COL_PROFILE_IS_MAX = "ProfileSettingIsMax",
			COL_PROFILE_PRIORITY = "ProfileSettingPriority";

	/**
	 * Columns of tbl_PayLoad; SQLite assigns PayLoadID on insert.
	 */
	public static final String TABLE_PAYLOAD = "PayLoad", COL_PayLoadID = "PayLoadID",
			COL_PayLoadAppStoreItem = "PayLoadAppStoreItem", COL_PayLoad = "PayLoad", COL_PayLoadTime = "PayLoadTime",
			COL_PayLoadHASH = "PayLoadHASH";

	/**
	 * These values equal the ProfileData field names, which that class also uses as its JSON keys.
	 */
	public static final String _ProfileDataSpendCount = "ProfileDataSpendCount",
			_ProfileDataSpendTotal = "ProfileDataSpendTotal", _ProfileDataSpendAvg = "ProfileDataSpendAvg",
			_ProfileDataSpendMax = "ProfileDataSpendMax", _ProfileDataUseCount = "ProfileDataUseCount",
			_ProfileDataUseTotal = "ProfileDataUseTotal", _ProfileDataUseAvg = "ProfileDataUseAvg",
			_ProfileDataUseMax = "ProfileDataUseMax";

	/** an object table: its id, state and position columns, then its fields */
	private static String objectTable(String t, String fields) {
		// Example: objectTable("Promotion", f) yields CREATE TABLE tbl_Promotion (PromotionID TEXT
		// UNIQUE, PromotionIsActive INTEGER DEFAULT 1, PromotionLastUpdate INTEGER, PromotionPOS
		// INTEGER DEFAULT 0, f); the UNIQUE id rejects a second row with the same id.
		return "CREATE TABLE " + TABLE + t + " (" + t + "ID TEXT UNIQUE, " + t + COL_IS_ACTIVE + " INTEGER DEFAULT 1, "
				+ t + COL_LAST_UPDATE_Local + " INTEGER, " + t + COL_POS + " INTEGER DEFAULT 0, " + fields + ")";
	}

	/** a geo field keeps its point, its degrees and their cosines and sines */
	private static String geo(String f) {
		// geo("UserLocation") gives UserLocation TEXT, then UserLocationLongitude,
		// UserLocationLongitudeCOS and UserLocationLongitudeSIN, then the same three for Latitude,
		// all REAL.
		String cols = f + " TEXT";
		for (String c : new String[] { COL_Longitude, COL_Latitude })
			cols += ", " + f + c + " REAL, " + f + c + "COS REAL, " + f + c + "SIN REAL";
		return cols;
	}

	/**
	 * The statements run in array order, with the fixed tables first. The Action table's UT and
	 * request id columns default to the text '0'.
	 */
	public static final String[] CREATE = {
			"CREATE TABLE " + TABLE + TABLE_ACTION + " (" + COL_ACTION_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_KIND + " INTEGER, " + COL_REGULAR_ACTION + " TEXT DEFAULT '0', " + COL_CLASS_NAME
					+ " TEXT, " + COL_LOCAL_ID + " TEXT, " + COL_PARAMS_ARRAY + " TEXT, " + COL_LOCAL_DATE
					+ " INTEGER, " + COL_IS_ONLINE + " TEXT, " + COL_MD5 + " TEXT, " + COL_HASH + " TEXT, "
					+ COL_LAST_UPDATE + " TEXT DEFAULT '0', " + COL_REQUEST_ID + " TEXT DEFAULT '0')",
			"CREATE TABLE " + TABLE + TABLE_GETS + " (" + COL_GETS_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_GETS_CLASS + " TEXT, " + COL_GETS_PARAMS_ARRAY + " TEXT, " + TABLE_GETS + COL_LAST_UPDATE
					+ " INTEGER)",
			"CREATE TABLE " + TABLE + TABLE_FOREIGN_KEY + " (FKID INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_FK_CHLIDCLASS + " TEXT, " + COL_FK_PARENT_CLASS + " TEXT, " + COL_FK_PARENT_FIELD + " TEXT)",
			"CREATE TABLE " + TABLE + TABLE_PAYLOAD + " (" + COL_PayLoadID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COL_PayLoadAppStoreItem + " TEXT, " + COL_PayLoad + " TEXT, " + COL_PayLoadTime + " TEXT, "
					+ COL_PayLoadHASH + " TEXT)",
			objectTable(TABLE_PROFILE_SETTING, COL_PROFILE_TYPE + " INTEGER, " + COL_PROFILE_COUNT + " REAL, "
					+ COL_PROFILE_TOTAL + " REAL, " + COL_PROFILE_AVG + " REAL, " + COL_PROFILE_MAX + " REAL, "
					+ COL_PROFILE_IS_COUNT + " INTEGER, " + COL_PROFILE_IS_TOTAL + " INTEGER, " + COL_PROFILE_IS_AVG
					+ " INTEGER, " + COL_PROFILE_IS_MAX + " INTEGER, " + COL_PROFILE_PRIORITY + " INTEGER"),
			objectTable("User", "UserName TEXT, UserIsRegistered INTEGER DEFAULT 0, "
					+ "UserIsRegisteredFacebook INTEGER DEFAULT 0, UserMainCurrency INTEGER DEFAULT 0, "
					+ "UserSencondaryCurrency INTEGER DEFAULT 0, " + geo("UserLocation")),
			objectTable("VirtualCurrency", "VirtualCurrencyName TEXT, VirtualCurrencyAppStoreItem TEXT, "
					+ "VirtualCurrencyKind INTEGER, VirtualCurrencyValue INTEGER, VirtualCurrencyPrice REAL, "
					+ "VirtualCurrencyIsDeal INTEGER DEFAULT 0, VirtualCurrencyImageA TEXT, VirtualCurrencyHASH TEXT"),
			objectTable("VirtualGood", "VirtualGoodSKU TEXT, VirtualGoodName TEXT, VirtualGoodCategory TEXT, "
					+ "VirtualGoodPriceMainCurrency INTEGER DEFAULT 0, VirtualGoodPriceSencondaryCurrency INTEGER DEFAULT 0, "
					+ "VirtualGoodIsDeal INTEGER DEFAULT 0, VirtualGoodUserInventory INTEGER DEFAULT 0, "
					+ "VirtualGoodImageA TEXT, VirtualGoodHASH TEXT"),
			objectTable("VirtualGoodCategory", "VirtualGoodCategoryName TEXT"),
			objectTable("Promotion", "PromotionName TEXT, PromotionImage TEXT, PromotionButton TEXT, "
					+ "PromotionAppEvent INTEGER, PromotionEndTime INTEGER, PromotionWaitingToBeViewed INTEGER DEFAULT 0") };

	/** sets each public field of obj from the cursor's column of the same name */
	public static <T> T fill(T obj, Cursor c) {
		// Only public fields are seen, and each is matched to the column with the same name.
		for (Field f : obj.getClass().getFields()) {
			int i = c.getColumnIndex(f.getName());
			// A field with no matching column, or with a NULL value, keeps what it had, so filling
			// an existing object updates only the columns present.
			if (i < 0 || c.isNull(i))
				continue;
			try {
				Class<?> type = f.getType();
				// int, double and boolean fields are read by type, and a boolean is true for any
				// non-zero integer, so VirtualCurrencyIsDeal 1 gives true. Any other field type
				// gets the column as a String, so it must accept one.
				if (type == int.class)
					f.setInt(obj, c.getInt(i));
				else if (type == double.class)
					f.setDouble(obj, c.getDouble(i));
				else if (type == boolean.class)
					f.setBoolean(obj, c.getInt(i) != 0);
				else
					f.set(obj, c.getString(i));
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Returns the object it was given, so a call such as fill(new VirtualGood(), c) can be
		// used in place.
		return obj;
	}
}
