/*
 * Stores RomInfo download records in a SQLite table named rominfo, opened through DBOpenHelper in
 * a db subdirectory of a path the caller gives. Every public method is synchronized on the
 * instance and opens, uses and closes its own database handle, so calls from several threads on
 * one instance run one at a time. When the helper could not be created, writes do nothing,
 * getDownSize returns 0 and the list queries return an empty list. Reads map cursor columns to
 * RomInfo setters by their position in a fixed projection.
 */
package com.quatania.updatetool.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quatania.updatetool.common.romdown.RomInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBFile {

	/**
	 * Null when savePath is null or the db directory cannot be created; every method checks it
	 * before touching the database.
	 */
	private DBOpenHelper openHelper;

	public DBFile(Context context,String savePath) {
		if(savePath!=null){
			File file = new File(savePath);
			if(!file.exists()){
				file.mkdirs();
			}
			// Plain concatenation, so savePath must end with a separator: "/x/roms/" gives
			// "/x/roms/db/".
			String databaseStr = savePath+"db/"; 
			File databaseDir= new File(databaseStr);
			if(!databaseDir.exists()){
				// If mkdirs fails, the helper stays null and the instance silently does nothing.
				if(databaseDir.mkdirs()){
					openHelper = new DBOpenHelper(context,databaseStr);
				}
			}else{
				openHelper = new DBOpenHelper(context,databaseStr);
			}
		}
	}

	/**
	 * Upserts one record. Existence is tested by downpath, but the update matches rows by romid,
	 * so the two keys must agree for the update to reach the row that was found. The insert leaves
	 * the autoincrement id to SQLite.
	 */
	public synchronized void saveRomInfo(RomInfo romInfo) {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				Cursor cursor = db.rawQuery("select version from rominfo where downpath=?",
								new String[]{romInfo.getDownpath()});
				// If the cursor is null, neither the insert nor the update runs, yet the empty
				// transaction is still committed.
				if(cursor!=null){
					if (cursor.getCount() == 0) {
						db.execSQL(
								"insert into rominfo (romid, logopath, title, star, version, fileSize, downCount, date, introduction, downpath, author, state, downsize, size) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
								new Object[] { romInfo.getRomid(),
										romInfo.getLogoPath(),
										romInfo.getTitle(), romInfo.getStar(),
										romInfo.getVersion(),
										romInfo.getFileSize(),
										romInfo.getDownCount(),
										romInfo.getDate(),
										romInfo.getIntroduction(),
										romInfo.getDownpath(),
										romInfo.getAuthor(),
										romInfo.getState(),
										romInfo.getDownSize(),
										romInfo.getSize() });
					} else {
						db.execSQL(
								"update rominfo set logopath=?, title=?, star=?, version=?, fileSize=?, downCount=?, date=?, introduction=?, downpath=?, author=?, state=?, downsize=?, size=? where romid=?",
								new Object[] { romInfo.getLogoPath(),
										romInfo.getTitle(), romInfo.getStar(),
										romInfo.getVersion(),
										romInfo.getFileSize(),
										romInfo.getDownCount(),
										romInfo.getDate(),
										romInfo.getIntroduction(),
										romInfo.getDownpath(),
										romInfo.getAuthor(),
										romInfo.getState(),
										romInfo.getDownSize(),
										romInfo.getSize(),
										romInfo.getRomid() });
					}
					cursor.close();
				}
				db.setTransactionSuccessful(); // 设置事务标志为成功，当结束事务时就会提交事务
			} finally {
				db.endTransaction(); // 结束事务
			}
			// Because the handle is closed after each call, the next call reopens the database
			// through the helper.
			db.close();
		}
	}
	
	/**
	 * Returns the downsize column of the first row with this romid, or 0 when no row matches or
	 * the helper is missing.
	 */
	public synchronized long getDownSize(int romid) {
		long downSize = 0;
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery("select downsize from rominfo where romid=?", new String[] { String.valueOf(romid)});
			if(cursor==null || cursor.getCount()==0){
				if(cursor!=null){cursor.close();}
				db.close();
			}else{
				cursor.moveToFirst();
				downSize = cursor.getLong(0);
				cursor.close();
				db.close();
			}
		}
		return downSize;
	}

	/**
	 * Overwrites only downsize for every row with this romid; no row is created when none matches.
	 */
	public synchronized void update(int romid, long downsize) {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update rominfo set downsize=? where romid=?", new Object[] { downsize, romid });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	/**
	 * Works like update, but writes the state column; a missing romid changes nothing.
	 */
	public synchronized void updateState(int romid, int state) {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update rominfo set state=? where romid=?", new Object[] { state, romid });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	/**
	 * Works like update, but writes the size column instead of downsize.
	 */
	public synchronized void updateSize(int romid, long size) {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update rominfo set size=? where romid=?", new Object[] { size, romid });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	/**
	 * Moves every row whose state is 0 or 4 to state 1 in one statement; rows in other states are
	 * left as they are.
	 */
	public synchronized void updateAllState() {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("update rominfo set state=1 where state=0 or state=4", new Object[0]);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}
	
	

	/**
	 * Removes every row with this romid, since the table does not make romid unique.
	 */
	public synchronized void delete(int romid) {
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("delete from rominfo where romid=?", new Object[] { romid });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			db.close();
		}
	}

	/**
	 * Returns all rows, with no ordering, as RomInfo objects. An empty table gives an empty list;
	 * a null cursor gives null.
	 */
	public synchronized List<RomInfo> getRomInfo() {
		List<RomInfo> romInfos = new ArrayList<RomInfo>();
		if(openHelper!=null){
			// A write handle and a transaction wrap this read; both branches mark the transaction
			// successful and end it before closing.
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = db.query(
					"rominfo",
					new String[] { "romid", "logopath", "title", "star", "version", "fileSize", "downCount", "date", "introduction", "downpath", "author","downsize","state","size" }, null, null, null, null, null);
			if(cursor==null){
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return null;
			}else{
				// On an empty result, moveToFirst leaves the cursor after the last row, so the
				// loop body never runs.
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					RomInfo romInfo = new RomInfo();
					romInfo.setRomid(cursor.getInt(0));
					romInfo.setLogoPath(cursor.getString(1));
					romInfo.setTitle(cursor.getString(2));
					romInfo.setStar(cursor.getFloat(3));
					romInfo.setVersion(cursor.getString(4));
					romInfo.setFileSize(cursor.getString(5));
					romInfo.setDownCount(cursor.getInt(6));
					romInfo.setDate(cursor.getString(7));
					romInfo.setIntroduction(cursor.getString(8));
					romInfo.setDownpath(cursor.getString(9));
					romInfo.setAuthor(cursor.getString(10));
					romInfo.setDownSize(cursor.getLong(11));
					romInfo.setState(cursor.getInt(12));
					romInfo.setSize(cursor.getLong(13));
					romInfos.add(romInfo);
					cursor.moveToNext();
				}
				cursor.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return romInfos;
			}
		}else{
			return romInfos;
		}
	}
	
	/**
	 * Uses the same mapping as getRomInfo(), limited to rows whose state equals the argument.
	 */
	public synchronized List<RomInfo> getRomInfo(int state) {
		List<RomInfo> romInfos = new ArrayList<RomInfo>();
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = db
					.rawQuery(
							"select romid, logopath, title, star, version, fileSize, downCount, date, introduction, downpath, author,downsize,state,size from rominfo where state=?",
							new String[] { String.valueOf(state) });
			if(cursor==null){
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return null;
			}else{
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					RomInfo romInfo = new RomInfo();
					romInfo.setRomid(cursor.getInt(0));
					romInfo.setLogoPath(cursor.getString(1));
					romInfo.setTitle(cursor.getString(2));
					romInfo.setStar(cursor.getFloat(3));
					romInfo.setVersion(cursor.getString(4));
					romInfo.setFileSize(cursor.getString(5));
					romInfo.setDownCount(cursor.getInt(6));
					romInfo.setDate(cursor.getString(7));
					romInfo.setIntroduction(cursor.getString(8));
					romInfo.setDownpath(cursor.getString(9));
					romInfo.setAuthor(cursor.getString(10));
					romInfo.setDownSize(cursor.getLong(11));
					romInfo.setState(cursor.getInt(12));
					romInfo.setSize(cursor.getLong(13));
					romInfos.add(romInfo);
					cursor.moveToNext();
				}
				cursor.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return romInfos;
			}
		}else{
			return romInfos;
		}
	}
	
	/**
	 * Complement of getRomInfo(int): returns rows whose state differs from the argument, mapped by
	 * the same column indices.
	 */
	public synchronized List<RomInfo> getRomInfoNoState(int state) {
		List<RomInfo> romInfos = new ArrayList<RomInfo>();
		if(openHelper!=null){
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			Cursor cursor = db
					.rawQuery(
							"select romid, logopath, title, star, version, fileSize, downCount, date, introduction, downpath, author,downsize,state,size from rominfo where state!=?",
							new String[] { String.valueOf(state) });
			if(cursor==null){
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return null;
			}else{
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					RomInfo romInfo = new RomInfo();
					romInfo.setRomid(cursor.getInt(0));
					romInfo.setLogoPath(cursor.getString(1));
					romInfo.setTitle(cursor.getString(2));
					romInfo.setStar(cursor.getFloat(3));
					romInfo.setVersion(cursor.getString(4));
					romInfo.setFileSize(cursor.getString(5));
					romInfo.setDownCount(cursor.getInt(6));
					romInfo.setDate(cursor.getString(7));
					romInfo.setIntroduction(cursor.getString(8));
					romInfo.setDownpath(cursor.getString(9));
					romInfo.setAuthor(cursor.getString(10));
					romInfo.setDownSize(cursor.getLong(11));
					romInfo.setState(cursor.getInt(12));
					romInfo.setSize(cursor.getLong(13));
					romInfos.add(romInfo);
					cursor.moveToNext();
				}
				cursor.close();
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				return romInfos;
			}
		}else{
			return romInfos;
		}
	}
}
