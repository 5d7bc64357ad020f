/*
 * Runs the data jobs as a user does (back up, restore, restore after a flash) through the app's
 * screens. It also holds the fixtures that BackupRecoveryTest imports: phone seeds the providers
 * and one app, dump and phoneData turn tables into sorted text, and backupTo writes a backup with
 * the four backup classes. A test compares a snapshot taken before the backup with one taken after
 * a wipe and restore, and reads screen text through text(). The boot path writes the files that
 * the flash leaves in the app's files folder, then broadcasts BOOT_COMPLETED and opens the
 * activity that is started.
 */
package com.quatania.updatetool.view;

import static org.junit.Assert.assertArrayEquals;
import static com.quatania.updatetool.view.Online.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.backuprecovery.app.AppBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.filemanager.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The data jobs (back up, restore, restore after the flash), run as a user does on a stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
	/**
	 * The package that phoneParts installs with an apk and a data folder, using uid 10100.
	 */
	public static final String APP = "com.example.notes";
	public static final Uri SMS = Uri.parse("content://sms/");
	/**
	 * None of the SMS or call columns is _id, so restored rows compare equal even though their ids
	 * are new.
	 */
	public static final String[] SMS_COLS = { "address", "person", "date", "read", "type", "body" };
	public static final String[] CALL_COLS = { "number", "date", "duration", "type", "new", "name" };
	/**
	 * Contact data rows are compared by raw_contact_id, mimetype and these data columns; data15
	 * holds the photo blob.
	 */
	public static final String[] DATA_COLS = { "raw_contact_id", "mimetype", "data1", "data2", "data3",
			"data4", "data5", "data6", "data7", "data8", "data9", "data10", "data15" };

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Inserts a row given as column, value pairs. */
	public static Uri insert(Uri uri, Object... pairs) {
		ContentValues v = new ContentValues();
		// Arguments alternate between column name and value. byte[] values are stored as blobs,
		// null stays null, and every other value is stored as its String.valueOf text (for example
		// the long date 1700000000000L becomes "1700000000000").
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] instanceof byte[]) {
				v.put((String) pairs[i], (byte[]) pairs[i + 1]);
			} else {
				v.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
			}
		}
		return app().getContentResolver().insert(uri, v);
	}

	/** A contact as the phone's contacts app stores it: a raw contact, then its data rows (mimetype, pairs). */
	public static void contact(Object[]... rows) {
		// The raw contact is inserted first so that its id can be put on every data row.
		long id = ContentUris.parseId(insert(RawContacts.CONTENT_URI));
		for (Object[] row : rows) {
			// Each row array begins with the mimetype value, so it follows "mimetype" directly and
			// the remaining pairs come after it.
			List<Object> pairs = new ArrayList<Object>(Arrays.asList("raw_contact_id", id, "mimetype"));
			pairs.addAll(Arrays.asList(row));
			insert(Data.CONTENT_URI, pairs.toArray());
		}
	}

	/**
	 * The user's phone: 3 SMS, 2 contacts (one with a name, two numbers, an email, an address, a note
	 * and a photo; one with a number only), 2 calls (one from an unknown caller) and 1 user app.
	 */
	public static File phone(boolean root) throws Exception {
		// SD card mounted but no network, then a wiped phone with APP installed.
		StartApp.phone(false);
		File dir = StartApp.phoneParts(root, APP);
		// Dates are epoch milliseconds 100000 apart. The third message has a line break and is
		// unread.
		insert(SMS, "address", "13800000001", "date", 1700000000000L, "read", 1, "type", 1, "body", "明天见");
		insert(SMS, "address", "13800000001", "date", 1700000100000L, "read", 1, "type", 2, "body", "OK, see you");
		insert(SMS, "address", "10086", "date", 1700000200000L, "read", 0, "type", 1, "body", "Bill:\n42 yuan");
		insert(Calls.CONTENT_URI, "number", "13800000001", "date", 1700000300000L, "duration", 65, "type", 1,
				"new", 0, "name", "王小明");
		// The second call has no name column, so the unknown caller's name is null.
		insert(Calls.CONTENT_URI, "number", "02011112222", "date", 1700000400000L, "duration", 0, "type", 3,
				"new", 1);
		contact(new Object[] { StructuredName.CONTENT_ITEM_TYPE, "data1", "小明 王", "data2", "小明", "data3", "王" },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "13800000001", "data2", Phone.TYPE_MOBILE },
				new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "02033334444", "data2", Phone.TYPE_WORK },
				new Object[] { Email.CONTENT_ITEM_TYPE, "data1", "xm@example.org", "data2", Email.TYPE_HOME },
				new Object[] { StructuredPostal.CONTENT_ITEM_TYPE, "data2", StructuredPostal.TYPE_HOME,
						"data4", "1 Main St", "data7", "Beijing", "data9", "100000", "data10", "CN" },
				new Object[] { Note.CONTENT_ITEM_TYPE, "data1", "met at school" },
				new Object[] { Photo.CONTENT_ITEM_TYPE, "data15", new byte[] { -1, -40, 7, 0, 13, 10, -1, -39 } });
		// The second contact has a data row of its own but no name row.
		contact(new Object[] { Phone.CONTENT_ITEM_TYPE, "data1", "10086", "data2", Phone.TYPE_HOME });
		// The phone's root folder, where the logs and app files sit.
		return dir;
	}

	/** The rows of a table, sorted, as "column=value" text (null shown as <null>). */
	public static List<String> dump(Uri uri, String... cols) {
		List<String> rows = new ArrayList<String>();
		// A null selection reads every row, limited to the given columns.
		Cursor c = app().getContentResolver().query(uri, cols, null, null, null);
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < cols.length; i++) {
				// Nulls print as <null>, blobs as Arrays.toString of their bytes, and everything
				// else as the column's string. Each pair is followed by a space.
				b.append(cols[i]).append('=').append(c.isNull(i) ? "<null>" : c.getType(i)
						== Cursor.FIELD_TYPE_BLOB ? Arrays.toString(c.getBlob(i)) : c.getString(i)).append(' ');
			}
			rows.add(b.toString());
		}
		c.close();
		// Sorting makes the comparison independent of row order and of the ids assigned on insert.
		Collections.sort(rows);
		return rows;
	}

	/** SMS, calls and contacts' data rows. */
	public static List<String> phoneData() {
		List<String> all = new ArrayList<String>(dump(SMS, SMS_COLS));
		all.addAll(dump(Calls.CONTENT_URI, CALL_COLS));
		all.addAll(dump(Data.CONTENT_URI, DATA_COLS));
		return all;
	}

	public static String sd(String path) {
		// Paths go under Robolectric's external storage directory, which the app uses as its SD
		// card.
		return new File(Environment.getExternalStorageDirectory(), path).getAbsolutePath();
	}

	/** A backup made by the app's own backup parts, as BackupDataActivity and StartUpdateActivity do. */
	public static void backupTo(String path) {
		new SmsBackup(app(), path).backup();
		new CallBackup(app(), path).backup();
		new ContactBackup(app(), path).backup();
		// Messages, calls, contacts and the app are written into the one folder, which gets the
		// same files as the screens' backups.
		new AppBackup(app(), path).backup();
	}

	/** From the launcher to MainActivity's tools page, a click on the item, then the screen it opens. */
	static <T extends Activity> T tool(int position, Class<T> cls) throws Exception {
		// Each call launches the app afresh through StartApp.launch and takes the tools grid from
		// MainActivity.
		GridView tools = (GridView) StartApp.launch().findViewById(R.id.tool_gv);
		// The position also serves as the item id, matching ToolAdapter's getItemId.
		tools.performItemClick(tools.getAdapter().getView(position, null, tools), position, position);
		Intent intent = StartApp.next(false);
		// The screen opened must be the expected class; otherwise the test fails before building
		// it.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static String text(View v, int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			View t = v.findViewById(id);
			// Hidden views add nothing; each visible one adds its text followed by "|".
			b.append(t.getVisibility() == View.VISIBLE ? ((TextView) t).getText() + "|" : "");
		}
		return b.toString();
	}

	@Test
	public void backUpFromTheToolsPage() throws Exception {
		phone(true);
		final BackupDataActivity a = tool(0, BackupDataActivity.class);
		View w = a.getWindow().getDecorView();
		// The counts shown before the backup match what phone seeded: 2 contacts, 2 calls, 3 SMS,
		// 1 app.
		assertEquals("联系人（2个）|通话记录（2条）|短信（3条）|应用程序（1个）|", text(w, R.id.backupdata_tv_contact,
				R.id.backupdata_tv_call, R.id.backupdata_tv_sms, R.id.backupdata_tv_app));
		a.findViewById(R.id.backupdata_b_backup).performClick();
		// Waits for the finish line to hold more than the "|" separator alone.
		await("the backup", () -> text(w, R.id.backupdata_tv_finish).length() > 1);
		assertEquals("已备份联系人：2个   备份完成|已备份通话记录：2条   备份完成|已备份短信：3条   备份完成|"
				+ "已备份应用程序：1个   备份完成|备份完成|", text(w, R.id.backupdata_tv_contactInfo,
				R.id.backupdata_tv_callInfo, R.id.backupdata_tv_smsInfo, R.id.backupdata_tv_appInfo,
				R.id.backupdata_tv_finish));
		File[] dirs = new File(sd("quatania/backup")).listFiles();
		assertEquals(1, dirs.length);
		// The folder is named Quatania_, then an 8-digit part, an underscore and digits.
		assertTrue(dirs[0].getName().matches("Quatania_\\d{8}_\\d+"));
		for (String f : new String[] { "sms.vmg", "contact.vcf", "calls.vcl" }) {
			assertTrue(f, new File(dirs[0], f).length() > 0);
		}
		assertEquals("apk of " + APP, new String(java.nio.file.Files.readAllBytes(
				new File(dirs[0], "app/" + APP + ".apk").toPath())));
	}

	@Test
	public void restoreFromTheToolsPage() throws Exception {
		phone(true);
		// Snapshots of SMS and contacts only; calls are left unchecked in the restore and must
		// stay empty.
		List<String> sms = dump(SMS, SMS_COLS), contacts = dump(Data.CONTENT_URI, DATA_COLS);
		backupTo(sd("quatania/backup/Quatania_20240101_1704067200000"));
		// A second backup in the update folder appears as the first row, titled as the automatic
		// flash backup, ahead of the manual one.
		backupTo(sd("quatania/backup/update"));
		// Wipes the phone so that only restored rows can appear.
		StartApp.phoneParts(true, APP);
		RecoveryDataActivity a = tool(1, RecoveryDataActivity.class);
		final ListView list = (ListView) a.findViewById(R.id.recoverydata_lv_backup);
		int[] head = { R.id.recoverydataitem_tv_title, R.id.recoverydataitem_tv_name };
		assertEquals("刷机自动备份|update|", text(list.getChildAt(0), head));
		assertEquals("手动备份|Quatania_20240101_1704067200000|", text(list.getChildAt(1), head));
		// Clicking the row expands it with a checkbox per kind of data, labelled with that
		// backup's counts.
		list.performItemClick(list.getChildAt(1), 1, 0);
		StartApp.settle(100);
		assertEquals("联系人（2个）|通话记录（2条）|短信（3条）|应用程序（1个）|", text(list.getChildAt(1),
				R.id.recoverydataitem_cb_contact, R.id.recoverydataitem_cb_call, R.id.recoverydataitem_cb_sms,
				R.id.recoverydataitem_cb_app));
		// Unchecking calls leaves them out of the restore, so the calls table stays empty at 943.
		list.getChildAt(1).findViewById(R.id.recoverydataitem_cb_call).performClick();
		a.findViewById(R.id.recoverydata_b_recovery).performClick();
		final int[] progress = { R.id.recoverydataitem_tv_contact, R.id.recoverydataitem_tv_call,
				R.id.recoverydataitem_tv_sms, R.id.recoverydataitem_tv_app, R.id.recoverydataitem_tv_finish };
		await("the restore", () -> text(list.getChildAt(1), progress).endsWith("还原完成|"));
		assertEquals("已还原联系人：2个   还原完成|已还原短信：3条   还原完成|已还原应用程序：1个   还原完成|还原完成|",
				text(list.getChildAt(1), progress));
		assertEquals(contacts, dump(Data.CONTENT_URI, DATA_COLS));
		assertEquals(sms, dump(SMS, SMS_COLS));
		assertEquals(0, dump(Calls.CONTENT_URI, CALL_COLS).size());
	}

	@Test
	public void restoreNeedsAChoiceAndLongPressDeletesABackup() throws Exception {
		phone(true);
		backupTo(sd("quatania/backup/Quatania_20240101_1704067200000"));
		backupTo(sd("quatania/backup/update"));
		RecoveryDataActivity a = tool(1, RecoveryDataActivity.class);
		a.findViewById(R.id.recoverydata_b_recovery).performClick();
		// Restoring with no backup chosen only shows a toast.
		assertEquals("请选择", ShadowToast.getTextOfLatestToast());
		ListView list = (ListView) a.findViewById(R.id.recoverydata_lv_backup);
		// A long press on the first row (update) opens a popup whose delete entry removes that
		// folder and its row.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_ll_detele).performClick();
		StartApp.settle(100);
		assertFalse(new File(sd("quatania/backup/update")).exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("手动备份|Quatania_20240101_1704067200000|", text(list.getChildAt(0),
				R.id.recoverydataitem_tv_title, R.id.recoverydataitem_tv_name));
	}

	@Test
	public void cancelStopsTheBackupAndDeletesItsFolder() throws Exception {
		// Turning the apk into a FIFO blocks the app's copy, so SMS, calls and contacts finish
		// while the app backup is still running.
		File apk = pipe(new File(phone(true), "data/app/" + APP + "-1.apk"));
		final BackupDataActivity a = tool(0, BackupDataActivity.class);
		a.findViewById(R.id.backupdata_b_backup).performClick();
		await("the sms backup", () -> text(a.getWindow().getDecorView(), R.id.backupdata_tv_smsInfo).contains("备份完成"));
		// The back key opens a confirmation dialog; its left button confirms the cancel.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_b_left).performClick();
		// Ending the pipe lets the blocked copy return, so the job can see the cancel and finish.
		release(apk);
		await("the screen closes", () -> a.isFinishing());
		// The canceled backup's folder is deleted, leaving the backup folder empty.
		assertArrayEquals(new String[0], new File(sd("quatania/backup")).list());
	}

	/** Makes the apk a pipe: copying it lasts until release(apk) writes its end. */
	static File pipe(File apk) throws Exception {
		apk.delete();
		// Relies on the host's mkfifo command; waitFor makes sure the pipe exists before the app
		// reads it.
		new ProcessBuilder("mkfifo", apk.getPath()).start().waitFor();
		return apk;
	}

	/** Ends the pipe from a daemon thread, so a copy that never started fails instead of hanging. */
	static void release(File apk) {
		Thread end = new Thread(() -> {
			try {
				// Opening a FIFO for writing blocks until a reader opens it. A daemon thread keeps
				// that from holding up the JVM's exit when no copy ever reads.
				new FileOutputStream(apk).close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		end.setDaemon(true);
		end.start();
	}

	/** Backs up the phone into the update folder, leaves what the flash leaves (no updateinfo where null), boots and opens what the boot opens. */
	static ActivityController<? extends Activity> boot(String updateinfo, boolean wipe) throws Exception {
		backupTo(sd("quatania/backup/update"));
		// backupIndex lists the kinds to restore, separated by spaces. updateinfo holds the flash
		// result, for example "success" or "fail".
		FileUtil.CreateDataFiles(app(), "backupIndex", "app call contact sms ".getBytes());
		if (updateinfo != null) {
			FileUtil.CreateDataFiles(app(), "updateinfo", updateinfo.getBytes());
		}
		if (wipe) {
			// A wipe empties the providers and the phone folder as a flash that clears data would;
			// APP is installed again.
			StartApp.phoneParts(true, APP);
		}
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent intent = StartApp.next(false);
		// The started intent is resolved through the package manager to find the activity class to
		// build.
		String name = app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	static Dialog restart(String updateinfo, boolean wipe) throws Exception {
		boot(updateinfo, wipe);
		return restored();
	}

	/** The restore screen's dialog, once the restore is over. */
	static Dialog restored() throws Exception {
		final Dialog d = ShadowDialog.getLatestDialog();
		// The restore counts as over once the yes button is enabled and the files folder has been
		// emptied of backupIndex and updateinfo.
		await("the restore", () -> d.findViewById(R.id.restart_b_yes).isEnabled() && app().getFilesDir().list().length == 0);
		// Lets work posted from the restore thread reach the dialog before it is read.
		StartApp.settle(200);
		return d;
	}

	@Test
	public void restoreAfterTheFlash() throws Exception {
		phone(true);
		List<String> data = phoneData();
		ActivityController<? extends Activity> c = boot("success", true);
		Dialog d = restored();
		assertEquals("刷机成功，数据已还原|", text(d.getWindow().getDecorView(), R.id.restart_tv_title));
		assertEquals(data, phoneData());
		d.findViewById(R.id.restart_b_yes).performClick();
		// Closing the screen after yes must release the wake lock taken for the restore.
		c.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void aCardMountedAfterTheBootIsWaitedForAndRestoredFrom() throws Exception {
		phone(true);
		List<String> data = phoneData();
		// With the card out at boot, the restore has to wait for the mount broadcast before it can
		// read the backup.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		boot("success", true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Without its file: data, as the host's receiver keeps the manifest's actions only.
		app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
		assertEquals("刷机成功，数据已还原|", text(restored().getWindow().getDecorView(), R.id.restart_tv_title));
		assertEquals(data, phoneData());
	}

	@Test
	public void aBootWithABackupButNoUpdateinfoClosesAndRestoresNothing() throws Exception {
		phone(true);
		List<String> data = phoneData();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
		// Collects exceptions from any thread, so a crash in the restore worker fails the test
		// instead of going unseen.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			Activity a = boot(null, false).get();
			// The worker is done once backupIndex has been deleted and no thread has
			// RestartActivity.run on its stack.
			await("the worker ends", () -> !new File(app().getFilesDir(), "backupIndex").exists() && Thread
					.getAllStackTraces().values().stream().noneMatch(s -> Arrays.toString(s).contains("RestartActivity.run")));
			StartApp.settle(100);
			assertTrue(a.isFinishing());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(was);
		}
		assertEquals(Collections.emptyList(), crashes);
		// With no updateinfo the screen closes, nothing crashes and the phone's data is unchanged.
		assertEquals(data, phoneData());
	}

	@Test
	public void withNoCardTheRestoreScreenShowsItsHint() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Built directly without a card mounted, the restore screen shows its hint panel.
		RecoveryDataActivity a = Robolectric.buildActivity(RecoveryDataActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.recoverydata_rl_hint).getVisibility());
	}

	@Test
	public void afterAFailedFlashRestoresOnlyAWipedPhone() throws Exception {
		phone(true);
		List<String> data = phoneData();
		// After a failed flash, a wiped phone is restored and the title says so.
		Dialog d = restart("fail", true);
		assertEquals("刷机失败，数据已还原|", text(d.getWindow().getDecorView(), R.id.restart_tv_title));
		assertEquals(data, phoneData());
		// Without a wipe, the title says the data was not cleared and nothing is restored.
		d = restart("fail", false);
		assertEquals("刷机失败：数据没有被清除，无需还原|", text(d.getWindow().getDecorView(), R.id.restart_tv_title));
		assertEquals(data, phoneData());
	}
}
