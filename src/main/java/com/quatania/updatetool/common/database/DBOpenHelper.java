/*
 * Creates and versions the SQLite file down.db inside the directory passed in, with the name
 * formed from that directory plus the file name. onCreate builds the rominfo table with an
 * autoincrement id and no uniqueness on romid. onUpgrade drops the table and rebuilds it,
 * discarding every stored row whenever VERSION is raised.
 */
package com.quatania.updatetool.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	private static final int VERSION = 1;
	private static final String DBNAME = "down.db";

	public DBOpenHelper(Context context, String DBpath) {
		super(context, DBpath+DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS rominfo (id integer primary key autoincrement, romid INTEGER, logopath varchar(100), title varchar(100), star REAL,"
				+ "version varchar(100), fileSize varchar(100), downCount INTEGER, date varchar(100), introduction varchar(100), downpath varchar(100), state INTEGER, downsize LONG, size LONG, author varchar(100));";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS rominfo");
		onCreate(db);
	}

}
