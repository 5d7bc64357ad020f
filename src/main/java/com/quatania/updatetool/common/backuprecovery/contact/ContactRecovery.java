/*
 * Restores contacts from a vCard text file. The constructor reads the whole file once into lines
 * and counts its begin lines. recovery then walks those lines: it joins folded lines, parses each
 * property into name, organization or data values, and sends one batch per card through the
 * ContentResolver. The ops list and the name and org values hold the current card's state; they
 * are reset at each begin line and flushed at the end line, so properties must sit inside a
 * begin/end pair. Progress goes to mRecoveryListener.
 */
package com.quatania.updatetool.common.backuprecovery.contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Base64;

import com.quatania.updatetool.common.backuprecovery.BackupUtil;
import com.quatania.updatetool.common.backuprecovery.BaseRecovery;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 联系人恢复：读取 ContactBackup 写下的 contact.vcf，每张名片插入为一个联系人
 */
public class ContactRecovery extends BaseRecovery {
	// ContactBackup 写的类型参数，下标即类型值；0 为自定义，写作 "X-标签"
	private static final String[] TEL_TYPES = { null, "HOME", "CELL", "WORK",
			"WORK;FAX", "HOME;FAX", "PAGER", "VOICE", "", "CAR", "WORK;PREF",
			"ISDN", "PREF", "FAX", "", "TLX", "", "WORK;CELL", "WORK;PAGER", "",
			"MSG" };
	private static final String[] EMAIL_TYPES = { null, "HOME", "WORK", "", "CELL" };
	private static final String[] ADR_TYPES = { null, "HOME", "WORK", "" };
	private Context mContext;
	public String filePath;
	private String[] lines;
	/**
	 * Number of lines equal to the vCard begin marker, used as the total for progress reports.
	 */
	private int count;
	/**
	 * Replaced at every begin line and applied at the matching end line.
	 */
	private ArrayList<ContentProviderOperation> ops;

