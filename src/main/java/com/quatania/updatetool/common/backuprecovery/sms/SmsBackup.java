package com.quatania.updatetool.common.backuprecovery.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quatania.updatetool.common.backuprecovery.BaseBackup;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class SmsBackup extends BaseBackup {
	private Context context;

	public static final String BEGIN = "BEGIN:VMG";

	public static final String END = "END:VMG";

	private String savePath;

	private String filePath;

	private Uri smsUri;

	private ContentResolver cr;

	/**
	 * Taken once at construction and not refreshed by backup(); 0 if the query failed.
	 */
	private int count;

	public static ArrayList<SmsEntity> smsList;

	public SmsBackup(Context context) {
		this.context = context;
		smsUri = Uri.parse("content://sms/");
		try {
			cr = context.getContentResolver();
			count = Count();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SmsBackup(Context context, String savePath) {
		this.context = context;
		this.savePath = savePath;
		this.filePath = savePath + "/sms.vmg";
		smsUri = Uri.parse("content://sms/");
		try {
			cr = context.getContentResolver();
			count = Count();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * SmsRecovery finds each value by searching for these same prefix strings, so changing one
	 * makes existing backup files unreadable to it.
	 */
	public static final String TEXT = "txt:";

	public static final String DATE = "date:";

	public static final String ADDRESS = "address:";

	public static final String TYPE = "smstype:";

	public static final String ID = "id:";

	public static final String NAMEID = "nameid:";

	public static final String READ = "read:";

	@Override
	public boolean backup() {
		// Clears the inherited stop flag so a cancel from an earlier run does not end this one at
		// once.
		stop = false;
		int i = 0;
		ArrayList<SmsEntity> sms = getSms();
		File sf = new File(savePath);
		File vsf = new File(filePath);
		DataOutputStream bw = null;
		try {
			if (!sf.exists()) {
				sf.mkdirs();
			}
			if (!vsf.exists()) {
				vsf.createNewFile();
			}
			// FileOutputStream without append truncates, so each run replaces the whole previous
			// file.
			bw = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(vsf)));
			for (SmsEntity entity : sms) {
				if (stop) {
					// The finally block still closes the stream, leaving a file with only the
					// records written so far.
					return false;
				}
				i++;
				bw.write(BEGIN.getBytes());
				bw.write("\r\n".getBytes());
				bw.write((ID + entity.getId()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((DATE + entity.getDate()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((ADDRESS + entity.getAddress()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((TYPE + entity.getType()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((NAMEID + entity.getNameId()).getBytes());
				bw.write("\r\n".getBytes());
				// The body is written raw and may hold line breaks; a null field becomes the text
				// null through string concatenation.
				bw.write((TEXT + entity.getSmsbody()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((READ + entity.getRead()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write(END.getBytes());
				bw.write("\r\n".getBytes());
				// Progress fires on every second record and on the one matching count: with count
				// 5, calls come at 2, 4 and 5.
				if (i % 2 == 0 || i == count) {
					if (mBackupListener != null) {
						mBackupListener.onBackupListener(i,
								entity.getNameId());
					}
				}
			}
			// With no rows the loop never reports, so this call with 0 and null is the listener's
			// only notice.
			if(count==0){
				if (mBackupListener != null) {
					mBackupListener.onBackupListener(0,
							null);
				}
			}
			bw.flush();
			bw.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bw != null) bw.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Builds a fresh list on every call with the same filter as Count(); a failed query leaves c
	 * null and returns an empty list.
	 */
	public ArrayList<SmsEntity> getSms() {
		Uri uri = Uri.parse("content://sms/");
		ArrayList<SmsEntity> vsmsList = new ArrayList<SmsEntity>();
		ContentResolver cr = context.getContentResolver();
		Cursor c = null;
		try {
			c = cr.query(uri,
					null,
					"type!=?", //过滤草稿
					new String[] { "3" },
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (c != null) {
			for (int j = 0; j < c.getColumnCount(); j++) {
			}
			while (c.moveToNext()) {
				SmsEntity entity = new SmsEntity();
				entity.setType(c.getString(c.getColumnIndex("type")));
				entity.setId(c.getString(c.getColumnIndex("_id")));
				entity.setSmsbody(c.getString(c.getColumnIndex("body")));
				entity.setDate(c.getString(c.getColumnIndex("date")));
				entity.setNameId(c.getString(c.getColumnIndex("person")));
				entity.setAddress(c.getString(c.getColumnIndex("address")));
				entity.setRead(c.getString(c.getColumnIndex("read")));
				vsmsList.add(entity);
			}
			c.close();
			return vsmsList;
		}
		return vsmsList;
	}

	private int Count() {
		Cursor c = null;
		try {
			c = cr.query(smsUri,
					null,
					"type!=?", //过滤草稿
					new String[] { "3" },
					null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int n = c == null ? 0 : c.getCount();
		if (c != null) c.close();
		return n;
	}

}
