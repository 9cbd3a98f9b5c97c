package com.pellenor.slovnik.czen.lite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

public class DatabaseHelper extends SQLiteOpenHelper {
	public final static String DATABASE_NAME = "czen-lite";
	public final static String DATABASE_PATH = Environment.getExternalStorageDirectory() + "/Slovnik/";
	public final static String DATABASE_ZIP = "db.zip";
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/** Opens the dictionary database from external storage read-only; returns null if it is missing or unusable. */
	public SQLiteDatabase GetDatabase()
	{
		SQLiteDatabase db=null;
		try
		{
			db = SQLiteDatabase.openDatabase(DatabaseHelper.DATABASE_PATH + DatabaseHelper.DATABASE_NAME,
					   null,
					   SQLiteDatabase.OPEN_READONLY);
			
			String sql = "SELECT COUNT(*) AS N FROM czen";
			Cursor result = db.rawQuery(sql, null);
			result.moveToFirst();
			// A database with more than 100 000 rows is rejected
			if (result.getInt(0) > 100000)
			{
				db.close();
				db = null;
			}
			result.close();
		}
		catch (SQLiteException sqle)
        {
			// an unusable database is closed and treated as missing
			if (db != null) db.close();
			db = null;
		}
		return db;
	}
}
