/*
 * Reads calls.vcl from a given directory, splits it into BEGIN:VCALL to END:VCALL records and
 * inserts each one into the system call log. The constructor parses the file at once and stores
 * the list and its size, so recovery() replays what was read then. callList is static and replaced
 * by each new instance. The inherited stop flag can end the loop early.
 */
package com.quatania.updatetool.common.backuprecovery.call;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.quatania.updatetool.common.backuprecovery.BackupUtil;
import com.quatania.updatetool.common.backuprecovery.BaseRecovery;

import java.io.File;
import java.util.ArrayList;

public class CallRecovery extends BaseRecovery {
	public static final String BEGIN = "BEGIN:VCALL";
	public static final String END = "END:VCALL";
	public static final String ID = "id:";
	public static final String TYPE = "type:";
	public static final String DATE = "date:";
	public static final String DURATION = "duration:";
	public static final String TEL = "tel:";
	public static final String NAME = "name:";
	public static final String ISNEW = "new:";
	private Context mContext;
	public String filePath;
	private static ArrayList<CallsEntity> callList = new ArrayList<CallsEntity>();
	private int count;

	public CallRecovery(Context context, String path) {
		filePath = path + "/calls.vcl";
		mContext = context;
		callList = parseVcl();
		count = callList.size();
	}
	
	@Override
	public int getCount() {
	    return count;
	}

	@Override
	public boolean recovery() {
		// A missing or empty file gives an empty list, so nothing is inserted and only the count
		// == 0 callback below can fire.
		if (callList != null && callList.size()!=0) {
			// One ContentValues is reused; every key is put again on each pass, so no value
			// carries over from the previous call.
			ContentValues values = new ContentValues();
			ContentResolver contentResolver = mContext.getContentResolver();
			int i = 0;
			for (CallsEntity call : callList) {	
				i++;
				if(stop){
				    return true;
				}
				// The text null that the backup writes for a null field becomes a real null again,
				// for the number and the cached name only.
				values.put(CallLog.Calls.NUMBER,
						"null".equals(call.getTel()) ? null : call.getTel());
				values.put(CallLog.Calls.DATE, call.getDate());
				values.put(CallLog.Calls.DURATION, call.getDuration());
				// a stored type of "0" is restored as an incoming call
				if (!call.getType().equals("0")) {
					values.put(CallLog.Calls.TYPE, call.getType());
				} else {
					values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
				}
				values.put(CallLog.Calls.CACHED_NAME,
						"null".equals(call.getName()) ? null : call.getName());
				values.put(CallLog.Calls.NEW, call.getIsNew());
				// Insert it
				contentResolver.insert(CallLog.Calls.CONTENT_URI, values);
				// Fires on even positions and on the last record; with count 3, callbacks fire at
				// i = 2 and 3.
				if (((i % 2 != 0) && (i != count)) || mRecoveryListener == null) {
                    continue;
                } else {
                    mRecoveryListener.onRecoveryListener(i,
                            call.getName());
                }
			}
		} 
		 if (count == 0 && mRecoveryListener != null){
            mRecoveryListener.onRecoveryListener(0, null);
        }
		return false;
	}
	
	/**
	 * Returns an empty list when the file does not exist; otherwise reads it whole through
	 * BackupUtil.
	 */
	public ArrayList<CallsEntity> parseVcl() {
		ArrayList<CallsEntity> callList = new ArrayList<CallsEntity>();
		int start, end;
		start = 0;
		String allCall;
		File fFilePath = new File(filePath);
		if (fFilePath.exists()) {
			allCall = BackupUtil.readFileToString(filePath);
		} else {
			return callList;
		}
		// Each slice runs from the previous END:VCALL, or the file start, up to the next one.
		// Searching from start + END.length() skips the marker the slice begins with, so the loop
		// moves forward. Text after the last END:VCALL is ignored.
		while ((end = allCall.indexOf(END, start + END.length())) != -1) {
			String singleCall = allCall.substring(start, end);

			// Each value starts after the first occurrence of its tag in the slice and ends at the
			// next CRLF, matching the lines CallBackup writes.
			int idStart = singleCall.indexOf(ID) + ID.length();
			int typeStart = singleCall.indexOf(TYPE) + TYPE.length();
			int dateStart = singleCall.indexOf(DATE) + DATE.length();
			int durationStart = singleCall.indexOf(DURATION)
					+ DURATION.length();
			int telStart = singleCall.indexOf(TEL) + TEL.length();
			int nameStart = singleCall.indexOf(NAME) + NAME.length();
			int isNewStart = singleCall.indexOf(ISNEW) + ISNEW.length();

			int idEnd = singleCall.indexOf("\r\n", idStart);
			int typeEnd = singleCall.indexOf("\r\n", typeStart);
			int dateEnd = singleCall.indexOf("\r\n", dateStart);
			int durationEnd = singleCall.indexOf("\r\n", durationStart);
			int telEnd = singleCall.indexOf("\r\n", telStart);
			int nameEnd = singleCall.indexOf("\r\n", nameStart);
			int isNewEnd = singleCall.indexOf("\r\n", isNewStart);

			String id = singleCall.substring(idStart, idEnd);
			String type = singleCall.substring(typeStart, typeEnd);
			String date = singleCall.substring(dateStart, dateEnd);
			String duration = singleCall.substring(durationStart, durationEnd);
			String tel = singleCall.substring(telStart, telEnd);
			String name = singleCall.substring(nameStart, nameEnd);
			String isNew = singleCall.substring(isNewStart, isNewEnd);

			CallsEntity call = new CallsEntity(id, type, date, duration, name,
					tel, isNew);
			callList.add(call);
			start = end;
		}
		return callList;
	}
}
