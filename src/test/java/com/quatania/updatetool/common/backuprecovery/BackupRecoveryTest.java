/*
 * Calls the backup and recovery classes directly on the application, seeding the phone with
 * DataJobsTest's helpers. A test typically backs up into one cache folder, wipes the providers and
 * the phone folder with StartApp.phoneParts, restores, and then compares sorted provider dumps,
 * progress sequences or the tool log. Covered are the vmg, vcl and vcf round trips, failing on an
 * unwritable target, how progress is reported and stopped, and the root and installer paths for
 * apps.
 */
package com.quatania.updatetool.common.backuprecovery;

import static com.quatania.updatetool.view.DataJobsTest.APP;
import static com.quatania.updatetool.view.DataJobsTest.SMS;
import static com.quatania.updatetool.view.DataJobsTest.app;
import static com.quatania.updatetool.view.DataJobsTest.contact;
import static com.quatania.updatetool.view.DataJobsTest.dump;
import static com.quatania.updatetool.view.DataJobsTest.insert;
import static com.quatania.updatetool.view.DataJobsTest.phone;
import static com.quatania.updatetool.view.DataJobsTest.phoneData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;

import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.backuprecovery.app.AppBackup;
import com.quatania.updatetool.common.backuprecovery.app.AppRecovery;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallRecovery;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactRecovery;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsRecovery;
import com.quatania.updatetool.view.RecoveryDataActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the data jobs rest on: the backup files' round trips, progress, the app branches. */
@RunWith(RobolectricTestRunner.class)
public class BackupRecoveryTest {
	/**
	 * Every backup and recovery in a test uses this folder, so a recovery reads exactly the files
	 * that the earlier backup in the same test wrote.
	 */
	private final String dir = new File(app().getCacheDir(), "backup").getPath();

	private static String read(File f) throws Exception {
		// Uses the platform default charset, which is enough for the ASCII contents compared here.
		return new String(Files.readAllBytes(f.toPath()));
	}

