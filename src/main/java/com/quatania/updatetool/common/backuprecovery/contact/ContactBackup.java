/*
 * Exports every contact in the Android contacts provider into one vCard file, contact.vcf, under
 * the save path. backup() and backupToSDcard() first stream the provider's own vCard for each
 * contact through Contacts.CONTENT_VCARD_URI. If that pass returns false and stop is not set, they
 * rebuild the whole file as vCard 2.1 text. This second pass reads each contact's Data rows
 * through Query and the per-field builders: name, phones, emails, addresses, organization,
 * website, note and photo. Both passes report a running contact number to mBackupListener and
 * check the inherited stop flag before each contact.
 */
package com.quatania.updatetool.common.backuprecovery.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.quatania.updatetool.common.backuprecovery.BaseBackup;
import com.quatania.updatetool.common.backuprecovery.contact.vcard.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ContactBackup extends BaseBackup{
	/**
	 * count is read once when the object is built and is not refreshed by later backups.
	 */
	private Context context;
	private int count;
	private String savePath;
	/**
	 * savePath + "/contact.vcf"; only the two-argument constructor sets this and savePath. With
	 * the one-argument constructor, new File(null) throws inside each backup pass, which is
	 * caught, so a backup returns false.
	 */
	private String filePath;
	public ContactBackup(Context context) {
		this.context = context;
		count = Count();
	}

	public ContactBackup(Context context, String savePath) {
		this.context = context;
		this.savePath = savePath;
		filePath = savePath + "/" + "contact.vcf";
		count = Count();
	}

	/**
	 * A stop during the first pass makes this return true and skips the fallback, because
	 * backupSystemAPI returns false and stop is then true.
	 */
	@Override
	public boolean backup() {
		if (backupSystemAPI() || stop)
			return true;
		if (backupMyAPI())
			return true;
		return false;
	}

	@Override
	public int getCount(){
		return count;
	}
	
	/**
	 * Counts rows in the contacts table and returns 0 when the provider returns a null cursor.
	 */
	private int Count() {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query( Contacts.CONTENT_URI, null, null, null, null);
		if(cur!=null){
			int n = cur.getCount();
			cur.close();
			return n;
		}
		
		return 0;
	}
	
	/**
	 * Same flow as backup(), but synchronized, so calls on one instance run one after another.
	 */
	public synchronized boolean backupToSDcard() {
		if (backupSystemAPI() || stop)
			return true;
		if (backupMyAPI())
			return true;
		return false;
	}
	
	private  boolean backupSystemAPI(){
		// Clears any earlier stop request so that a previous cancel does not end this run at once.
		// backupMyAPI does not clear it, so it sees only a stop raised during this pass.
		stop = false;
		ContentResolver cr = context.getContentResolver();
		Cursor cur = null;
		try{
			cur = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (cur == null){
			return false;
		}
		// The null projection returns all columns, including the lookup key used to address each
		// contact's vCard.
		int columnIndex = cur.getColumnIndex(Contacts.LOOKUP_KEY);
		FileOutputStream fout = null;
		FileInputStream fin = null;
		try {
			File backFolder = new File(savePath);
			if (!backFolder.exists()) backFolder.mkdirs();
			File backupFile = new File(filePath);
			if (!backupFile.exists()) backupFile.createNewFile();
			// Opening without append truncates the file, so each run replaces the last backup. The
			// fallback pass reopens it the same way, which discards anything this pass wrote
			// before failing.
			fout = new FileOutputStream(backupFile);
			int i = 0;
			byte[] buffer = new byte[1024];
			while (cur.moveToNext()) {
				// Returning here runs the finally block, which closes the cursor and streams; the
				// file keeps the cards written so far.
				if(stop) return false;
				i++;
				String lookupKey = cur.getString(columnIndex);
				Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI,
						lookupKey);
				// The provider produces the vCard text for this lookup key, and the bytes are
				// appended verbatim. A contact the provider cannot export throws, which fails this
				// whole pass.
				AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
				fin = fd.createInputStream();
				int len = -1;
				while ((len = fin.read(buffer)) != -1) {
					fout.write(buffer, 0, len);
				}
				fin.close();
				// i counts from 1, so the third contact written reports 3.
				if (mBackupListener != null)
					mBackupListener.onBackupListener(i, null);
			}
			// With no contacts at construction the loop never calls back, so one call with 0 still
			// signals completion. This test uses the stored count, not this cursor's size.
			if (count==0&&mBackupListener != null)
				mBackupListener.onBackupListener(0, null);
			fout.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
			try {
				if (fin != null) fin.close();
				if (fout != null) fout.close();
			} catch (Exception e) {
			}
		}

		return false;
	}
	
	private  boolean backupMyAPI(){
		// Only the contact id is needed here, because each field is fetched by a separate Data
		// query keyed on it.
		String[] contact_Projection = new String[] {Contacts._ID};
		
		ContentResolver cr = context.getContentResolver();
		Cursor cur = null;
		try{
			cur = cr.query(Contacts.CONTENT_URI,contact_Projection, null, null, null);
		}catch(Exception e){
			e.printStackTrace();
		}
		if (cur == null){
			return false;
		}
		int columnIndex = cur.getColumnIndex(Contacts._ID);
		FileOutputStream fout = null;
		try {
			File backFolder = new File(savePath);
			if (!backFolder.exists()) backFolder.mkdirs();
			File backupFile = new File(filePath);
			if (!backupFile.exists()) backupFile.createNewFile();
			fout = new FileOutputStream(backupFile);
			int i = 0;
			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs and the file stays empty.
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				if(stop) return false;
				i++;
				String contactId = cur.getString(columnIndex);
				// Each card is a fixed vCard 2.1 header and footer around the field sections, with
				// every line ending in CRLF.
				String first_BODY = "BEGIN:VCARD\r\nVERSION:2.1\r\n";
				String last_BODY = "END:VCARD\r\n";
				// Each builder returns an empty string when the contact has no rows of its kind,
				// so absent fields add no lines.
				String name_BODY = getUserName(context, contactId);
				String phoneNum_BODY = getPhoneNum(context,
						contactId);
				String email_BODY = getEmail(context, contactId);
				String address_BODY = getAddress(context,
						contactId);
				String organization_BODY = getOrganization(context,
						contactId);
				String website_BODY = getWebsite(context, contactId);
				String note_BODY = getNote(context, contactId);
				String photo_BODY = getPhoto(context, contactId);
				// Sections are written in a fixed order: name, phones, emails, addresses,
				// organization, website, note, photo. getBytes() encodes with the platform default
				// charset.
				fout.write(first_BODY.getBytes());
				fout.write(name_BODY.getBytes());
				fout.write(phoneNum_BODY.getBytes());
				fout.write(email_BODY.getBytes());
				fout.write(address_BODY.getBytes());
				fout.write(organization_BODY.getBytes());
				fout.write(website_BODY.getBytes());
				fout.write(note_BODY.getBytes());
				fout.write(photo_BODY.getBytes());
				fout.write(last_BODY.getBytes());
				if (mBackupListener != null)
					mBackupListener.onBackupListener(i, null);
				cur.moveToNext();
			}
			fout.close();
			cur.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cur.close();
			try {
				if (fout != null) fout.close();
			} catch (Exception e) {
			}
		}

		return false;
	}
	
	/**
	 * Runs a selection with no arguments and moves a non-empty result to its first row. Callers
	 * still call moveToFirst themselves and close the cursor.
	 */
	public final static Cursor Query(Context mContext, Uri uri,
			String[] projection, String selection, String sortOrder) {
		Cursor cursor = null;
		ContentResolver cResoler = mContext.getContentResolver();
		try {
			cursor = cResoler
					.query(uri, projection, selection, null, sortOrder);
		} catch (RuntimeException e) {
		}
		if (cursor.getCount() > 0)
			cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Uses only the first StructuredName row. For example, given "Ana", family "Ruiz" and suffix
	 * "Jr." give "N:Ruiz;Ana;;;Jr." and "FN:Ana Ruiz, Jr.". Here the contact id is compared
	 * unquoted, while the phone and email queries quote it.
	 */
	private final String getUserName(Context context, String mContactId) {
		String name_BODY = "";
		String[] name_PROJECTION = {StructuredName.PREFIX,
					StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
					StructuredName.FAMILY_NAME, StructuredName.SUFFIX,
					StructuredName.PHONETIC_FAMILY_NAME,
					StructuredName.PHONETIC_GIVEN_NAME,
					StructuredName.PHONETIC_MIDDLE_NAME, StructuredName.RAW_CONTACT_ID};

		Cursor cursorname = Query(context, Data.CONTENT_URI, name_PROJECTION,
				Data.MIMETYPE + " = '" + StructuredName.CONTENT_ITEM_TYPE+ "' and "+ StructuredName.CONTACT_ID+ " = " + mContactId, null);
		if (cursorname.getCount() > 0) {
			cursorname.moveToFirst();
			String prefix_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.PREFIX));
			String family_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.FAMILY_NAME));
			String middle_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.MIDDLE_NAME));
			String given_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.GIVEN_NAME));
			String suffix_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.SUFFIX));
			String phonetic_family_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));
			String phonetic_middle_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
			String phonetic_given_name = cursorname.getString(cursorname
					.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
			// Null parts become empty strings, so the N line always keeps all five
			// semicolon-separated slots.
			if(prefix_name == null){
				prefix_name = "";
			}
			if(family_name == null){
				family_name = "";
			}
			if(middle_name == null){
				middle_name = "";
			}
			if(given_name == null){
				given_name = "";
			}
			if(suffix_name == null){
				suffix_name = "";
			}
			if(phonetic_family_name == null){
				phonetic_family_name = "";
			}
			if(phonetic_middle_name == null){
				phonetic_middle_name = "";
			}
			if(phonetic_given_name == null){
				phonetic_given_name = "";
			}
			
			/*------------write to body-----------------*/
			name_BODY = "N:" + family_name + ";" + given_name + ";" + middle_name + ";" + prefix_name + ";" + suffix_name +"\r\n";
			name_BODY += "FN:";
			
			// Given and middle names each carry a trailing space. If the family name is empty, the
			// FN line ends in that space, for example "FN:Ana ".
			if( given_name.length() != 0 ){
				name_BODY += given_name + " ";
			}
			if( middle_name.length() != 0 ){
				name_BODY += middle_name + " ";
			}
			if( family_name.length() != 0 ){
				name_BODY += family_name;
			}
			if( suffix_name.length() != 0 ){
				name_BODY += ", " + suffix_name;
			}
			name_BODY += "\r\n";
				
			// Phonetic lines use X- properties and are written only for non-empty values.
			if( phonetic_given_name.length() != 0 ){
				name_BODY += "X-PHONETIC-FIRST-NAME:" + phonetic_given_name + "\r\n";
			}
			if( phonetic_middle_name.length() != 0 ){
				name_BODY += "X-PHONETIC-MIDDLE-NAME:" + phonetic_middle_name  + "\r\n";
			}
			if( phonetic_family_name.length() != 0 ){
				name_BODY += "X-PHONETIC-LAST-NAME:" + phonetic_family_name + "\r\n";
			}
		}
		cursorname.close();
		return name_BODY;
	}

	/**
	 * Writes one TEL line for each phone row whose number is not null, with parameters chosen by
	 * Phone.TYPE.
	 */
	private  String getPhoneNum(Context context ,String mContactId){

		String[] phone_PROJECTION = new String[] { Phone.NUMBER, Phone.LABEL,
					Phone.TYPE };
		Cursor cursorPhone = Query(context, Data.CONTENT_URI, phone_PROJECTION,
				Data.MIMETYPE + " = '" + Phone.CONTENT_ITEM_TYPE + "' and "
						+ Phone.CONTACT_ID + " = '" + mContactId + "'", null);

		String phoneNum_BODY = "";
		cursorPhone.moveToFirst();
		while (!cursorPhone.isAfterLast()) {
			String phoneNum = cursorPhone.getString(cursorPhone
					.getColumnIndex(Phone.NUMBER));
			if( phoneNum != null ){
				int phoneType = cursorPhone.getInt(cursorPhone
						.getColumnIndex(Phone.TYPE));

				/*------------write to body-----------------*/
				switch (phoneType) {
					case Phone.TYPE_HOME :
						phoneNum_BODY += "TEL;HOME:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_MOBILE :
						phoneNum_BODY += "TEL;CELL:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_WORK :
						phoneNum_BODY += "TEL;WORK:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_FAX_WORK :
						phoneNum_BODY += "TEL;WORK;FAX:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_FAX_HOME :
						phoneNum_BODY += "TEL;HOME;FAX:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_PAGER :
						phoneNum_BODY += "TEL;PAGER:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_OTHER :
						phoneNum_BODY += "TEL;VOICE:" + phoneNum + "\r\n";
						break;
					// Custom types put the user's label into an X- parameter, for example label
					// "Boat" gives "TEL;X-Boat:555".
					case Phone.TYPE_CUSTOM :
						String label = cursorPhone.getString(cursorPhone
								.getColumnIndex(Phone.LABEL));
						phoneNum_BODY += "TEL;X-"+label+":" + phoneNum + "\r\n";
						break;
					// Callback, radio, TTY/TDD and assistant numbers have no matching parameter
					// here and are written as "TEL;:" followed by the number.
					case Phone.TYPE_CALLBACK :
						phoneNum_BODY += "TEL;:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_CAR :
						phoneNum_BODY += "TEL;CAR:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_COMPANY_MAIN:
						phoneNum_BODY += "TEL;WORK;PREF:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_ISDN:
						phoneNum_BODY += "TEL;ISDN:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_MAIN :
						phoneNum_BODY += "TEL;PREF:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_OTHER_FAX :
						phoneNum_BODY += "TEL;FAX:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_RADIO :
						phoneNum_BODY += "TEL;:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_TELEX :
						phoneNum_BODY += "TEL;TLX:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_TTY_TDD :
						phoneNum_BODY += "TEL;:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_WORK_MOBILE:
						phoneNum_BODY += "TEL;WORK;CELL:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_WORK_PAGER:
						phoneNum_BODY += "TEL;WORK;PAGER:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_MMS :
						phoneNum_BODY += "TEL;MSG:" + phoneNum + "\r\n";
						break;
					case Phone.TYPE_ASSISTANT:
						phoneNum_BODY += "TEL;:" + phoneNum + "\r\n";
						break;
					// Types not listed above are written as cell numbers.
					default :
						phoneNum_BODY += "TEL;CELL:" + phoneNum + "\r\n";
				}
			}
			cursorPhone.moveToNext();
		}
		cursorPhone.close();
		return phoneNum_BODY;
	}

	/**
	 * Writes one EMAIL line per non-null address. Other gets no parameter, custom uses an X-
	 * label, and unknown types are marked CELL.
	 */
	private  String getEmail(Context context, String mContactId){
		String[] email_PROJECTION = new String[] { Email.DATA, Email.LABEL,
				Email.TYPE };

		Cursor cursorEmail = Query(context, Data.CONTENT_URI, email_PROJECTION,
				Data.MIMETYPE + " = '" + Email.CONTENT_ITEM_TYPE + "' and "
						+ Email.CONTACT_ID + " = '" + mContactId + "'",
				null);

		String email_BODY = "";
		cursorEmail.moveToFirst();
		while (!cursorEmail.isAfterLast()) {
			String email = cursorEmail.getString(cursorEmail
					.getColumnIndex(Email.DATA));
			if( email != null ){
				int emailType = cursorEmail.getInt(cursorEmail
						.getColumnIndex(Email.TYPE));

				switch (emailType) {
					case Email.TYPE_CUSTOM :
						String label = cursorEmail.getString(cursorEmail
								.getColumnIndex(Email.LABEL));
						email_BODY += "EMAIL;X-"+label+":" + email + "\r\n";
						break;
					case Email.TYPE_HOME :
						email_BODY += "EMAIL;HOME:" + email + "\r\n";
						break;
					case Email.TYPE_WORK :
						email_BODY += "EMAIL;WORK:" + email + "\r\n";
						break;
					case Email.TYPE_OTHER :
						email_BODY += "EMAIL:" + email + "\r\n";
						break;
					case Email.TYPE_MOBILE :
						email_BODY += "EMAIL;CELL:" + email + "\r\n";
						break;
					default :
						email_BODY += "EMAIL;CELL:" + email + "\r\n";
						break;
				}
				
			}
			cursorEmail.moveToNext();
		}
		cursorEmail.close();
		return email_BODY;
	}

	/**
	 * Writes one ADR line for each postal row that has at least one of its seven parts set. Rows
	 * where all of them are null are skipped.
	 */
	private  String getAddress(Context context, String mContactId){
		String[] add_PROJECTION = new String[] { StructuredPostal.FORMATTED_ADDRESS,
				StructuredPostal.LABEL, StructuredPostal.STREET,
				StructuredPostal.POBOX, StructuredPostal.NEIGHBORHOOD,
				StructuredPostal.CITY, StructuredPostal.REGION,
				StructuredPostal.POSTCODE, StructuredPostal.COUNTRY,
					 StructuredPostal.TYPE};

		Cursor cursorAddress = Query(context, Data.CONTENT_URI,
				add_PROJECTION, Data.CONTACT_ID+ " = " + mContactId+ " and " + Data.MIMETYPE + " = '" 
				+StructuredPostal.CONTENT_ITEM_TYPE + "'",null);

		String address_BODY = "";
		cursorAddress.moveToFirst();
		while (!cursorAddress.isAfterLast()) {
				String street = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.STREET));
				String po_box = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.POBOX));
				String neighborhood = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.NEIGHBORHOOD));
				String city = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.CITY));
				String region = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.REGION));
				String postCode = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.POSTCODE));
				String country = cursorAddress.getString(cursorAddress
						.getColumnIndex(StructuredPostal.COUNTRY));
			if(street != null || po_box != null || neighborhood != null || city != null || region != null || postCode != null || country != null ){
				if(street == null){
					street = "";
				}
				if(po_box == null){
					po_box = "";
				}
				if(neighborhood == null){
					neighborhood = "";
				}
				if(city == null){
					city = "";
				}
				if(region == null){
					region = "";
				}
				if(postCode == null){
					postCode = "";
				}
				if(country == null){
					country = "";
				}

				// The type prefix goes first, then the value is appended after the switch. Each
				// case adds only the property name and parameter.
				int type = cursorAddress.getInt(cursorAddress
						.getColumnIndex(StructuredPostal.TYPE));
				switch (type) {
					case StructuredPostal.TYPE_CUSTOM :
						String label = cursorAddress.getString(cursorAddress
								.getColumnIndex(StructuredPostal.LABEL));
						address_BODY += "ADR;X-"+label+":" + "";
						break;
					case StructuredPostal.TYPE_HOME :
						address_BODY += "ADR;HOME:" + "";
						break;
					case StructuredPostal.TYPE_WORK :
						address_BODY += "ADR;WORK:" + "";
						break;
					case StructuredPostal.TYPE_OTHER :
						address_BODY += "ADR:" + "";
						break;
					default :
						address_BODY += "ADR;HOME:" + "";
						break;
				}
				// The value order is PO box, an empty slot, street, city plus neighborhood,
				// region, postcode, country. City "Lyon" with neighborhood "Croix" gives "Lyon
				// Croix". When either part is empty the two are joined with no space, leaving just
				// the one that is set.
				if(city.length() != 0 && neighborhood.length() != 0){
					address_BODY += po_box + ";;" + street+ ";" + city + " " + neighborhood
							 + ";" + region
							+ ";" + postCode + ";" + country + "\r\n";
				}else{
					address_BODY += po_box + ";;" + street+ ";" + city + neighborhood
							 + ";" + region
							+ ";" + postCode + ";" + country + "\r\n";
				}
			}
			cursorAddress.moveToNext();
		}
		cursorAddress.close();
		return address_BODY;
	}

	/**
	 * Each organization row can add an ORG line, a TITLE line, or both, independently of each
	 * other.
	 */
	private static final String getOrganization(Context context,String mContactId){
		String[] organization_PROJECTION = new String[] {
				Organization.COMPANY, Organization.TITLE, Organization.TYPE };
		Cursor cursorOrganization = Query(context, Data.CONTENT_URI,organization_PROJECTION,
						Data.CONTACT_ID + " = " + mContactId + " and " + Data.MIMETYPE + " = '" + Organization.CONTENT_ITEM_TYPE + "'", null);

		String organization_BODY = "";
		cursorOrganization.moveToFirst();
		while (!cursorOrganization.isAfterLast()) {
			String company = cursorOrganization.getString(cursorOrganization
					.getColumnIndex(Organization.COMPANY));
			String title = cursorOrganization.getString(cursorOrganization
					.getColumnIndex(Organization.TITLE));
			if( company != null ){
				organization_BODY += "ORG:" + company + "\r\n";
			}
			if( title != null ){
				organization_BODY += "TITLE:" + title + "\r\n";
			}
			cursorOrganization.moveToNext();
		}
		cursorOrganization.close();
		return organization_BODY;
	}

	/**
	 * Writes one URL line for each non-null website row.
	 */
	private static final String getWebsite(Context context ,String mContactId){
		String[] website_PROJECTION = new String[] { Website.URL };
		Cursor cursorWebsite = Query(context, Data.CONTENT_URI,website_PROJECTION,
				Data.CONTACT_ID + " = " + mContactId + " and " + Data.MIMETYPE + " = '" + Website.CONTENT_ITEM_TYPE + "'",null);

		String website_BODY = "";
		cursorWebsite.moveToFirst();
		while (!cursorWebsite.isAfterLast()) {
			String website = cursorWebsite.getString(cursorWebsite
					.getColumnIndex(Website.URL));
			if( website != null ){
				website_BODY += "URL:" + website + "\r\n";
			}
			cursorWebsite.moveToNext();
		}
		cursorWebsite.close();
		return website_BODY;
	}

	/**
	 * Writes one NOTE line for each non-null note row; the note text is copied as it is.
	 */
	private static final String getNote(Context context,String mContactId){
		String[] note_PROJECTION = new String[] { Note.NOTE };
		Cursor cursorNote = Query(context, Data.CONTENT_URI, note_PROJECTION,
				Data.CONTACT_ID + " = " + mContactId + " and " + Data.MIMETYPE + " = '" + Note.CONTENT_ITEM_TYPE + "'", null);

		String note_BODY = "";
		cursorNote.moveToFirst();
		while (!cursorNote.isAfterLast()) {
			String note = cursorNote.getString(cursorNote
					.getColumnIndex(Note.NOTE));
			if(note != null){
				note_BODY += "NOTE:" + note + "\r\n";
			}
			cursorNote.moveToNext();
		}
		cursorNote.close();
		return note_BODY;
	}

	/**
	 * Encodes only the first photo row's blob with the bundled Base64 encoder and writes it as an
	 * inline JPEG property. Nothing is written when the encoder returns null.
	 */
	private static String getPhoto(Context context, String mContactId){
		String[] photo_PROJECTION = new String[]{ Photo.PHOTO};
		Cursor cursorPhoto = Query(context, Data.CONTENT_URI, photo_PROJECTION,
				Data.CONTACT_ID + " = " + mContactId+ " and " + Data.MIMETYPE + " = '" + Photo.CONTENT_ITEM_TYPE + "'", null);
		
		String photo_BODY = "";
		if(cursorPhoto.getCount() > 0 ){
			cursorPhoto.moveToFirst();
			byte[] photo = cursorPhoto.getBlob(cursorPhoto.getColumnIndex(Photo.PHOTO));
			byte[] encoded = Base64.encodeBase64(photo);
			if(encoded != null){
				// The extra blank line after the encoded data ends the photo value before
				// END:VCARD.
				photo_BODY += "PHOTO;ENCODING=BASE64;JPEG:"
					+  new String(encoded)+"\r\n" +"\r\n";
			}
		}
		cursorPhoto.close();
		return photo_BODY;
	}
}
