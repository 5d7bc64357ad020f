package com.quatania.updatetool.common.backuprecovery.sms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.quatania.updatetool.common.backuprecovery.BackupUtil;
import com.quatania.updatetool.common.backuprecovery.BaseRecovery;

import java.io.File;
import java.util.ArrayList;

public class SmsRecovery extends BaseRecovery {
	private Context mContext;

	public static final String BEGIN = "BEGIN:VMG";

	public static final String END = "END:VMG";

	public String filePath;

	private Uri smsUri;

	private int count;

	/**
	 * Static, so every instance shares it and each new constructor call replaces it.
	 */
	public static ArrayList<SmsEntity> smsList;

	public SmsRecovery(Context context, String msbackupPath) {
		this.filePath = msbackupPath + "/sms.vmg";
		this.mContext = context;
		smsUri = Uri.parse("content://sms/");
		// Parsing happens here, so a missing file yields an empty list and count 0 before
		// recovery() runs.
		smsList = parseVmg();
		count = smsList.size();
	}

	public static final String TEXT = "txt:"; 

	public static final String DATE = "date:"; 

	public static final String ADDRESS = "address:"; 

	public static final String TYPE = "smstype:"; 

	public static final String ID = "id:"; 

	public static final String NAMEID = "nameid:"; 

	public static final String READ = "read:";

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean recovery() {
		if (smsList != null && smsList.size() > 0) {
			// One ContentValues is reused; all six keys are put on each pass, so nothing from the
			// previous record carries over.
			ContentValues values = new ContentValues();
			ContentResolver cr = mContext.getContentResolver();
			int i = 0;
			for (SmsEntity entity : smsList) {
				i++;
				if (!stop) {
					values.put("address", entity.getAddress());
					values.put("body", entity.getSmsbody());
					values.put("date", entity.getDate());
					values.put("read", entity.getRead());
					values.put("type", entity.getType());
					// SmsBackup writes a null person as the text null, which is mapped back to a
					// real null here.
					values.put("person",
							"null".equals(entity.getNameId()) ? null : entity.getNameId());
					// No _id is put, so backed-up row ids are not reused.
					cr.insert(smsUri, values);
					// Same progress rule as the backup: every second record and the one matching
					// count.
					if (i % 2 == 0 || i == count) {
						if (mRecoveryListener != null) {
							mRecoveryListener.onRecoveryListener(i,
									entity.getNameId());
						}
					}
				} else {
					// A stop also returns true, so the result does not tell a stopped restore from
					// a full one.
					return true;
				}
			}
		}
		if(count==0){
			if (mRecoveryListener != null) {
				mRecoveryListener.onRecoveryListener(0,
						null);
			}
		}
		return true;
	}

	private ArrayList<SmsEntity> parseVmg() {
		ArrayList<SmsEntity> l = new ArrayList<SmsEntity>();
		int i = 0;
		int end = 0;
		File smsFile = new File(filePath);
		if (!smsFile.exists()) {
			return l;
		}
		String smsContent = BackupUtil.readFileToString(filePath);
		// Walks from marker to marker: i is 0, then the previous END:VMG, and searching from i
		// plus END's length skips that marker, so each slice holds the previous END, the next
		// BEGIN and one record's fields.
		while (true) {
			end = smsContent.indexOf(END, i + END.length());
			if (end == -1) {
				break;
			}
			String oneSms = smsContent.substring(i, end);
			i = end;
			int contentBegin1 = oneSms.indexOf(TYPE) + TYPE.length();
			int contentBegin2 = oneSms.indexOf(DATE) + DATE.length();
			int contentBegin3 = oneSms.indexOf(NAMEID) + NAMEID.length();
			int contentBegin4 = oneSms.indexOf(TEXT) + TEXT.length();
			// The read line is the record's last, so a body that holds "read:" is not taken for it.
			int contentBegin5 = oneSms.lastIndexOf(READ) + READ.length();
			int contentBegin6 = oneSms.indexOf(ADDRESS) + ADDRESS.length();
			// A value runs to the first CRLF after its prefix, matching the one-field-per-line
			// layout SmsBackup writes; the body runs to the read line, so it keeps its line breaks.
			int contentEnd1 = oneSms.indexOf("\r\n", contentBegin1);
			int contentEnd2 = oneSms.indexOf("\r\n", contentBegin2);
			int contentEnd3 = oneSms.indexOf("\r\n", contentBegin3);
			int contentEnd4 = oneSms.lastIndexOf("\r\n" + READ);
			int contentEnd5 = oneSms.indexOf("\r\n", contentBegin5);
			int contentEnd6 = oneSms.indexOf("\r\n", contentBegin6);
			// Each value runs from just past its prefix to the end found above; the parser relies
			// on all six prefixes being present, as SmsBackup writes them.
			String type = oneSms.substring(contentBegin1, contentEnd1);
			String date = oneSms.substring(contentBegin2, contentEnd2);
			String nameId = oneSms.substring(contentBegin3, contentEnd3);
			String smsbody = oneSms.substring(contentBegin4, contentEnd4);
			String read = oneSms.substring(contentBegin5, contentEnd5);
			String address = oneSms.substring(contentBegin6, contentEnd6);
			// The parsed nameId is passed twice, and the id line is never read.
			SmsEntity sms = new SmsEntity(nameId, smsbody, address, date,
					nameId, type,read);
			l.add(sms);
		}
		return l;
	}

}