	@Test
	public void everyKindOfFieldComesBackFromVcfVmgAndVcl() throws Exception {
		phone(true);
		// On top of phone(true)'s 3 SMS, 2 calls and 2 contacts, rows with odd fields are added.
		// This one has a person id and a one-character Chinese body.
		insert(SMS, "address", "13800000001", "person", 1, "date", 1700000500000L, "read", 1, "type", 1, "body", "好");
		// A body with a CR LF line break, which must survive the message file unchanged.
		insert(SMS, "address", "10010", "date", 1700000700000L, "read", 1, "type", 1, "body", "Meter read: 0\r\nPay by Friday");
		// A call with no number and no name, so null columns must come back as null after the
		// round trip.
		insert(Calls.CONTENT_URI, "date", 1700000800000L, "duration", 0, "type", 3, "new", 0);
		// Contact ids run ahead of raw contact ids, as after contacts were joined and split again.
		Uri gone = insert(Contacts.CONTENT_URI);
		app().getContentResolver().delete(gone, "_id = " + ContentUris.parseId(gone), null);
		// Fills every name part, plus TYPE_CUSTOM phone and email rows whose label is in data3,
		// work postal fields, an organization and a website, so each kind of field passes through
		// the vcf.
		contact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, "data1", "Ann B Lee, Jr", "data2", "Ann",
				"data3", "Lee", "data4", "Dr", "data5", "B", "data6", "Jr", "data7", "an", "data9", "li" },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "1", "data2", Phone.TYPE_FAX_WORK },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "2", "data2", Phone.TYPE_PAGER },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "3", "data2", Phone.TYPE_OTHER },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "4", "data2", Phone.TYPE_CUSTOM, "data3", "船" },
				new Object[] { Email.CONTENT_ITEM_TYPE, "data1", "a@w.org", "data2", Email.TYPE_WORK },
				new Object[] { Email.CONTENT_ITEM_TYPE, "data1", "a@o.org", "data2", Email.TYPE_OTHER },
				new Object[] { Email.CONTENT_ITEM_TYPE, "data1", "a@c.org", "data2", Email.TYPE_CUSTOM, "data3", "Club" },
				new Object[] { StructuredPostal.CONTENT_ITEM_TYPE, "data2", StructuredPostal.TYPE_WORK,
						"data4", "2 Side Rd", "data5", "PO 9", "data7", "深圳", "data8", "广东", "data9", "518000" },
				new Object[] { Organization.CONTENT_ITEM_TYPE, "data1", "ACME", "data4", "Engineer" },
				new Object[] { Website.CONTENT_ITEM_TYPE, "data1", "http://ann.example.org" });
		// Type 3 is a draft. The backup leaves it out (checked at 378), so it is also removed from
		// the expected rows at 383.
		insert(SMS, "address", "13800000009", "date", 1700000600000L, "read", 1, "type", 3, "body", "draft");
		// Taken before the backup, as sorted text without SMS or call _id values.
		List<String> data = phoneData();
		new SmsBackup(app(), dir).backup();
		new CallBackup(app(), dir).backup();
		new ContactBackup(app(), dir).backup();
		assertFalse(read(new File(dir, "sms.vmg")).contains("draft"));
		// Registering the providers again leaves them empty, so whatever is found afterwards came
		// from the three files.
		StartApp.phoneParts(true);
		new SmsRecovery(app(), dir).recovery();
		new CallRecovery(app(), dir).recovery();
		new ContactRecovery(app(), dir).recovery();
		data.removeIf(row -> row.contains("body=draft"));
		assertEquals(data, phoneData());
	}

	@Test
	public void aBackupThatCannotWriteItsFileFails() throws Exception {
		phone(true);
		// A plain file where the backup expects a folder, so the backup files cannot be created
		// beneath it and backup() must return false.
		File notFolder = new File(app().getCacheDir(), "file");
		notFolder.createNewFile();
		assertFalse(new SmsBackup(app(), notFolder.getPath()).backup());
		assertFalse(new CallBackup(app(), notFolder.getPath()).backup());
	}

	/**
	 * Records only the index passed to each listener call; the name argument is ignored.
	 */
	private static List<Integer> progress(BaseBackup b) {
		final List<Integer> seen = new ArrayList<Integer>();
		b.setBackupListener((i, name) -> seen.add(i));
		b.backup();
		return seen;
	}

	private static List<Integer> progress(BaseRecovery r) {
		final List<Integer> seen = new ArrayList<Integer>();
		r.setRecoveryListener((i, name) -> seen.add(i));
		r.recovery();
		return seen;
	}

	@Test
	public void progressReportsEverySecondItemAndTheLastAndStopEndsARestore() throws Exception {
		phone(true);
		// With 3 SMS the reports come at 2 (every second item) and 3 (the last). With 2 calls the
		// second item is also the last, so 2 appears only once.
		assertEquals("[2, 3]", progress(new SmsBackup(app(), dir)).toString());
		assertEquals("[2]", progress(new CallBackup(app(), dir)).toString());
		// Contacts and apps report from other starting points: 1 and 2 for the two contacts, and 0
		// then 1 for the single app.
		assertEquals("[1, 2]", progress(new ContactBackup(app(), dir)).toString());
		assertEquals("[0, 1]", progress(new AppBackup(app(), dir)).toString());
		// Wipes the phone but installs the app again, so each restore reads the files just written
		// into an empty store.
		StartApp.phoneParts(true, APP);
		assertEquals("[2, 3]", progress(new SmsRecovery(app(), dir)).toString());
		assertEquals("[2]", progress(new CallRecovery(app(), dir)).toString());
		// A contact restore reports only 2, unlike the contact backup's 1 and 2.
		assertEquals("[2]", progress(new ContactRecovery(app(), dir)).toString());
		assertEquals("[0, 1]", progress(new AppRecovery(app(), dir)).toString());
		// Stopped at its first report (the second message), a restore inserts no more.
		StartApp.phoneParts(true, APP);
		final SmsRecovery sms = new SmsRecovery(app(), dir);
		// stop() is called from inside the first report, which arrives at index 2, so exactly 2
		// messages end up inserted.
		sms.setRecoveryListener((i, name) -> sms.stop());
		sms.recovery();
		assertEquals(2, dump(SMS, "body").size());
		// An empty phone and an empty backup still report once.
		String empty = new File(dir, "empty").getPath();
		assertEquals("[0]", progress(new CallBackup(app(), empty)).toString());
		assertEquals("[0]", progress(new ContactBackup(app(), empty)).toString());
		assertEquals("[0]", progress(new CallRecovery(app(), empty)).toString());
		assertEquals("[0]", progress(new ContactRecovery(app(), empty)).toString());
		assertEquals("[0]", progress(new AppRecovery(app(), empty)).toString());
	}

	@Test
	public void appsWithRootKeepTheirDataAndWithoutRootGoThroughTheInstaller() throws Exception {
		// phone returns the phone's root folder, where su.log and tools.log are written.
		File root = phone(true);
		new AppBackup(app(), dir).backup();
		// The app's apk is copied as app/<package>.apk inside the backup folder.
		assertEquals("apk of " + APP, read(new File(dir, "app/" + APP + ".apk")));
		StartApp.phoneParts(true, APP);
		new AppRecovery(app(), dir).recovery();
		// With root the restore runs pm install -r on the backed-up apk and then chowns the data
		// folder to 10100, the uid that phoneParts gives the first app (10100 + 0).
		assertEquals("pm install -r " + dir + "/app/" + APP + ".apk\nchown -R 10100:10100 " + root + "/data/data/" + APP
				+ "\n", read(new File(root, "tools.log")));
		assertEquals("<map />", read(new File(root, "data/data/" + APP + "/shared_prefs/settings.xml")));

		// phone(false) empties the root folder again, removing the rooted run's logs, and sets the
		// flag that makes su refuse. That is why 459 can require that neither log exists.
		phone(false);
		String plain = new File(dir, "noroot").getPath();
		new AppBackup(app(), plain).backup();
		// Without root the backup folder holds only the apk.
		assertEquals("[" + APP + ".apk]", Arrays.toString(new File(plain, "app").list()));
		// Its caller is a screen: the installer opens from it.
		Activity screen = Robolectric.buildActivity(RecoveryDataActivity.class).setup().get();
		// Given an Activity as its context, the restore can start the installer screen.
		new AppRecovery(screen, plain).recovery();
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + plain + "/app/" + APP + ".apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertFalse(new File(root, "su.log").exists() || new File(root, "tools.log").exists());
	}
}
