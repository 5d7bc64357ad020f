/*
 * Reads every call-log row into CallsEntity objects and writes them to calls.vcl in a chosen
 * directory as plain-text records. Each call becomes one BEGIN:VCALL to END:VCALL block with one
 * tag:value line per field. The constructors load the list and its size up front, so backup()
 * writes only what was read then. callList is static, so each new instance replaces the list for
 * all of them.
 */
package com.quatania.updatetool.common.backuprecovery.call;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.quatania.updatetool.common.backuprecovery.BaseBackup;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CallBackup extends BaseBackup {
	public static final String BEGIN = "BEGIN:VCALL";
	public static final String END = "END:VCALL";
	public static final String ID = "id:";
	public static final String TYPE = "type:";
	public static final String DATE = "date:";
	public static final String DURATION = "duration:";
	public static final String TEL = "tel:";
	public static final String NAME = "name:";
	public static final String ISNEW = "new:";
	public static ArrayList<CallsEntity> callList;
	private Context mContext;
	private String savePath;
	private String filePath;
	/**
	 * Number of calls loaded at construction; backup() compares against it to find the last record
	 * for the final progress callback.
	 */
	private int count;

	public CallBackup(Context context) {
		mContext = context;
		callList = getCall();
		count = callList.size();
	}

	public CallBackup(Context context, String path) {
		mContext = context;
		savePath = path;
		filePath = savePath + "/calls.vcl";
		callList = getCall();
		count = callList.size();
	}

	@Override
	public boolean backup() {
		// Cleared at the start so a stop flag left from an earlier run does not end this one.
		stop = false;
		File sPath = new File(savePath);
		File fFilePath = new File(filePath);
		DataOutputStream bw = null;
		try {
			if (!sPath.exists()) {
				sPath.mkdirs();
			}
			if (!fFilePath.exists()) {
				fFilePath.createNewFile();
			}
			// FileOutputStream without append mode truncates an existing calls.vcl, so each run
			// replaces the previous backup.
			bw = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(fFilePath)));
			int i = 0;
			for (CallsEntity call : callList) {
				if (stop) {
					// Stopping returns false with only the records written so far; the finally
					// block still closes the stream.
					return false;
				}
				i++;
				bw.write(BEGIN.getBytes());
				bw.write("\r\n".getBytes());
				bw.write((ID + call.getId()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((TYPE + call.getType()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((DATE + call.getDate()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((DURATION + call.getDuration()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((TEL + call.getTel()).getBytes());
				bw.write("\r\n".getBytes());
				// String concatenation writes a null field as the text null, which CallRecovery
				// turns back into null for tel and name.
				bw.write((NAME + call.getName()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write((ISNEW + call.getIsNew()).getBytes());
				bw.write("\r\n".getBytes());
				bw.write(END.getBytes());
				bw.write("\r\n".getBytes());
				// Reports progress on every second record and on the last one; with count 5,
				// callbacks fire at i = 2, 4 and 5.
				if (((i % 2 != 0) && (i != count)) || mBackupListener == null) {
					continue;
				} else {
					mBackupListener.onBackupListener(i, call.getName());
				}
			}
			// An empty log still sends one callback with 0 and null.
			if (count == 0 && mBackupListener != null) {
                mBackupListener.onBackupListener(0, null);
            }
			bw.flush();
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (bw != null) bw.close();
			} catch (IOException e) {
			}
		}
		return true;
	}
	
	@Override
    public int getCount() {
        return count;
    }

	/**
	 * Queries every call-log column, newest first, and reads each field as a string by looking up
	 * its column name in projection. If the query throws or returns null, an empty list comes
	 * back.
	 */
	public ArrayList<CallsEntity> getCall() {
		ArrayList<CallsEntity> callList = new ArrayList<CallsEntity>();
		ContentResolver cr = mContext.getContentResolver();
		String[] projection = { CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
				CallLog.Calls.DATE, CallLog.Calls._ID, CallLog.Calls.DURATION,
				CallLog.Calls.CACHED_NAME, CallLog.Calls.NEW };
		Cursor cs = null;
		try {
			cs = cr.query(CallLog.Calls.CONTENT_URI, null, null, null,
					"date DESC");
		} catch (Exception e) {
		    e.printStackTrace();
		}
		if (cs != null) {
			while (cs.moveToNext()) {
				CallsEntity call = new CallsEntity();
				call.setTel(cs.getString(cs.getColumnIndex(projection[0])));
				call.setType(cs.getString(cs.getColumnIndex(projection[1])));
				call.setDate(cs.getString(cs.getColumnIndex(projection[2])));
				call.setId(cs.getString(cs.getColumnIndex(projection[3])));
				call.setDuration(cs.getString(cs.getColumnIndex(projection[4])));
				call.setName(cs.getString(cs.getColumnIndex(projection[5])));
				call.setIsNew(cs.getString(cs.getColumnIndex(projection[6])));
				callList.add(call);
			}
			cs.close();
			return callList;
		}
		return callList;
	}
}
