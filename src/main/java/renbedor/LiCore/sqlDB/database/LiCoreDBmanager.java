/*
 * Stores server objects in a shared Android SQLite database and queues offline changes for later
 * sending. Each class has its own table, named LiCoreDBBuilder.TABLE plus the class name. Add,
 * update and delete calls first turn JSON into ContentValues through convertContentValueToJson and
 * write the object row. When offline support is on, they then record a row in the action table,
 * signed with an MD5 and a SHA-1 digest. getUnSentAction and getUnSentFileAction claim pending
 * actions by stamping a request ID on them, resetRequestID releases that claim, and
 * deleteActionAndUpdateItem removes a confirmed action and writes back the server ID and time.
 * Reads build SELECTs joined through the foreign-key metadata table. The static dbHelper and
 * database fields are shared by every instance, so openWritable or openReadable must run before
 * any query.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import renbedor.LiCore.ISO8601DateFormat;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiCryptography;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiGeoFilter;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiOrderBy;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.communication.LiUtility;
import renbedor.LiJson.LiJSONArray;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;
import renbedor.kit.IAP.LiIapDoActions;

import com.renbedor.VirtualGood.VirtualGoodData;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The helper and database handle are static. Constructing a second instance therefore replaces the
 * helper seen by every existing instance, and opening from any instance changes the handle they
 * all use.
 */
public final class LiCoreDBmanager extends LiCoreManager{

	/**
	 * Set by each constructor call. close() dereferences it without a null check, so an instance
	 * must have been constructed before close() is called.
	 */
	protected static LiSQLiteHelper dbHelper;
	/**
	 * Equals the -1 that Cursor.getColumnIndex returns when a column is absent from the result
	 * set.
	 */
	public static final  int COLUMN_NOT_EXIST = -1; 


	/**
	 * Kind codes stored in the action table's COL_KIND column. getUnSentAction claims kinds 1 to
	 * 3, which are data changes. getUnSentFileAction claims only ACTION_GET, the kind
	 * addFileToAction writes for file rows.
	 */
	public final static int ACTION_ADD = 1, ACTION_UPDATE = 2, ACTION_DELETE = 3, ACTION_GET = 4;
	private static final String TAG = LiCoreDBmanager.class.getSimpleName();
	/**
	 * JSON keys used to build the params array that addFileToAction stores for a file action.
	 */
	public static final String FieldName = "fieldName", FIlePath = "filePath";


	/* Table column types*/
	public static String TEXT = "text", INTEGER = "integer", 
			REAL = "real", DATE = "datetime", 
			BOOL = "bool" , FOREIGN_KEY = "foreignKey" , 
			PRIMARY_KEY = "primary", PRIMARY_KEY_AUTO_INCREMENT = "primary_AutoIncrement",
			LOCATION = "location";



	/**
	 * Holds the handle from the last openWritable or openReadable call. Every query below goes
	 * through it, so it is null until one of those has run.
	 */
	protected static SQLiteDatabase database;

	/**
	 * Reports whether this thread or another thread holds a lock on the database. It requires an
	 * opened database, because it calls methods on the shared handle directly.
	 */
	public boolean isLocked(){
		return database.isDbLockedByCurrentThread()|| database.isDbLockedByOtherThreads();
	}


	/**
	 * Only creates the helper. No database is opened until openWritable or openReadable is called.
	 */
	public LiCoreDBmanager(Context context) {
		dbHelper = new LiSQLiteHelper(context);
	}

	/**
	 * Overwrites the shared handle, so the change affects all instances at once.
	 */
	public void openWritable() throws SQLException {
		database = dbHelper.getWritableDatabase();

	}