	public ContactRecovery(Context context, String path) {
		mContext = context;
		filePath = path + "/contact.vcf";
		// 没有文件时读到 ""，名片数为 0
		lines = BackupUtil.readFileToString(filePath).split(BackupUtil.LINE_SEPARATOR);
		for (String line : lines) {
			if (line.equals(BackupUtil.BEGIN_VCARD)) {
				count++;
			}
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean recovery() {
		return recovery(mContext);
	}

	/**
	 * 停止时返回 false，全部插入完返回 true
	 */
	public boolean recovery(Context context) {
		ContentResolver cr = context.getContentResolver();
		ContentValues name = null, org = null;
		int i = 0;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n];
			// 接回折行：quoted-printable 的软换行以 "=" 结尾，照片 Base64 的续行以空格开头
			while (line.endsWith("=") && line.contains("QUOTED-PRINTABLE") && n + 1 < lines.length) {
				line = line.substring(0, line.length() - 1) + lines[++n];
			}
			while (n + 1 < lines.length && lines[n + 1].startsWith(" ")) {
				line += lines[++n].substring(1);
			}
			if (line.equals(BackupUtil.BEGIN_VCARD)) {
				// Stop is checked only here, so a card already started is always finished, and
				// cards inserted before the stop stay.
				if (stop) {
					return false;
				}
				// 批量操作 0 新建联系人，其余数据行引用它的 id
				ops = new ArrayList<ContentProviderOperation>();
				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, null)
						.withValue(RawContacts.ACCOUNT_NAME, null).build());
				name = new ContentValues();
				org = null;
				continue;
			}
			// Name parts arrive over several lines and the last organization stays open, so both
			// are added only here at the end line.
			if (line.equals(BackupUtil.END_VCARD)) {
				add(StructuredName.CONTENT_ITEM_TYPE, name);
				add(Organization.CONTENT_ITEM_TYPE, org);
				try {
					// A failed batch is only printed; the card still counts in i, so progress
					// keeps advancing.
					cr.applyBatch(ContactsContract.AUTHORITY, ops);
				} catch (Exception e) {
					e.printStackTrace();
				}
				i++;
				// 与短信、通话记录相同：每两张及最后一张报一次
				if ((i % 2 == 0 || i == count) && mRecoveryListener != null) {
					mRecoveryListener.onRecoveryListener(i,
							name.getAsString(StructuredName.DISPLAY_NAME));
				}
				continue;
			}
			int colon = line.indexOf(':');
			if (colon == -1) {
				continue;
			}
			// 名称;参数…:值，CHARSET、ENCODING 以外的参数连成类型串，如 "WORK;FAX"
			String[] p = line.substring(0, colon).split(";");
			String value = line.substring(colon + 1), type = "", charset = "UTF-8";
			boolean qp = false;
			// Index 0 is the property name, so parameters start at 1; "TEL;WORK;FAX:123" gives
			// type "WORK;FAX".
			for (int k = 1; k < p.length; k++) {
				if (p[k].startsWith("CHARSET=")) {
					charset = p[k].substring(8);
				} else if (p[k].equals("ENCODING=QUOTED-PRINTABLE")) {
					qp = true;
				} else if (!p[k].startsWith("ENCODING=")) {
					type += (type.length() == 0 ? "" : ";") + p[k];
				}
			}
			// A bad line (bad hex, unknown charset, bad Base64) is printed and skipped; the rest
			// of the card goes on.
			try {
				if (qp) {
					value = decode(value, charset);
				}
				// Limit -1 keeps trailing empty fields, so "Doe;John;;;" gives five parts and each
				// part keeps its position.
				String[] v = value.split(";", -1);
				ContentValues cv = new ContentValues();
				if (p[0].equals("N")) {
					put(name, v, StructuredName.FAMILY_NAME, StructuredName.GIVEN_NAME,
							StructuredName.MIDDLE_NAME, StructuredName.PREFIX,
							StructuredName.SUFFIX);
				} else if (p[0].equals("FN")) {
					put(name, new String[] { value.trim() }, StructuredName.DISPLAY_NAME);
				} else if (p[0].equals("X-PHONETIC-FIRST-NAME")) {
					name.put(StructuredName.PHONETIC_GIVEN_NAME, value);
				} else if (p[0].equals("X-PHONETIC-MIDDLE-NAME")) {
					name.put(StructuredName.PHONETIC_MIDDLE_NAME, value);
				} else if (p[0].equals("X-PHONETIC-LAST-NAME")) {
					name.put(StructuredName.PHONETIC_FAMILY_NAME, value);
				} else if (p[0].equals("TEL")) {
					cv.put(Phone.NUMBER, value);
					add(Phone.CONTENT_ITEM_TYPE, type(cv, type, TEL_TYPES, Phone.TYPE_OTHER));
				} else if (p[0].equals("EMAIL")) {
					cv.put(Email.DATA, value);
					add(Email.CONTENT_ITEM_TYPE, type(cv, type, EMAIL_TYPES, Email.TYPE_OTHER));
				} else if (p[0].equals("ADR")) {
					// 信箱;扩展地址;街道;城市（含街区）;省;邮编;国家
					put(cv, v, StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD,
							StructuredPostal.STREET, StructuredPostal.CITY,
							StructuredPostal.REGION, StructuredPostal.POSTCODE,
							StructuredPostal.COUNTRY);
					add(StructuredPostal.CONTENT_ITEM_TYPE,
							type(cv, type, ADR_TYPES, StructuredPostal.TYPE_OTHER));
				} else if (p[0].equals("ORG") || p[0].equals("TITLE")) {
					// 每个单位先写 ORG 再写 TITLE：遇到 ORG 或已有职位时另起一行
					if (org == null || p[0].equals("ORG") || org.containsKey(Organization.TITLE)) {
						add(Organization.CONTENT_ITEM_TYPE, org);
						org = new ContentValues();
					}
					org.put(p[0].equals("ORG") ? Organization.COMPANY : Organization.TITLE, value);
				} else if (p[0].equals("URL")) {
					cv.put(Website.URL, value);
					add(Website.CONTENT_ITEM_TYPE, cv);
				} else if (p[0].equals("NOTE")) {
					cv.put(Note.NOTE, value);
					add(Note.CONTENT_ITEM_TYPE, cv);
				} else if (p[0].equals("PHOTO")) {
					cv.put(Photo.PHOTO, Base64.decode(value, Base64.DEFAULT));
					add(Photo.CONTENT_ITEM_TYPE, cv);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// With no cards the listener still gets one call, with 0 and null.
		if (count == 0 && mRecoveryListener != null) {
			mRecoveryListener.onRecoveryListener(0, null);
		}
		return true;
	}

	// 加一行数据，属于本批新建的联系人；没有值时不加
	private void add(String mimeType, ContentValues values) {
		// A card without name lines leaves name empty, so no name row is added.
		if (values != null && values.size() > 0) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, mimeType).withValues(values).build());
		}
	}

	// 按次序把非空的各段放进对应的列
	private static void put(ContentValues cv, String[] v, String... columns) {
		// Stops at the shorter of the two arrays, so extra segments are ignored and missing ones
		// leave columns unset.
		for (int k = 0; k < columns.length && k < v.length; k++) {
			if (v[k].length() > 0) {
				cv.put(columns[k], v[k]);
			}
		}
	}

	// 类型串转回类型值，"X-标签" 为自定义并存标签；认不出的按“其他”。电话、邮箱、地址的 TYPE、LABEL 是同两列
	private static ContentValues type(ContentValues cv, String type, String[] types, int other) {
		// An exact match gives the list index as the type value, e.g. "CELL" is 2 and "WORK;FAX"
		// is 4 in the phone list.
		int t = Arrays.asList(types).indexOf(type);
		// "X-Gym" becomes the custom type with label "Gym", whatever indexOf found.
		if (type.startsWith("X-")) {
			t = Phone.TYPE_CUSTOM;
			cv.put(Phone.LABEL, type.substring(2));
		}
		cv.put(Phone.TYPE, t == -1 ? other : t);
		return cv;
	}

	// quoted-printable：=XX 是一个字节，再按 charset 转成文字
	private static String decode(String s, String charset) throws UnsupportedEncodingException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int k = 0; k < s.length(); k++) {
			// An "=" with fewer than two characters after it is written as a plain byte.
			if (s.charAt(k) == '=' && k + 2 < s.length()) {
				// Two hex digits become one byte; "a=3Db" gives the bytes a, 0x3D, b.
				out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
				k += 2;
			} else {
				out.write(s.charAt(k));
			}
		}
		return new String(out.toByteArray(), charset);
	}
}
