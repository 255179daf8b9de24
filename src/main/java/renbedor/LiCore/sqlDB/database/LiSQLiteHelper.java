/*
 * Opens the app's local database and, when the file is first created, builds every table from
 * LiCoreDBBuilder.CREATE.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LiSQLiteHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "renbedor.db";
	private static final int DATABASE_VERSION = 1;

	public LiSQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs the statements in array order; a statement that throws stops the rest.
		for (String statement : LiCoreDBBuilder.CREATE)
			db.execSQL(statement);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