	/**
	 * Overwrites the same shared handle as openWritable; the last call made wins.
	 */
	public void openReadable() throws SQLException {
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * Asks SQLite to free its cache memory before closing. The handle is closed only when one was
	 * opened; the helper is always closed.
	 */
	public static void close() {
		SQLiteDatabase.releaseMemory();
		if(database!=null)
			database.close();
		dbHelper.close();
	}
	public boolean isOpen(){
		return database.isOpen();
	}
	/**
	 * Soft delete: the row is kept, its IsActive column is set to false, and its local update time
	 * is set from the given server time. No action row is recorded, so this change is never queued
	 * for sending. When no row has the given <table>ID, nothing changes.
	 */
	public void deleteIfExist(String tableName , String id , ISO8601DateFormat ServerTime ) {
		String[] strArg = new String[] { id };
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE "
						+ tableName + "ID =? ",
						strArg);
		// Updates only when the lookup found a row, so a missing ID never creates a placeholder
		// row.
		if (cursor.getCount() != 0) {
			ContentValues UpdatableTableFields = new ContentValues();
			UpdatableTableFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE , false );
			UpdatableTableFields.put(tableName + LiCoreDBBuilder.COL_LAST_UPDATE_Local , ServerTime.getTimeStamp());

			database.update(LiCoreDBBuilder.TABLE + tableName, UpdatableTableFields,
					tableName + "ID =? ", strArg);

		} 
		cursor.close();

	}


	/**
	 * An upsert keyed by <table>ID. It updates the row when it exists and inserts it otherwise.
	 * The return value mixes two meanings: the number of rows updated on the update path, or the
	 * new row ID (-1 on failure) on the insert path. UpdateObjectByID passes this value through to
	 * its caller.
	 */
	private long updateOnlyIfExist(String tableName , String id , ContentValues ObjectFields ) throws LiErrorHandler {
		long action = -1L;
		String[] strArg = new String[] { id };
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE "
						+ tableName + "ID =? ",
						strArg);
		// Set before the branch so that both paths reactivate a row that was earlier soft-deleted.
		ObjectFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE ,true);
		if (cursor.getCount() != 0) {
			action = database.update(LiCoreDBBuilder.TABLE + tableName, ObjectFields,
					tableName + "ID =? ", strArg);

		}else{
			action = database.insert(LiCoreDBBuilder.TABLE + tableName, null,
					ObjectFields);
		}
		cursor.close();
		return action; 

	}
	public long updateIfExist(String tableName , String id , LiJSONObject ObjectFields, Cursor fieldNamesCursor ) throws LiErrorHandler {
		ContentValues contentValues = convertContentValueToJson(ObjectFields, tableName , id,fieldNamesCursor);
		return updateIfExist(tableName, id , contentValues);
	}

	/**
	 * Forces the ID column to id and marks the row active, then uses replace. replace removes any
	 * row that conflicts with the values and inserts a new one. An insert is tried only when
	 * replace reports -1. The return value is the row ID, or -1 if both attempts fail.
	 */
	private long updateIfExist(String tableName , String id , ContentValues ObjectFields ) throws LiErrorHandler {
		long action = -1L;
		String[] strArg = new String[] { id };

		ObjectFields.put(tableName + "ID" ,id);
		ObjectFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE ,true);

		action = database.replace(LiCoreDBBuilder.TABLE + tableName, null,
				ObjectFields);
		if(action == -1L){
			action = database.insert(LiCoreDBBuilder.TABLE + tableName, null,
					ObjectFields);
		}
		SQLiteDatabase.releaseMemory();
		return action; 

	}
	/**
	 * Performs the same replace-then-insert upsert as updateIfExist, then returns a cursor on the
	 * row with that ID. The cursor is already moved to its first row. If nothing matched, the
	 * cursor is empty and moveToFirst has no effect. The caller must close it.
	 */
	public Cursor updateIfExistAndReturnCursor(String tableName , String id , LiJSONObject jObject ) throws LiErrorHandler {
		ContentValues ObjectFields = convertContentValueToJson(jObject, tableName , id);
		long action = -1L;
		String[] strArg = new String[] { id };

		ObjectFields.put(tableName + "ID" ,id);
		ObjectFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE ,true);

		action = database.replace(LiCoreDBBuilder.TABLE + tableName, null,
				ObjectFields);
		if(action == -1L){
			action = database.insert(LiCoreDBBuilder.TABLE + tableName, null,
					ObjectFields);
		}
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + tableName + " WHERE "
						+ tableName + "ID =? ",
						strArg);
		cursor.moveToFirst();
		return cursor; 
	}

	/**
	 * Writes the update to the local row first. It then adds the item ID to the JSON, which
	 * becomes the queued action's params. Keys removed by convertContentValueToJson, such as POS
	 * and IsActive, are already gone from jUpdateValues at this point, so they never reach the
	 * action.
	 */
	public long UpdateObjectByID( String tableName , String id , LiJSONObject jUpdateValues , boolean isOnline  , LiRequestConst.RequestAction LiInternalRequest , boolean enableOffline) throws LiErrorHandler, LiJSONException {
		System.out.println(LiCoreDBBuilder.TABLE + tableName + " item updated with id: " + id);

		ContentValues pUpdateValues = convertContentValueToJson(jUpdateValues, tableName , id);
		long action = updateOnlyIfExist( tableName,id, pUpdateValues);


		// Enum compareTo returns 0 only for the same constant. For virtual-good data requests,
		// COL_ID is therefore the current user's ID rather than the item ID, and the
		// regular-action flag is added.
		if(LiInternalRequest.compareTo(LiRequestConst.RequestAction.UPDATE_VIRTUAL_GOOD_DATA) != 0){
			jUpdateValues.put(LiCoreDBBuilder.COL_ID,id);
		}else{
			jUpdateValues.put(LiCoreDBBuilder.COL_ID,currentUser.UserID);
			jUpdateValues.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);

		}
		if(tableName.compareTo("User") == 0 ){
			jUpdateValues.put(LiCoreDBBuilder.COL_REGULAR_ACTION, 1);
		}

		// When offline support is off, only the local row changes and nothing is queued for the
		// server.
		if(enableOffline)
			updateActionTable(tableName, ACTION_UPDATE, isOnline, jUpdateValues, id);
		SQLiteDatabase.releaseMemory();
		return action;
	}

	/**
	 * Returns an unpositioned cursor over the matching action row. The caller must close it.
	 */
	public Cursor getActionById(long actionID) {

		String[] strArg = new String[] { String.valueOf(actionID) };
		Cursor cursor = database.rawQuery(
				"SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " WHERE "
						+ LiCoreDBBuilder.COL_ACTION_ID + "=? ",
						strArg);

		return cursor;
	}



	/*
	 * Adding object
	 */
	public NameValuePair addObject(String tableName , LiJSONObject jPropertys,  boolean isOnline , boolean enableOffline) throws LiErrorHandler, LiJSONException {

		// Passing an empty ID makes the protected overload generate a temporary ID.
		return addObject( tableName , jPropertys, isOnline ,"", enableOffline);
	}
	/**
	 * Returns a pair whose name is the item ID and whose value is the inserted row ID as text
	 * ("-1" when the insert failed). The JSON is converted before the ID is generated, so any $inc
	 * lookup inside the conversion uses the ID that was passed in.
	 */
	protected NameValuePair addObject(String tableName , LiJSONObject jPropertys, boolean isOnline , String newId , boolean enableOffline) throws LiErrorHandler, LiJSONException {

		ContentValues ObjectValues = convertContentValueToJson(jPropertys, tableName, newId);

		if(newId == ""){
			// The ID is "temp_" followed by the millisecond clock and a random long, which may be
			// negative. updateActionTable relies on the temp_ prefix to recognise items the server
			// has not yet seen.
			newId = "temp_"+new Date().getTime()+ new Random().nextLong();
		}

		ObjectValues.put(tableName + "ID" ,newId);
		long insertId = database.insert(LiCoreDBBuilder.TABLE + tableName, null, ObjectValues);
		// Records an action only for a row that was actually stored, so a failed insert leaves no
		// orphan action.
		if(insertId != -1 && enableOffline)   // -1 mean insertion failed
			updateActionTable( tableName, ACTION_ADD, isOnline, jPropertys, newId);
		SQLiteDatabase.releaseMemory();
		NameValuePair ret = new BasicNameValuePair( newId , String.valueOf(insertId));
		return ret;
	}
	/*
	 * Deleting Object
	 */
	public int deleteObjectByID( String tableName , String id, boolean isOnline, boolean enableOffline) throws LiErrorHandler, LiJSONException {

		System.out.println("Comment deleted with id: " + id);
		// Soft delete: the row stays in place with IsActive set to false. The delete action is
		// queued even when no row matched, and its params carry only COL_ID.
		String[] strArgs = new String[] { id };
		LiJSONObject jValues = new LiJSONObject();

		ContentValues UpdatableTableFields = new ContentValues();			
		UpdatableTableFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE , false );

		// Returns the number of rows marked inactive: 0 when the ID is unknown.
		int count = database.update(LiCoreDBBuilder.TABLE + tableName , UpdatableTableFields, tableName + "ID"+" = ?", strArgs);
		jValues.put(LiCoreDBBuilder.COL_ID, id);
		if(enableOffline)
			updateActionTable(tableName, ACTION_DELETE, isOnline, jValues, id);
		return count;
	}

	/**
	 * Lists the foreign-key metadata rows for one child class. getArrayByClassAndParamsArray turns
	 * each row into a join. The caller must close the cursor.
	 */
	public Cursor getForeignKeyByChild(String ChildClass ){

		String sql = "select * from "+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_FOREIGN_KEY +" where "+LiCoreDBBuilder.COL_FK_CHLIDCLASS +"=?";
		String[] strArg = new String[] { ChildClass };
		Cursor cursor = database.rawQuery(sql, strArg);

		return cursor;
	}
	/**
	 * Exact match on both the parameter string and the class, so the same query text for a
	 * different class is a different Gets entry.
	 */
	public Cursor getTableGetsByParametersArray(String ParametersArray , String ClassName ){
		String sql = "select * from "+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS +" where "+LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY +" =? and "
				+LiCoreDBBuilder.COL_GETS_CLASS +" =?" ;
		String[] strArg = new String[] { ParametersArray  ,  ClassName};
		Cursor cursor = database.rawQuery(sql, strArg);


		return cursor;
	}

	public Cursor getTableGetsByClassName(String className){

		String sql = "select * from "+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS +" where "+LiCoreDBBuilder.COL_GETS_CLASS +" =?" ;
		String[] strArg = new String[] { className};
		Cursor cursor = database.rawQuery(sql, strArg);
		return cursor;
	}

	/*
	 * This function is Updating the Gets table
	 * Updating the last update according to the last database update
	 */
	public void UpdateGetsTable(String className , String ParametersArray , ISO8601DateFormat LastUpdate ){
		// Upserts one Gets entry, keyed by the class and parameter string, recording the last
		// update time for that fetch. The time column's name is TABLE_GETS followed by
		// COL_LAST_UPDATE.
		ContentValues fieldsContentValue = new ContentValues();
		fieldsContentValue.put(LiCoreDBBuilder.COL_GETS_CLASS, className);	
		fieldsContentValue.put(LiCoreDBBuilder.TABLE_GETS+ LiCoreDBBuilder.COL_LAST_UPDATE, LastUpdate.getTimeStamp());
		fieldsContentValue.put(LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY, ParametersArray);

		String[] whereValues = new String[]{ className, ParametersArray  };	
		Cursor cursor = database.rawQuery("Select "+LiCoreDBBuilder.COL_GETS_ID+ " From "
				+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS+" where "+
				LiCoreDBBuilder.COL_GETS_CLASS+"=?  and " +LiCoreDBBuilder.COL_GETS_PARAMS_ARRAY+"=? ", whereValues);

		if(cursor.getCount()==0){
			database.insert(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS, null, fieldsContentValue);
		}
		else{
			cursor.moveToFirst();
			// The SELECT names only COL_GETS_ID, so column 0 holds that ID. Being an int, it is
			// concatenated straight into the WHERE clause.
			int id = cursor.getInt(0);
			database.update(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS, fieldsContentValue, LiCoreDBBuilder.COL_GETS_ID+" = "+id, null);
		}
		cursor.close();
	}


	/**
	 * delete all rows from the local database that contain the specified className at the Gets table
	 * @param className
	 */
	public void deleteGetsTable(String className){
		// Removes the entries for every parameter combination of the class, not just one of them.
		database.delete(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_GETS, LiCoreDBBuilder.COL_GETS_CLASS+"=?",  new String[]{className});
	}



	/**
	 * With needToReturnValue false, the returned JSON object is always empty.
	 */
	synchronized public LiJSONObject deleteActionAndUpdateItem(long actionID , long serverTime , String itemSomID ){

		return deleteActionAndUpdateItem(actionID, serverTime, itemSomID, false);
	}


	/**
	 * Delete the action with specified ActionID and updates the item with the requested id
	 * @param actionID
	 * @param serverTime
	 * @param itemSomID
	 * @param needToReturnValue
	 */
	synchronized public LiJSONObject deleteActionAndUpdateItem(long actionID , long serverTime , String itemSomID , boolean needToReturnValue){
		// Confirms one action. It reads the action row, deletes it, and updates the item's local
		// update time to serverTime. When a server ID is given, it also overwrites the item's
		// <Class>ID. For example, an action whose LOCAL_ID is temp_… and a server ID of abc leave
		// the item row keyed abc. When requested, the returned JSON copies the action's class,
		// local ID, params and kind.
		LiJSONObject jObj = new LiJSONObject();
		String[] strArgs = new String[] { String.valueOf(actionID) };
		String sqlget = "SELECT * FROM " +LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION + " WHERE " +
				LiCoreDBBuilder.COL_ACTION_ID+"=?";
		Cursor cursor = database.rawQuery(sqlget, strArgs);				
		cursor.moveToFirst();	
		// If the action was already removed, nothing changes and the returned JSON stays empty.
		if (!cursor.isAfterLast()) {
			int columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
			String className = cursor.getString(columnID);
			columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID);
			String itemID = cursor.getString(columnID);

			ContentValues fieldsContentValue = new ContentValues();

			fieldsContentValue.put(className + LiCoreDBBuilder.COL_LAST_UPDATE_Local , serverTime);

			if(needToReturnValue){

				columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
				String paramsArrary = cursor.getString(columnID);

				columnID = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
				String actionKind = cursor.getString(columnID);
				try {
					jObj.put(LiCoreDBBuilder.COL_CLASS_NAME,className);
					jObj.put(LiCoreDBBuilder.COL_LOCAL_ID,itemID);
					jObj.put(LiCoreDBBuilder.COL_PARAMS_ARRAY,paramsArrary);
					jObj.put(LiCoreDBBuilder.COL_KIND,actionKind);

				} catch (LiJSONException e) {
					LiLogger.LogDebug(TAG ,"Problem Building Json Object");
				}
			}

			if(itemSomID !=null && itemSomID != ""){ 
				fieldsContentValue.put(className + "ID", itemSomID);
			}
			// The class name and item ID were read from the cursor beforehand, so deleting the
			// action row first does not affect the update that follows.
			database.delete( LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION , LiCoreDBBuilder.COL_ACTION_ID+"=?",  strArgs);
			database.update(LiCoreDBBuilder.TABLE + className , fieldsContentValue, className + "ID=?", new String[]{itemID} );

		}

		cursor.close();
		return jObj;
	}

	/**
	 * Queues one pending change and merges it with any change already pending for the same item.
	 * The result is at most one action row per class and item for updates. The method returns the
	 * new action row ID, -1 if the insert fails, or 0 for a dropped delete.
	 */
	public long updateActionTable( String tableName,int action, boolean isOnline , LiJSONObject jValues  ,String itemID) throws LiErrorHandler, LiJSONException{

		String[] strArgs = new String[] { tableName , itemID };
		// A delete removes every pending action for the item. If the item still has a temp_ ID,
		// the server never received it, so no delete action is queued.
		if(action == ACTION_DELETE){
			database.delete(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION , LiCoreDBBuilder.COL_CLASS_NAME+"=? AND "+LiCoreDBBuilder.COL_LOCAL_ID+"=?",  strArgs);
			if(itemID.startsWith("temp_")){
				return 0;
			}
		}
		else if(action == ACTION_UPDATE){
			// An update to an item that has not been sent yet becomes an add. COL_ID is removed
			// because the server has not assigned an ID.
			if(itemID.startsWith("temp_")){
				jValues.remove(LiCoreDBBuilder.COL_ID);
				action = ACTION_ADD;
			}

			Cursor cursor = database.rawQuery("SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " WHERE "
					+ LiCoreDBBuilder.COL_CLASS_NAME + "=? AND " +LiCoreDBBuilder.COL_LOCAL_ID+"=?",
					strArgs);

			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
				int id = cursor.getInt(index);
				
				// Fields from the old pending action are merged in only when its stored digests
				// still verify. The old row is deleted whether or not it verifies.
				if(validateCursor(cursor)){
					index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
					String paramsArray = cursor.getString(index);
					LiJSONObject jObj = new LiJSONObject(paramsArray);  
					String[] array = LiJSONObject.getNames(jObj);
					String fieldName;
					int len = array.length;
					// Old fields are copied only when the new values lack them, so newer values
					// win. If the new values have no $inc, the old $inc is carried over whole by
					// this loop.
					for (int i=0; i < len ; i++){
						fieldName = array[i];

						if(!jValues.has(fieldName)){
							jValues.put(fieldName, jObj.get(fieldName));
						}
					}

					// When both actions hold $inc, matching fields are summed so the server
					// receives one combined increment. For example, old {coins:3} and new
					// {coins:2} give {coins:5}. An Integer mixed with a Double falls through to
					// the Number branch and is summed as a double.
					if( jValues.has("$inc") && jObj.has("$inc") ){
						LiJSONObject newIncValues = jValues.getJSONObject("$inc");
						LiJSONObject OldIncrement = jObj.getJSONObject("$inc");

						if(OldIncrement.length() > 0){
							array = LiJSONObject.getNames(OldIncrement);
							len = array.length;
							for (int i=0; i < len ; i++){
								fieldName = array[i];
								if(!newIncValues.has(fieldName)){
									newIncValues.put(fieldName, OldIncrement.get(fieldName)); 
								}
								else {
									Object oldValue = OldIncrement.get(fieldName);
									Object newValue = newIncValues.remove(fieldName);
									if(oldValue instanceof Float && newValue instanceof Float){
										float result = (((Float)oldValue).floatValue() + ((Float)newValue).floatValue());
										newIncValues.put(fieldName, result);
									}else if(oldValue instanceof Double && newValue instanceof Double){
										double result = (((Double)oldValue).doubleValue() + ((Double)newValue).doubleValue());
										newIncValues.put(fieldName, result);
									}else if(oldValue instanceof Integer && newValue instanceof Integer){
										newIncValues.put(fieldName, ((Integer)oldValue).intValue() + ((Integer)newValue).intValue());
									}else if(oldValue instanceof Number && newValue instanceof Number){
										newIncValues.put(fieldName, ((Number)oldValue).doubleValue() + ((Number)newValue).doubleValue());
									}


								}
							}
						}
						// Replaces $inc with the merged object. Fields that exist only in the new
						// increment were left untouched in that object.
						jValues.remove("$inc");
						jValues.put("$inc", newIncValues);
					}
				}else{
					LiLogger.LogDebug(TAG ,"***********************  Action failed verification");
				}
				
				// The old pending row is deleted here, and the merged values are inserted as a new
				// row below.
				database.delete( LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION , LiCoreDBBuilder.COL_ACTION_ID+"=?",  new String[]{String.valueOf(id)});
			}
			cursor.close();
			cursor = null;
		}

		
		//CALCULATE HASH
		String strJson =jValues.toString();
		// The time is taken once, so the hashed timestamp and the stored COL_LOCAL_DATE are
		// identical. Verification depends on this.
		Long date = new Date().getTime();
		String MD5="";
		String hash="";
		try {
			MD5 = LiCryptography.MD5(tableName+action+strJson+itemID+date);
			hash = LiCryptography.HashSHA1(MD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		ContentValues ActionValues = new ContentValues();
		ActionValues.put(LiCoreDBBuilder.COL_CLASS_NAME, tableName);
		// Stores the possibly rewritten kind, which is the same value that went into the hash.
		ActionValues.put(LiCoreDBBuilder.COL_KIND, action);
		ActionValues.put(LiCoreDBBuilder.COL_PARAMS_ARRAY,strJson);
		ActionValues.put(LiCoreDBBuilder.COL_LOCAL_ID, itemID);
		ActionValues.put(LiCoreDBBuilder.COL_LOCAL_DATE, date);
		// Stored as the text "1" or "0".
		ActionValues.put(LiCoreDBBuilder.COL_IS_ONLINE, isOnline ? "1" : "0");
		ActionValues.put(LiCoreDBBuilder.COL_MD5,MD5);
		ActionValues.put(LiCoreDBBuilder.COL_HASH,hash);
		
		
		return database.insert(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION, null, ActionValues);

	}
	
	/**
	 * Expects a cursor positioned on an action row. It recomputes the MD5 and SHA-1 from the row's
	 * columns, using the same concatenation as updateActionTable, and returns true only when both
	 * match the stored digests. Any change to the class, kind, params, local ID or date columns
	 * after insertion makes it return false.
	 */
	public boolean validateCursor (Cursor cursor){
		int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_ACTION_ID);
		int id = cursor.getInt(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_PARAMS_ARRAY);
		String strJson = cursor.getString(index);
		
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_CLASS_NAME);
		String className = cursor.getString(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_DATE);
		// Read as a long so that its text form has the same digits as the Date.getTime value that
		// was hashed on insert. Reading the kind as an int matches in the same way.
		Long date = cursor.getLong(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_LOCAL_ID);
		String localID = cursor.getString(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_KIND);
		int action = cursor.getInt(index);
		
		index = cursor.getColumnIndex(LiCoreDBBuilder.COL_MD5);
		String oldMD5 =  cursor.getString(index);
		
		index= cursor.getColumnIndex(LiCoreDBBuilder.COL_HASH);
		String oldHash =  cursor.getString(index);

		
		//CALCULATE HASH
				String MD5="";
				String hash="";
				try {
					MD5 = LiCryptography.MD5(className+action+strJson+localID+date);
					hash = LiCryptography.HashSHA1(MD5);
					if(MD5.compareTo(oldMD5)==0 && hash.compareTo(oldHash)==0){
						LiLogger.LogDebug(TAG ,"Action Succeded Verification");
						return true;
					}
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (LiErrorHandler e) {
					e.printStackTrace();
				}
				
				LiLogger.LogWarning(TAG ,"Action Failed Verification and will be deleted");
				return false;
		
	}

	// --------------------------------------------------- Action Handling -----------------------------------------------//


	/**
	 * Returning a cursor with an un-sent action command
	 * @param requestID 
	 * @param isCurrentUserOnly if true it will return only actions of the userClassName table
	 * @param userClassName
	 */
	synchronized public Cursor getUnSentAction(String requestID ,boolean isCurrentUserOnly, String userClassName){

		// Claims work in two steps. The UPDATE stamps requestID on unclaimed rows of kinds 1 to 3,
		// where COL_LAST_UPDATE is "0" and the request ID is "0" or empty. The SELECT then returns
		// every row already carrying this request ID. Because the method is synchronized on this
		// instance, two of its calls cannot claim the same rows. The caller must close the cursor.
		String[] whereArgs = new String[] { "0", "0" , ""};
		String whereUser ="";
		if(isCurrentUserOnly){
			// The class name is escaped with sqlEscapeString and inlined into the SQL.
			// String.valueOf turns a null name into the text "null".
			whereUser = " And "+LiCoreDBBuilder.COL_CLASS_NAME+"="+DatabaseUtils.sqlEscapeString(String.valueOf(userClassName));
		}


		ContentValues locktable = new ContentValues();
		locktable.put(LiCoreDBBuilder.COL_REQUEST_ID, requestID);
		database.update(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION, locktable, LiCoreDBBuilder.COL_LAST_UPDATE+
				"= ?  AND ("+LiCoreDBBuilder.COL_REQUEST_ID+"= ? OR " +LiCoreDBBuilder.COL_REQUEST_ID+ "= ? ) AND"+" ("+
				LiCoreDBBuilder.COL_KIND+" IN (1,2,3) ) " +whereUser, whereArgs);

		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " where "
				+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND "+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? "+whereUser;

		whereArgs = new String[] { "0", requestID };
		Cursor cursor = database.rawQuery(sql, whereArgs);
		return cursor;
	}


	/**
	 * Queues a file transfer as an ACTION_GET row whose params are {fieldName, filePath}. No
	 * digest is stored for it. Returns the action row ID, or -1 when the JSON cannot be built or
	 * the insert fails.
	 */
	synchronized public long addFileToAction(String ClassName , String ItemLocaId , String FileFieldName , String filepath){	
		ContentValues ActionValues = new ContentValues();
		LiJSONObject json = new LiJSONObject();
		try {
			json.put(FieldName, FileFieldName);
			json.put(FIlePath, filepath);
		} catch (LiJSONException e) {
			LiLogger.Log(TAG + " addFileToAction", "Failed creating params array");
			return -1;
		}
		ActionValues.put(LiCoreDBBuilder.COL_CLASS_NAME, ClassName);
		ActionValues.put(LiCoreDBBuilder.COL_KIND, ACTION_GET);
		ActionValues.put(LiCoreDBBuilder.COL_LOCAL_ID, ItemLocaId);
		ActionValues.put(LiCoreDBBuilder.COL_PARAMS_ARRAY, json.toString());
		long id = database.insert(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION, null, ActionValues);
		return id;

	}	
	/**
	 * Uses the same claim-then-select steps as getUnSentAction, but the UPDATE claims only
	 * ACTION_GET rows.
	 */
	public synchronized Cursor getUnSentFileAction(String requestID) {

		String[] whereArgs = new String[] { "0", "0" , "" , String.valueOf(ACTION_GET)};
		ContentValues locktable = new ContentValues();
		locktable.put(LiCoreDBBuilder.COL_REQUEST_ID, requestID);
		database.update(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION, locktable, LiCoreDBBuilder.COL_LAST_UPDATE+
				"= ?  AND ("+LiCoreDBBuilder.COL_REQUEST_ID+"= ? OR " +LiCoreDBBuilder.COL_REQUEST_ID+ "= ? ) AND"+" ("+
				LiCoreDBBuilder.COL_KIND+"=?)", whereArgs); 
		String sql = "SELECT * FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + " where "
				+ LiCoreDBBuilder.COL_LAST_UPDATE + "= ?  AND "+ LiCoreDBBuilder.COL_REQUEST_ID + "= ? ";
		whereArgs = new String[] { "0", requestID };
		Cursor cursor = database.rawQuery(sql, whereArgs);
		return cursor;
	}

	/**
	 * Counts pending actions that have not been claimed yet. The user variant filters only by
	 * class name. The other variant excludes rows whose regular-action column is '1'. A COUNT
	 * query always returns one row, so moveToFirst succeeds and column 0 holds the count.
	 */
	public int countunSentAction(boolean isCurrentUserOnly, String userClassName){
		String sqlUserStatment = ("SELECT COUNT("+LiCoreDBBuilder.COL_ACTION_ID+") AS count FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + 
				" WHERE "+LiCoreDBBuilder.COL_CLASS_NAME+"="+DatabaseUtils.sqlEscapeString(String.valueOf(userClassName))+" and UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '') ");
		String sqlStatment = ("SELECT COUNT("+LiCoreDBBuilder.COL_ACTION_ID+") AS count FROM " + LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION + 
				" WHERE NOT( "+LiCoreDBBuilder.COL_REGULAR_ACTION +"='1')"+" and UT= '0'  AND (DbActionRequestID= '0' OR DbActionRequestID= '')"); 

		Cursor cursor ;
		if(isCurrentUserOnly){
			cursor = database.rawQuery(sqlUserStatment, null);
		}else{
			cursor = database.rawQuery(sqlStatment, null);
		}
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		return size;
	}


	/**
	 * Releases a claim by setting the request ID back to "0", so the next getUnSentAction call can
	 * claim those rows again. The table name is appended to the TABLE prefix. Returns the number
	 * of rows released.
	 */
	public synchronized int resetRequestID(String oldRequestID , String tableName) {	
		String[] whereArgs = new String[] { oldRequestID };
		ContentValues unlockTable = new ContentValues();
		unlockTable.put(LiCoreDBBuilder.COL_REQUEST_ID, "0");
		int resp = database.update(LiCoreDBBuilder.TABLE+tableName, unlockTable, LiCoreDBBuilder.COL_REQUEST_ID+"= ? ", whereArgs);
		return resp;
	}

	/**
	 * delete all rows that don't exist in a specified id list
	 * @param tableName
	 * @param Statement
	 * @param ids
	 * @return
	 */
	public int deleteIfNotInIdList(String tableName, String Statement, String []ids) {
		ContentValues UpdatableTableFields = new ContentValues();			
		UpdatableTableFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE , false );
		int count=database.update(LiCoreDBBuilder.TABLE + tableName, UpdatableTableFields, Statement, ids);

		return count;
	}

	/**
	 * @param FK_CHLIDCOLUMN
	 * @param FK_CLASS_NAME 
	 * @return the parent class of the fk 
	 */
	public String getForiegnKeyClassByFieldName( String FK_CHLIDCOLUMN , String FK_CLASS_NAME ){
		// Returns the parent class for the given field and child class, or "" when no foreign key
		// matches.
		Cursor cursor = database.rawQuery("Select "+LiCoreDBBuilder.COL_FK_PARENT_CLASS + " From "
				+LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_FOREIGN_KEY+" where "+
				LiCoreDBBuilder.COL_FK_PARENT_FIELD+"=? and "+LiCoreDBBuilder.COL_FK_CHLIDCLASS+"=?", new String[]{FK_CHLIDCOLUMN, FK_CLASS_NAME});
		cursor.moveToFirst();
		String className ="";
		if (!cursor.isAfterLast()) 
			className = cursor.getString(0);

		cursor.close();
		cursor = null;
		return className;
	}



	/**
	 * Unpaged overload: page and rec are ignored because pages is false.
	 */
	public Cursor getArrayByClassAndParamsArray(String className, String ParameterArray, LiOrderBy order, LiGeoFilter locationFilter ) {
		return getArrayByClassAndParamsArray(className, ParameterArray, order, locationFilter, false, 0, 0 );
	}


	/**
	 * Builds one SELECT over the class table. It returns all of its columns plus aliased columns
	 * of every foreign-key parent, keeps only active rows, and adds the raw ParameterArray
	 * condition, an optional geo filter, the ordering and an optional LIMIT. The caller must close
	 * the cursor.
	 */
	public Cursor getArrayByClassAndParamsArray(String className, String ParameterArray, LiOrderBy order, LiGeoFilter locationFilter , boolean pages, int page, int rec) {

		String FK_CHILDCOLUMN= "", Fk_PARENT_CLASS = "", Header="", InnerJoinStatment = "", CoumnsName= "" ; 
		String groupby = "";
		String locationFilterString = "";

		Cursor cursor = getForeignKeyByChild(className);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			int index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_CLASS);
			Fk_PARENT_CLASS = cursor.getString(index);

			index = cursor.getColumnIndex(LiCoreDBBuilder.COL_FK_PARENT_FIELD);
			FK_CHILDCOLUMN = cursor.getString(index);
			if(Fk_PARENT_CLASS != "" && Fk_PARENT_CLASS != "0"
					&& FK_CHILDCOLUMN != "" && FK_CHILDCOLUMN != "0")
			{
				// Each foreign key gets its own alias, which is the parent table name followed by
				// the field name. For parent User and field OwnerID this produces "INNER JOIN
				// <TABLE>User AS <TABLE>UserOwnerID ON OwnerID = <TABLE>UserOwnerID.UserID". An
				// inner join drops child rows that have no matching parent.
				InnerJoinStatment += " INNER JOIN " + LiCoreDBBuilder.TABLE + Fk_PARENT_CLASS +
						" AS " + LiCoreDBBuilder.TABLE +Fk_PARENT_CLASS+ FK_CHILDCOLUMN+ " ON " +
						FK_CHILDCOLUMN + " = " + LiCoreDBBuilder.TABLE+Fk_PARENT_CLASS+ FK_CHILDCOLUMN+"."
						+Fk_PARENT_CLASS+"ID ";
				CoumnsName += getForeginKeyFieldNames(Fk_PARENT_CLASS, FK_CHILDCOLUMN);

			}

			cursor.moveToNext();

		}
		cursor.close();
		cursor = null;
		String orderby = "";

		if( order !=null ){
			if( order.list!=null){
				if(order.list.size()>0){
					// Each pair adds "name value, " and the trailing ", " is cut off. For example,
					// [(Name, ASC), (Age, DESC)] becomes " Order By Name ASC, Age DESC". Without a
					// usable order list, rows are sorted by <class>POS ascending.
					orderby = " Order By ";
					for (NameValuePair nvps : order.list) {
						orderby += nvps.getName() + " "+nvps.getValue()+", ";
					}
					orderby = orderby.substring(0, orderby.length()-2);
				}
				else{
					orderby = " Order By "+ className+"POS ASC ";
				}
			}
			else{
				orderby = " Order By "+ className+"POS ASC ";
			}
		}
		else{
			orderby = " Order By "+ className+"POS ASC ";
		}

		String sqlStatement = "";
		String whereQuery = "";
		// The condition is placed verbatim inside "AND ( ... )". It must therefore be valid SQL
		// with any literals already escaped, as the IAP methods do with sqlEscapeString.
		if (ParameterArray != null && ParameterArray != "")
			whereQuery = "AND (" + ParameterArray + ")";


		if(locationFilter!= null ){
			// The HAVING clause uses DistanceFromCurrent, which is not defined in this method, so
			// the select-list text from locationFilter.toString() has to supply it. The geo filter
			// also excludes the current user's own row.
			groupby = " Group By "+ className +"ID Having "+"DistanceFromCurrent >="+String.valueOf(LiUtility.convertKmToPartialDistance(locationFilter.Radius));
			whereQuery+=" AND (not "+className+"ID = '"+currentUser.UserID+"') ";
		}

		if(locationFilter!=null){
			locationFilterString = locationFilter.toString();
		}

		sqlStatement = "SELECT " + LiCoreDBBuilder.TABLE  + className
				+ ".* " + CoumnsName+ " " +locationFilterString +" FROM " + LiCoreDBBuilder.TABLE  + className + InnerJoinStatment
				+ " Where " + LiCoreDBBuilder.TABLE  + className +"."+className +LiCoreDBBuilder.COL_IS_ACTIVE +"= 1 "+ whereQuery + groupby + orderby;

		if(pages ) {
			// page is 1-based. Page 3 with 20 records gives " Limit 40, 20".
			sqlStatement+= " Limit "+String.valueOf((page -1 ) * rec)+", " +String.valueOf(rec) ; 
		}


		// Every value is already inlined into the SQL, so no bind arguments are passed.
		return database.rawQuery(sqlStatement, new String[] {});
	}



	//profile tables

	public enum ProfileType{PROFILE_SPENT(1) ,PROFILE_USAGE(2) ;

	/**
	 * Numeric code that updateProfile matches against the profile-type column; it is passed as
	 * text through getStr.
	 */
	private int type;

	private ProfileType(int type){
		this.type = type;
	}

	public String getStr(){
		return String.valueOf(type);
	}

	public int getNumericType() {
		return type;
	}
	};

	/*===========================================================================================*
	 * STATIC HELPER FUNCTIONS 
	 * 
	 * 
	 *===========================================================================================
	 */

	public static LiJSONObject convertContentValueToJson(ContentValues contentValues) throws LiJSONException{ 
		// Despite its name, this overload goes the other way: it copies each ContentValues key and
		// value into a new JSON object.
		LiJSONObject json = new LiJSONObject();
		for (Map.Entry<String, Object> object : contentValues.valueSet()) {
			json.put(object.getKey(), object.getValue());
		}
		return json;
	}
	/**
	 * Passing a null cursor makes the converter read the table's column list itself and close it
	 * afterwards.
	 */
	public static ContentValues convertContentValueToJson(LiJSONObject jObject ,String tableName , String ID) throws LiErrorHandler {
		return convertContentValueToJson(jObject, tableName, ID, null);
	}

	/**
	 * Builds ContentValues for the columns of tableName from a JSON object. It also changes the
	 * caller's object: the last-update, POS, IsActive, _t and CT keys are removed from it. Only
	 * keys that match an existing column are copied, and unknown keys are ignored. ID is used only
	 * to read current values for $inc.
	 */
	public static ContentValues convertContentValueToJson(LiJSONObject jObject ,String tableName , String ID, Cursor fieldNamesCursor) throws LiErrorHandler {
		boolean innerCursor = false ;
		ContentValues fieldsContentValue = new ContentValues();
		if ( jObject.has(LiCoreDBBuilder.COL_LAST_UPDATE)){ // Control last update timestamp
			LiJSONObject obj;
			try {
				// The last-update value is a nested object holding the date tag. Its long value is
				// stored in <table> + COL_LAST_UPDATE_Local.
				obj = (LiJSONObject) jObject.remove(LiCoreDBBuilder.COL_LAST_UPDATE );
				fieldsContentValue.put(tableName + LiCoreDBBuilder.COL_LAST_UPDATE_Local, obj.getLong(LiObjRequest.getDatetag()) );
			} catch (LiJSONException e) {
				e.printStackTrace();
			}
		}
		if (jObject.has(LiCoreDBBuilder.COL_POS)) { // control POS
			// POS and IsActive are stored under table-prefixed column names, as text.
			fieldsContentValue.put(tableName + LiCoreDBBuilder.COL_POS, String.valueOf(jObject.remove(LiCoreDBBuilder.COL_POS)) );
		}
		if (jObject.has(LiCoreDBBuilder.COL_IS_ACTIVE)) { // control isActive		
			fieldsContentValue.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE, String.valueOf(jObject.remove(LiCoreDBBuilder.COL_IS_ACTIVE)));
		}
		if( jObject.has(LiCoreDBBuilder._t)){
			jObject.remove(LiCoreDBBuilder._t );
		}
		if( jObject.has(LiCoreDBBuilder.CT)){
			jObject.remove(LiCoreDBBuilder.CT );
		}

		if(fieldNamesCursor==null){
			innerCursor = true;
			fieldNamesCursor = database.rawQuery("PRAGMA table_info(" + LiCoreDBBuilder.TABLE + tableName + ")", null);

		}

		if (fieldNamesCursor.moveToFirst()) {
			do {

				String Cname = fieldNamesCursor.getString(1);
				Object obj;
				if (jObject.has(Cname)) {

					try {

						obj = jObject.get(Cname);

						// Nested objects: a date tag is stored as a long, and an $oid is written
						// to <table>ID rather than to Cname, so it sets the row key. Any other
						// object is stored as JSON text.
						if( obj instanceof LiJSONObject  ){
							LiJSONObject jObj = jObject.getJSONObject(Cname);
							// DATE handling

							if (jObj.has(LiObjRequest.getDatetag())) {

								fieldsContentValue.put(Cname, jObj.getLong(LiObjRequest.getDatetag() ));

							}
							// PICTURES handling
							else if (jObj.has("$oid")) {	
								fieldsContentValue.put(tableName + "ID", jObj.getString("$oid") );
							}
							else{ // others - insert into cursor as is
								fieldsContentValue.put(Cname, obj.toString());
							}
						}
						else if( obj instanceof LiJSONArray){

							// An array is read as a [longitude, latitude] point. Besides the raw
							// array text, the longitude, the latitude and their cosines and sines
							// (in radians) go into sibling columns. For [0, 60], the latitude
							// cosine is 0.5 and its sine is about 0.866, while the longitude
							// cosine is 1 and its sine is 0.
							double lon = ((LiJSONArray) obj).getDouble(0);
							double lat = ((LiJSONArray) obj).getDouble(1);

							double coslat = Math.cos(LiUtility.deg2rad(lat));
							double sinlat = Math.sin(LiUtility.deg2rad(lat));
							double coslng = Math.cos(LiUtility.deg2rad(lon));
							double sinlng = Math.sin(LiUtility.deg2rad(lon));

							// Handle Geo point separately !!
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Longitude, lon);
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Latitude, lat);
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Longitude+"COS", coslng);
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Latitude+"COS", coslat);
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Longitude+"SIN", sinlng);
							fieldsContentValue.put(Cname+LiCoreDBBuilder.COL_Latitude+"SIN", sinlat);
							fieldsContentValue.put(Cname, ((LiJSONArray) obj).toString());

						}

						else if ( obj instanceof String) {

							if (Cname.equalsIgnoreCase(Cname+"ID"))
								jObject.getString(tableName + "ID").equalsIgnoreCase("0");

							fieldsContentValue.put(Cname, (String) obj );					
						}
						else{
							// Other values, such as numbers and booleans, are stored as read from
							// the JSON.
							fieldsContentValue.put(Cname, jObject.getObject(Cname));	
						}

					} catch (LiJSONException e) {

					}


				}
			} while (fieldNamesCursor.moveToNext());

			// $inc values become absolute values: each field is set to its current stored value
			// plus the increment. For example, a stored coins value of 10 with $inc {coins:5}
			// writes coins = 15. Column i of the query corresponds to fields[i] because the SELECT
			// lists the fields in that order. Floating increments are added to the stored value
			// read as a float.
			if(jObject.has("$inc")){

				try {
					LiJSONObject increments = jObject.getJSONObject("$inc");
					int size = increments.length() ;
					String [] fields = new String[size];
					increments.names().getList().toArray(fields);
					String SelectStatement = "";
					for (int i = 0 ; i<size ; i++){
						SelectStatement += " "+fields[i]+", ";
					}
					// The substring call cuts the trailing ", " from the column list. The ID is
					// escaped and inlined.
					Cursor currentObj = database.rawQuery(" Select "  + SelectStatement.substring(0, SelectStatement.length()-2) + " From " +
							LiCoreDBBuilder.TABLE   + tableName +" Where "+tableName +"ID="+ DatabaseUtils.sqlEscapeString(String.valueOf(ID)), null);

					currentObj.moveToFirst();
					Object obj; 
					for (int i = 0 ; i<size ; i++){

						obj = increments.get(fields[i]);

						if( obj instanceof Integer ){
							fieldsContentValue.put(fields[i], ((Integer)obj).intValue() + currentObj.getInt(i));
						}
						else if( obj instanceof Float || obj instanceof Double ){
							fieldsContentValue.put(fields[i], ((Number)obj).doubleValue() + currentObj.getFloat(i));
						}


					}
					currentObj.close();

				} catch (LiJSONException e) {
				}

			}


		}				
		// Closes only a cursor this method opened. A cursor passed in is left open for the caller.
		if(innerCursor)
			fieldNamesCursor.close();
		return fieldsContentValue;
	}













	/*===========================================================================================*
	 * =================================== DELETE FUNCTION =============================
	 *===========================================================================================*/

	public int delete(String tabel, String whereClause, String[] whereArgs) {
		// Hard delete with the TABLE prefix added; no action is queued.
		return database.delete(LiCoreDBBuilder.TABLE + tabel, whereClause, whereArgs);
	}

	public int delete(String tabel, String TableID) {
		// Hard-deletes by <tabel>ID, unlike the soft deletes above, which only clear IsActive.
		return database.delete(LiCoreDBBuilder.TABLE + tabel, tabel+"ID=?", new String[]{TableID});
	}

	public int deleteAction(String TableID) {
		// Removes one action row by its action ID without checking its claim state.
		return database.delete(LiCoreDBBuilder.TABLE + LiCoreDBBuilder.TABLE_ACTION, LiCoreDBBuilder.COL_ACTION_ID+"=?", new String[]{TableID});
	}

	/*===========================================================================================*
	 * =================================== INSERT FUNCTION =============================
	 *===========================================================================================*/

	public long insert(String table, String nullColumnHack, ContentValues values) {
		// Plain wrapper that adds the TABLE prefix. Returns the row ID, or -1 on failure.
		return database.insert(LiCoreDBBuilder.TABLE+table, nullColumnHack, values);
	}

	public long replace(String table, String nullColumnHack, ContentValues values) {
		// Plain wrapper that adds the TABLE prefix to SQLiteDatabase.replace.
		return database.replace(LiCoreDBBuilder.TABLE+table, nullColumnHack, values);
	}

	/*===========================================================================================*
	 * =================================== UPDATE FUNCTION =============================
	 *===========================================================================================*/

	public int update(String tabel, ContentValues fieldsContentValue, String StringStatment, String[] strArgs) {
		// Plain wrapper that adds the TABLE prefix. Returns the number of rows changed.
		return database.update(LiCoreDBBuilder.TABLE + tabel, fieldsContentValue, StringStatment, strArgs);
	}


	/*===========================================================================================*
	 * =================================== QUERY FUNCTION =============================
	 *===========================================================================================*/


	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		// These query overloads only add the TABLE prefix. The caller must close the cursor.
		return database.query(LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return database.query(LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor query(boolean distinct, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		return database.query(distinct ,LiCoreDBBuilder.TABLE + table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor rawQuery(String table, String where, String[] strArgs) {
		// where must be a complete condition, because " where " is already written in front of it.
		return database.rawQuery("select * from " + LiCoreDBBuilder.TABLE + table + " where " +where,strArgs);
	}

	public Cursor rawQueryLocaly(String table, String where, String[] strArgs) {
		// Only a space is placed before the text, so the caller supplies its own WHERE, ORDER BY
		// or other clause, or nothing at all.
		return database.rawQuery("select * from " + LiCoreDBBuilder.TABLE + table + " " +where,strArgs);
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// Runs the SQL unchanged, so table names must already carry the TABLE prefix.
		return database.rawQuery(sql, selectionArgs);
	}


	/**===================================================================================================**
	 *=========================================== DELETE USING LOOP FUNCTION =============================
	 **===================================================================================================
	 */

	/**
	 * delete all the unvalidated request
	 * @param ids
	 */
	public void deleteFromAction(String[] ids){
		// Builds one "<ActionID>=? OR " term per ID and then cuts the final "OR ". For IDs {5, 9}
		// this gives "<ActionID>=? OR <ActionID>=? ". At least one ID is required, because an
		// empty array makes the substring call throw.
		LiLogger.LogInfo(TAG, "DELETES UNVALIDATED REQUEST");
		String WhereStatment = "";
		for ( String id : ids){
			WhereStatment += LiCoreDBBuilder.COL_ACTION_ID + "=? OR ";
		}
		WhereStatment = WhereStatment.substring(0,WhereStatment.length()-3);
		database.delete(LiCoreDBBuilder.TABLE+LiCoreDBBuilder.TABLE_ACTION, WhereStatment, ids);
	}

	/**
	 * For every parent column it emits ", <alias>.<col> AS <field><col>". For field OwnerID and
	 * parent column Name this gives ", <TABLE>UserOwnerID.Name AS OwnerIDName". These aliases must
	 * match the ones getArrayByClassAndParamsArray uses in its joins. The field prefix keeps
	 * columns from clashing with the child's columns and with a second join to the same parent.
	 */
	public String getForeginKeyFieldNames ( String Fk_PARENT_CLASS ,  String FK_CHILDCOLUMN) {
		String columnNames = "";
		Cursor ti = database.rawQuery("PRAGMA table_info("
				+ LiCoreDBBuilder.TABLE + Fk_PARENT_CLASS + ")", null);
		if (ti.moveToFirst()) {
			do {
				String Cname = ti.getString(1);
				
				

				columnNames+= ", " + LiCoreDBBuilder.TABLE
						+ Fk_PARENT_CLASS + FK_CHILDCOLUMN + "." + Cname + " AS "
						+ FK_CHILDCOLUMN + Cname;
			} while (ti.moveToNext());
		}

		ti.close();
		ti = null;

		return columnNames;
	}


	public long updateIAPInventoryifExist(LiJSONObject jValues ) throws LiErrorHandler, LiJSONException {
		String inventoryProduct = "InventoryVirtualGood";
		// The virtual good ID comes from InventoryVirtualGood, and the quantity from
		// InventoryQuantity goes into the user-inventory column.
		String VirtualGoodID = jValues.getString(inventoryProduct);

		ContentValues jinv = new ContentValues();
		jinv.put(VirtualGoodData.LiFieldVirtualGood.VirtualGoodUserInventory.toString(), jValues.getInt("InventoryQuantity"));

		return updateIAPInventoryifExist( jinv, VirtualGoodID);
	}



	/**
	 * Upserts the VirtualGood row through the inherited reader and writer data sources. It then
	 * reads the row back with its foreign-key joins and passes the positioned cursor to
	 * LiIapDoActions.signObject.
	 */
	public long updateIAPInventoryifExist(ContentValues ObjectFields , String VirtualGoodID) throws LiErrorHandler, LiJSONException {
		long action = -1L;
		String[] strArg = new String[] {VirtualGoodID };
		Cursor cursor = datasourceReader.rawQuery("VirtualGood","VirtualGoodID=? ",
				strArg);
		ObjectFields.put("VirtualGood" + LiCoreDBBuilder.COL_IS_ACTIVE,true);
		// An ID of "0" always takes the insert path, even when a row with that ID exists.
		if (cursor.getCount() != 0 && !"0".equals(VirtualGoodID) ) {
			action = datasourceReader.update("VirtualGood", ObjectFields,
					"VirtualGoodID=? ", strArg);

		}else{
			action = datasourceWriter.insert("VirtualGood", null, ObjectFields);
		}
		cursor.close();

		// Sign the updated item as stored in the local DB
		cursor =  datasourceReader.getArrayByClassAndParamsArray("VirtualGood" , "VirtualGoodID ="+DatabaseUtils.sqlEscapeString(String.valueOf(VirtualGoodID)), null, null);
		cursor.moveToFirst();
		LiIapDoActions.signObject(cursor, "VirtualGood");
		
		return action; 

	}
	

	/**
	 * Performs a replace-then-insert upsert, then reads the stored row back with its joins and
	 * passes it to LiIapDoActions.signObject.
	 */
	public long updateIAPifExist(String tableName, String id,
			LiJSONObject jValues) throws LiErrorHandler {
		ContentValues ObjectFields = convertContentValueToJson(jValues, tableName , id);
		long action = -1L;
		ObjectFields.put(tableName + "ID" ,id);
		ObjectFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE ,true);

		action = database.replace(LiCoreDBBuilder.TABLE + tableName, null,
				ObjectFields);
		if(action == -1L){
			action = database.insert(LiCoreDBBuilder.TABLE + tableName, null,
					ObjectFields);
		}
		
		// For ID "0", the new row ID is used for the read-back. For example, an insert returning
		// 17 looks up <table>ID = '17'.
		if(id.equalsIgnoreCase("0")){
			id = String.valueOf(action); 
		}
		// Sign the updated item as stored in the local DB
		Cursor	cursor =  datasourceReader.getArrayByClassAndParamsArray(tableName, "" + tableName + "ID ="+ DatabaseUtils.sqlEscapeString(id), null, null);
		cursor.moveToFirst();
		if(tableName != "VirtualGoodCategory"){ 
			LiIapDoActions.signObject(cursor, tableName);
		}
		return action; 
	}
	
	
	
	/**
	 * Performs a lookup-based upsert. An existing row with a non-zero ID is updated. Otherwise the
	 * row is inserted, and the ID column is set only when the ID is not "0". Afterwards the row is
	 * read back, signed and its cursor closed.
	 */
	public long updateIAPActionifExist(String tableName, String id,
			LiJSONObject jValues) throws LiErrorHandler {
		ContentValues ObjectFields = convertContentValueToJson(jValues, tableName , id);
		long action = -1L;
		
		//Check if the item already exists locally, find it by ID
		String[] strArg = new String[] {id };
		Cursor cursor = datasourceReader.rawQuery(tableName,tableName+"ID =?",
				strArg);
		
		ObjectFields.put(tableName + LiCoreDBBuilder.COL_IS_ACTIVE,true);
		if (cursor.getCount() != 0 && !"0".equals(id) ) {
			action = datasourceReader.update(tableName, ObjectFields,
					tableName+"ID =? ", strArg);
		}else{
			if(!"0".equals(id)){
			ObjectFields.put(tableName + "ID" , id);
			}
			
			action = datasourceWriter.insert(tableName, null, ObjectFields);
		}
		cursor.close();
		if(id.equalsIgnoreCase("0")){
			id = String.valueOf(action); 
		}

		cursor =  datasourceReader.getArrayByClassAndParamsArray(tableName, "" + tableName + "ID ="+ DatabaseUtils.sqlEscapeString(id), null, null);
		cursor.moveToFirst();
		if(tableName != "VirtualGoodCategory"){ 
			LiIapDoActions.signObject(cursor, tableName);
		}
		if(!cursor.isClosed())
			cursor.close();
		return action; 
	}

	
	/**
	 * Finds the profile setting of this type whose count, total, average and maximum thresholds
	 * are all at or below the user's figures and whose four IS_ flags are 1. It stores that
	 * setting's priority in the spend or usage slot. The profile is then saved to shared
	 * preferences together with a HASH signature.
	 */
	public void updateProfile(ProfileType profilType) throws LiJSONException {
		String selectProfile = "Select "+LiCoreDBBuilder.COL_PROFILE_PRIORITY+" from "+LiCoreDBBuilder.TABLE + 
				LiCoreDBBuilder.TABLE_PROFILE_SETTING+" where "+
				LiCoreDBBuilder.COL_PROFILE_TYPE+"=? "+ 
				"AND "+LiCoreDBBuilder.COL_PROFILE_COUNT+"<=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_TOTAL+"<=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_AVG+"<=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_MAX+"<=? "+
				"AND "+LiCoreDBBuilder.COL_PROFILE_IS_COUNT+"=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_IS_TOTAL+"=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_IS_AVG+"=? " +
				"AND "+LiCoreDBBuilder.COL_PROFILE_IS_MAX+"=? "+
				"Order By "+LiCoreDBBuilder.COL_PROFILE_PRIORITY+" Desc ";

		String[] selectionArgs = null;  
		boolean isSpent= false;
		LiJSONObject user_profile = userProfileData.dictionaryRepresentation(); 
		int priority = 0 ;
		switch (profilType) {
		case PROFILE_SPENT:		
			isSpent = true;
			// The user's spend figures are bound as text for the threshold comparisons. Usage
			// figures are bound the same way in the other case.
			selectionArgs = new String[]{profilType.getStr(), 
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataSpendCount)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataSpendTotal)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataSpendAvg)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataSpendMax)),"1","1","1","1"};
			break;
		case PROFILE_USAGE:
			selectionArgs = new String[]{profilType.getStr(), 
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataUseCount)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataUseTotal)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataUseAvg)),
					String.valueOf(user_profile.get(LiCoreDBBuilder._ProfileDataUseMax)),"1","1","1","1"};

			break;
		default:
			break;
		}
		Cursor cursor = database.rawQuery(selectProfile, selectionArgs);
		cursor.moveToFirst();
		if (!cursor.isAfterLast()) {
			// Because of the descending ORDER BY, the first row holds the highest matching
			// priority. When no setting matches, the stored profile is left unchanged.
			priority = cursor.getInt(0); //find the new proifle priority
			if(isSpent){
				userProfileData.ProfileDataSpendProfile = priority;
			}else{
				userProfileData.ProfileDataUseProfile= priority;
			}
			
						
			LiJSONObject userProfileDataJSON = userProfileData.dictionaryRepresentation();
			// The signature is computed over the JSON before the HASH key is added to it.
			userProfileDataJSON.put("HASH", GetSignature(userProfileDataJSON));
			
			
			sharedPrefrences.putMapValueToSharedPref(userProfileDataJSON , LiRequestConst.getUserProfilePrefs());
			
		}
		cursor.close();
	}


	public Cursor getIAPImageUrls() {

		// Table names here are written literally instead of being built with the TABLE constant.
		// UNION removes duplicate URLs, and rows with ID '0' are left out.
		String query = "select VirtualCurrencyImageA from tbl_VirtualCurrency where not VirtualCurrencyID ='0' " +
				"union select VirtualGoodImageA from tbl_VirtualGood where not VirtualGoodID ='0'";
		
		return database.rawQuery(query, null);
	}
	
	
	public Cursor getPromotionUrls() {
		
		// Returns each promotion's image and button URLs as separate rows, paired with the app
		// event and sorted by it. The result columns take their names from the first SELECT.
		String query = "select PromotionImage, PromotionAppEvent  from tbl_Promotion where not PromotionID ='0' "+ 
				"union select PromotionButton, PromotionAppEvent from tbl_Promotion where not PromotionID ='0' Order By PromotionAppEvent ASC";
		return database.rawQuery(query,null);
	}

	
	public int deleteOldPromotion() {
		

		// Hard-deletes promotions whose end time is earlier than the current millisecond clock.
		return database.delete(LiCoreDBBuilder.TABLE+ "Promotion" , "PromotionEndTime <?" ,new String[] {String.valueOf(new Date().getTime())});
	}

	
	public Cursor getAvailablePromos() {
		
		// Returns the promotions flagged as waiting to be viewed. The caller must close the
		// cursor.
		String query = "select * from "+LiCoreDBBuilder.TABLE+"Promotion"+ " where PromotionWaitingToBeViewed=1 ";
		return database.rawQuery(query,  new String[0]) ;
	}

	
}
