// Stand-in for the phone's system providers of SMS (content://sms), the call log
// (content://call_log/calls) and contacts (content://com.android.contacts: contacts, raw_contacts,
// data): plain SQLite tables with the platform contracts' column names, storing what is inserted
// and answering queries with the caller's own selection and order. The table is the URI's first
// path segment (the authority for content://sms). As on the phone, each new raw contact gets its
// own contact row, and data rows show their raw contact's contact_id. No vCard export:
// Contacts.CONTENT_VCARD_URI cannot be opened.
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class PhoneProvider extends ContentProvider {
	private static final String[] TABLES = {
			"sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
					+ " person INTEGER, date INTEGER, read INTEGER, status INTEGER, type INTEGER, body TEXT)",
			"calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
					+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT)",
			"contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, name_raw_contact_id INTEGER)",
			"raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT)",
			"data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
					+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
					+ " data11, data12, data13, data14, data15)" };

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			db.execSQL("CREATE TABLE " + table);
		}
		return true;
	}

	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		return path.isEmpty() ? uri.getAuthority() : path.get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		if (table.equals("data")) {
			table = "(SELECT data.*, contact_id FROM data LEFT JOIN raw_contacts ON raw_contacts._id = raw_contact_id)";
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		long id = db.insert(table, "_id", values);
		if (table.equals("raw_contacts")) {
			ContentValues contact = new ContentValues();
			contact.put("name_raw_contact_id", id);
			contact.put("lookup", "r" + id);
			long contactId = db.insert("contacts", null, contact);
			contact.clear();
			contact.put("contact_id", contactId);
			db.update(table, contact, "_id = ?", new String[] { String.valueOf(id) });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
