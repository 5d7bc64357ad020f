/*
 * Covers the flash path: choosing a ROM zip in ChooseROMActivity and the checks it makes, starting
 * the flash from the main page, and StartUpdateActivity's backup, recovery download and flash,
 * count-down and reboot. It also tests the ZipUtil, Recovery and Rom classes beneath them. Each
 * test builds zips on the card with rom(), runs the app, then reads what the phone recorded:
 * tools.log for flash_image and reboot, su.log for root shell commands, and files under
 * cache/recovery. serve() restarts the catalog server with this device listed or not, which
 * decides whether the recovery image downloads. workerEnds() is awaited before checks that need
 * the flash worker thread gone.
 */
package com.quatania.updatetool.view;

import static com.quatania.updatetool.view.DetailTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.filemanager.FileEntity;
import com.quatania.updatetool.common.filemanager.util.ZipUtil;
import com.quatania.updatetool.common.updaterecovery.Recovery;
import com.quatania.updatetool.common.updaterom.Rom;

import example.CatalogServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The flash jobs (choose a ROM, flash, reboot to recovery) on the stand-in phone and servers, and their rules. */
public class FlashTest extends Online {
	/**
	 * An updater-script with no reboot call. A zip needs one to count as a ROM, and appending a
	 * run_program call on /sbin/reboot makes the reboot check refuse it.
	 */
	static final String SCRIPT = "ui_print(\"Installing\");\npackage_extract_dir(\"system\", \"/system\");\n";
	/**
	 * A build.prop whose device, product and board all name robolectric, the device these tests
	 * run as, so checkRomProp gives 1 for it.
	 */
	static final String PROP = "ro.product.device=robolectric\nro.build.product=robolectric\nro.product.board=robolectric\n";
	static final String PKG = "com.quatania.updatetool";

	/** The update folder: the flash's backups. */
	static String update() {
		// The recovery image, the backups and extendedcommand are put here before the root shell
		// copies them into cache/recovery.
		return DataJobsTest.sd("quatania/backup/update");
	}

	/** A zip on the card: the updater-script and system/build.prop given (none where null), system/ of size bytes. */
	static File rom(String path, String script, String prop, int size) throws IOException {
		// Parent folders are made so a path such as roms/old/cm-7.zip can be written on an empty
		// card.
		File file = new File(DataJobsTest.sd(path));
		file.getParentFile().mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		String[] entries = { "META-INF/com/google/android/updater-script", script, "system/build.prop", prop };
		for (int i = 0; i < entries.length; i += 2) {
			// A null content leaves that entry out: with no script checkRomProp gives -1, and with
			// no build.prop it gives 0.
			if (entries[i + 1] != null) {
				zip.putNextEntry(new ZipEntry(entries[i]));
				zip.write(entries[i + 1].getBytes());
			}
		}
		// The filler is size zeroed bytes, which lets a test make a zip large enough for the
		// partition-size check.
		zip.putNextEntry(new ZipEntry("system/app/Filler.apk"));
		zip.write(new byte[size]);
		zip.close();
		return file;
	}

	static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), "UTF-8");
		} catch (IOException e) {
			// A missing file reads as empty, so a log that was never written compares equal to "".
			return "";
		}
	}

	/** The names that the chooser lists, and a tap on the one named. */
	static String files(ChooseROMActivity a, String tap) throws InterruptedException {
		ListView list = a.findViewById(R.id.choose_lv_filelist);
		StringBuilder names = new StringBuilder();
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String name = ((FileEntity) list.getAdapter().getItem(i)).getName();
			names.append(name).append('|');
			// The last name equal to tap wins; when tap is null nothing matches and nothing is
			// clicked.
			at = name.equals(tap) ? i : at;
		}
		if (at >= 0) {
			list.performItemClick(null, at, at);
			StartApp.settle(0);
		}
		// Each name is followed by '|', e.g. "old|cm-10.zip|", and an empty listing gives "".
		return names.toString();
	}

	static void press(Activity a, int id) throws InterruptedException {
		a.findViewById(id).performClick();
		StartApp.settle(0);
	}

	static void back(Activity a) {
		// Calls onKeyDown directly with a key-down event, as the back key would reach the
		// activity.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** The commands that the root shell ran, from the first that starts with from. */
	static List<String> su(File phone, String from) {
		List<String> lines = new ArrayList<String>(Arrays.asList(read(new File(phone, "su.log")).split("\n")));
		// removeAll drops every blank line and every exit line, not just the first.
		lines.removeAll(Arrays.asList("", "exit"));
		// Commands before the first one starting with from are skipped; if none matches, the list
		// ends empty.
		while (!lines.isEmpty() && !lines.get(0).startsWith(from)) {
			lines.remove(0);
		}
		return lines;
	}

	/** The flash worker is over (it ran on in a loop that never ended). */
	static void workerEnds() throws InterruptedException {
		// Any thread with a stack frame whose text contains StartUpdateActivity.run keeps the wait
		// going.
		await("the worker ends", () -> Thread.getAllStackTraces().values().stream()
				.noneMatch(s -> Arrays.toString(s).contains("StartUpdateActivity.run")));
	}

	/** StartUpdateActivity as the flash page starts it: the ticked kinds (of sms, contect, call, app, recovery). */
	static StartUpdateActivity flash(String... ticked) throws IOException {
		// Every flash starts from a fresh roms/cm-10.zip that passes the zip checks. Each named
		// kind becomes a boolean extra set to true, and kinds not named are absent.
		Intent intent = new Intent().putExtra("rompath", rom("roms/cm-10.zip", SCRIPT, PROP, 1000).getPath());
		for (String kind : ticked) {
			intent.putExtra(kind, true);
		}
		return Robolectric.buildActivity(StartUpdateActivity.class, intent).setup().get();
	}

	/** The hosts serve their data, where this phone's recovery is listed or not. */
	void serve(boolean listed) throws Exception {
		server.stop();
		File data = new File("target/catalog-flash.json");
		// When unlisted, the device entry is renamed, so this phone has no recovery image to
		// download.
		Files.write(data.toPath(), read(new File("stubs/catalog.json"))
				.replace("\"device\": \"robolectric\"", listed ? "\"device\": \"robolectric\"" : "\"device\": \"nexus\"").getBytes("UTF-8"));
		server = new CatalogServer(data);
		// Requests reach the server through the HTTP proxy port, so setting it to the new server's
		// port sends later requests there.
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@Test
	public void chooseARomFromTheFlashPage() throws Exception {
		StartApp.phoneParts(true);
		// /system is registered with ShadowStatFs so the chooser has a partition size to compare
		// zips against.
		ShadowStatFs.registerStats("/system", 256, 0, 0);
		rom("quatania/romdown/miui.zip", SCRIPT, PROP, 1000);
		rom("roms/old/cm-7.zip", SCRIPT, PROP, 1000);
		rom("roms/cm-10.zip", SCRIPT, PROP, 1000);
		rom("a.zip", SCRIPT, PROP, 1000);
		Files.write(new File(DataJobsTest.sd("roms/notes.txt")).toPath(), "a note".getBytes());
		new File(DataJobsTest.sd("empty")).mkdirs();
		MainActivity main = StartApp.launch();
		press(main, R.id.main_tv_tab1);
		press(main, R.id.recovery_rl_chooseRom);
		ChooseROMActivity a = open(ChooseROMActivity.class);
		// The chooser opens in quatania/romdown and lists folders before zips.
		assertEquals("db|icon|miui.zip|", files(a, null));
		press(a, R.id.chooserom_b_directory);
		// At the card root, the empty folder is not listed, and inside roms notes.txt is not
		// either: only folders with content and zips appear.
		assertEquals("quatania|roms|a.zip|", files(a, "roms"));
		assertEquals("old|cm-10.zip|", files(a, null));
		press(a, R.id.chooserom_ib_back);
		assertEquals("quatania|roms|a.zip|", files(a, "roms"));
		files(a, "cm-10.zip");
		press(a, R.id.chooserom_b_yes);
		assertTrue(a.isFinishing());
		// The chosen file reaches MainActivity on its resume, which shows the name and the backup
		// options on the flash screen.
		new Instrumentation().callActivityOnResume(main);
		assertEquals("cm-10.zip", text(main, R.id.recovery_tv_rom));
		assertEquals(View.VISIBLE, main.findViewById(R.id.recovery_rl_backup).getVisibility());
		assertEquals(0, MainActivity.curScreen);
	}

	@Test
	public void withNoCardTheChooserSaysItHasNoFiles() throws Exception {
		// With the card removed, the chooser lists nothing both before and after moving to the
		// card root, and keeps its no-file text shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ChooseROMActivity a = Robolectric.buildActivity(ChooseROMActivity.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.chooserom_tv_noFile).getVisibility());
		press(a, R.id.chooserom_b_directory);
		assertEquals("", files(a, null));
		assertEquals(View.VISIBLE, a.findViewById(R.id.chooserom_tv_noFile).getVisibility());
		press(a, R.id.chooserom_ib_back);
	}

	@Test
	public void flashBacksUpUpdatesTheRecoveryAndRebootsIntoRecovery() throws Exception {
		File phone = DataJobsTest.phone(true);
		StartApp.phone(true);
		// romPath is static on BaseActivity, so setting it here is the ROM the flash page will
		// use.
		BaseActivity.romPath = rom("roms/cm-10.zip", SCRIPT, PROP, 1000).getPath();
		MainActivity main = StartApp.launch();
		press(main, R.id.main_tv_tab1);
		// These two presses turn the app backup on and the call backup off, with sms and contact
		// already on, as backupIndex and the files below show.
		press(main, R.id.recovery_rl_app);
		press(main, R.id.recovery_rl_call);
		press(main, R.id.recovery_b_start);
		StartUpdateActivity a = open(StartUpdateActivity.class);
		File tools = new File(phone, "tools.log");
		await("the count-down", () -> text(a, R.id.startupdate_tv_reboot).startsWith("即将重启进入Recovery，倒计时："));
		// The recovery image downloaded from the catalog is flashed before the count-down starts.
		assertEquals("flash_image recovery " + update() + "/robolectric.img\n", read(tools));
		assertEquals("Recovery更新成功", text(a, R.id.startupdate_tv_Recovery));
		assertEquals(100, ((ProgressBar) a.findViewById(R.id.startupdate_pb_Recovery)).getProgress());
		assertArrayEquals(server.file("http://down.example/recoveries/robolectric.img"),
				Files.readAllBytes(new File(update(), "robolectric.img").toPath()));
		// backupIndex lists the kinds backed up, each followed by a space.
		assertEquals("app contact sms ", read(new File(a.getFilesDir(), "backupIndex")));
		for (String f : new String[] { "sms.vmg", "contact.vcf", "app/" + DataJobsTest.APP + ".apk" }) {
			assertTrue(f, new File(update(), f).length() > 0);
		}
		assertFalse(new File(update(), "calls.vcl").exists());
		await("the reboot", () -> read(tools).endsWith("reboot recovery\n"));
		String apk = a.getApplicationInfo().publicSourceDir, cache = " > /cache/recovery/";
		// The root shell copies the app's own apk into /cache/recovery and tars its data there. It
		// copies the backed-up package lists and then removes them from the card. Last it copies
		// extendedcommand and reboots; su() starts the list at the apk copy.
		assertEquals(Arrays.asList("cat " + apk + cache + PKG + ".apk", "tar -zcvf /cache/recovery/" + PKG + ".tar.gz /data/data/" + PKG,
				"cat " + update() + "/app/packages.xml" + cache + "packages.xml", "cat " + update() + "/app/packages.list" + cache
				+ "packages.list", "rm " + update() + "/app/packages.xml", "rm " + update() + "/app/packages.list",
				"cat " + update() + "/extendedcommand" + cache + "extendedcommand", "reboot recovery"), su(phone, "cat " + apk));
		File recovery = new File(phone, "cache/recovery");
		assertArrayEquals(Files.readAllBytes(new File(apk).toPath()), Files.readAllBytes(new File(recovery, PKG + ".apk").toPath()));
		assertTrue(read(new File(recovery, "packages.list")).startsWith(PKG + " " + a.getApplicationInfo().uid + " "));
		// extendedcommand begins by installing the chosen zip at its /sdcard path.
		assertTrue(read(new File(recovery, "extendedcommand")).startsWith("assert(install_zip(\"/sdcard/roms/cm-10.zip\"));\n"));
		// updateinfo stays "fail" on the phone; only the restore step inside extendedcommand
		// writes success, as the last test shows.
		assertEquals("fail", read(new File(a.getFilesDir(), "updateinfo")));
		assertEquals("正在重启进入Recovery...", text(a, R.id.startupdate_tv_reboot));
		workerEnds();
	}

	@Test
	public void rebootToRecoveryFromTheToolsPage() throws Exception {
		File phone = StartApp.phoneParts(true);
		GridView tools = StartApp.launch().findViewById(R.id.tool_gv);
		// Item 3 of the tools grid asks to reboot to recovery. The right dialog button cancels
		// with nothing logged, and the left one confirms.
		tools.performItemClick(null, 3, 3);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("确定要重启进入Recovery吗？", ((TextView) d.findViewById(R.id.dialog_tv_message)).getText().toString());
		d.findViewById(R.id.dialog_b_right).performClick();
		assertFalse(d.isShowing());
		assertEquals("", read(new File(phone, "tools.log")));
		tools.performItemClick(null, 3, 3);
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.dialog_b_left).performClick();
		assertFalse(d.isShowing());
		assertEquals("reboot recovery\n", read(new File(phone, "tools.log")));
		assertEquals(Arrays.asList("reboot recovery"), su(phone, "reboot"));
	}

	@Test
	public void eachCheckOfTheChosenZipGivesItsToast() throws Exception {
		ShadowStatFs.registerStats("/system", 256, 0, 0);
		String dir = "quatania/romdown/";
		// 2 << 20 gives 2097152 filler bytes for the partition-size check.
		rom(dir + "big.zip", SCRIPT, PROP, 2 << 20);
		rom(dir + "中文.zip", SCRIPT, PROP, 1000);
		rom(dir + "notrom.zip", null, PROP, 1000);
		rom(dir + "other.zip", SCRIPT, PROP.replace("robolectric", "i9100"), 1000);
		rom(dir + "reboots.zip", SCRIPT + "run_program(\"/sbin/reboot\");\n", PROP, 1000);
		rom(dir + "my roms/x.zip", SCRIPT, PROP, 1000);
		File spaced = rom(dir + "my rom.zip", SCRIPT, PROP, 1000);
		ChooseROMActivity a = Robolectric.buildActivity(ChooseROMActivity.class).setup().get();
		press(a, R.id.chooserom_b_yes);
		// Confirming with nothing chosen gives its own toast before any file check.
		assertEquals("请选择ROM包", ShadowToast.getTextOfLatestToast());
		String[] checks = { "中文.zip", "ROM包的文件名不能含有中文", "big.zip", "ROM包大于系统分区，无法刷入",
				"notrom.zip", "这不是ROM包", "other.zip", "这个ROM包不适用于本机",
				"reboots.zip", "这个ROM包刷完会自动重启，无法还原数据，请换一个ROM包" };
		for (int i = 0; i < checks.length; i += 2) {
			files(a, checks[i]);
			press(a, R.id.chooserom_b_yes);
			// The file name is the assertion message, so a failure names the check that broke.
			assertEquals(checks[i], checks[i + 1], ShadowToast.getTextOfLatestToast());
		}
		files(a, "my roms");
		files(a, "x.zip");
		press(a, R.id.chooserom_b_yes);
		// A space in a folder on the path is refused, while a space in the file name itself is
		// replaced with _ and the file renamed, as the end of this test shows.
		assertEquals("ROM包所在的路径不能含有空格", ShadowToast.getTextOfLatestToast());
		press(a, R.id.chooserom_ib_back);
		assertFalse(a.isFinishing());
		files(a, "my rom.zip");
		press(a, R.id.chooserom_b_yes);
		// Only a zip that passes every check finishes the chooser and sets BaseActivity.romPath.
		assertTrue(a.isFinishing());
		File renamed = new File(spaced.getParent(), "my_rom.zip");
		assertEquals(renamed.getPath(), BaseActivity.romPath);
		assertTrue(renamed.exists() && !spaced.exists());
	}

	@Test
	public void startChecksTheChoiceTheNetworkAndRoot() throws Exception {
		StartApp.phoneParts(false);
		MainActivity main = StartApp.launch();
		press(main, R.id.recovery_b_start);
		// The checks come in this order: choice, network, root; after the root failure no activity
		// has been started.
		assertEquals("请选择包", ShadowToast.getTextOfLatestToast());
		BaseActivity.romPath = rom("roms/cm-10.zip", SCRIPT, PROP, 1000).getPath();
		// With the network off the network toast shows; with it on, the phone set up by
		// phoneParts(false) fails the root check.
		StartApp.phone(false);
		press(main, R.id.recovery_b_start);
		assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		StartApp.phone(true);
		press(main, R.id.recovery_b_start);
		assertEquals("请root", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main.getApplication()).getNextStartedActivity());
	}

	@Test
	public void downloadFailedThenContinueFlashesWithTheRecoveryThere() throws Exception {
		File phone = StartApp.phoneParts(true);
		// The device is left out of the list, so the recovery download fails and the bottom
		// buttons appear.
		serve(false);
		StartUpdateActivity a = flash("recovery");
		await("download failed", () -> a.findViewById(R.id.startupdate_ll_bottom).getVisibility() == View.VISIBLE);
		assertEquals("Recovery下载失败", text(a, R.id.startupdate_tv_Recovery));
		assertEquals(View.VISIBLE, a.findViewById(R.id.startupdate_rl_warn).getVisibility());
		workerEnds();
		// Going on without the new recovery writes the recovery's command file (update_package
		// plus both wipes) and then reboots.
		press(a, R.id.startupdate_b_after);
		assertEquals(View.GONE, a.findViewById(R.id.startupdate_ll_bottom).getVisibility());
		await("the reboot", () -> read(new File(phone, "tools.log")).equals("reboot recovery\n"));
		assertEquals("--update_package=/sdcard/roms/cm-10.zip\n--wipe_data\n--wipe_cache\n",
				read(new File(phone, "cache/recovery/command")));
		workerEnds();
		new Instrumentation().callActivityOnDestroy(a);
		// Destroying the page releases the wake lock taken for the flash.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void downloadFailedThenRetryUpdatesTheRecoveryAndBackCancelsTheCountDown() throws Exception {
		File phone = StartApp.phoneParts(true);
		serve(false);
		StartUpdateActivity a = flash("recovery");
		await("download failed", () -> a.findViewById(R.id.startupdate_ll_bottom).getVisibility() == View.VISIBLE);
		// The device is listed again before retry, so the second download succeeds.
		serve(true);
		press(a, R.id.startupdate_b_next);
		await("the count-down", () -> text(a, R.id.startupdate_tv_reboot).startsWith("即将重启进入Recovery，倒计时："));
		assertEquals("Recovery更新成功", text(a, R.id.startupdate_tv_Recovery));
		assertEquals("flash_image recovery " + update() + "/robolectric.img\n", read(new File(phone, "tools.log")));
		back(a);
		// The left button of the cancel dialog stops the flash during the count-down: the page
		// finishes and no reboot is logged.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_canclebackup_b_left).performClick();
		assertTrue(a.isFinishing());
		workerEnds();
		assertFalse(read(new File(phone, "tools.log")).contains("reboot"));
	}

	@Test
	public void aPhoneWhoseCacheCannotTakeTheCommandGetsFailAndNoReboot() throws Exception {
		File phone = StartApp.phoneParts(true);
		// Without cache/recovery the command cannot be written, so the flash ends with a failure
		// toast and the phone's tools log nothing.
		new File(phone, "cache/recovery").delete();
		StartUpdateActivity a = flash();
		// flash() with no kinds ticked shows the no-backup notice.
		assertEquals(View.VISIBLE, a.findViewById(R.id.startupdate_rl_noBackup).getVisibility());
		await("the end", () -> "失败".equals(ShadowToast.getTextOfLatestToast()));
		workerEnds();
		assertEquals("正在重启进入Recovery...", text(a, R.id.startupdate_tv_reboot));
		assertFalse(new File(phone, "tools.log").exists());
	}

	@Test
	public void backDuringTheBackupAsksAndCancelStopsIt() throws Exception {
		File phone = StartApp.phoneParts(true, DataJobsTest.APP);
		// release(apk) is called only after the cancel, so the backup is still at its app step,
		// reading 0%, while back is pressed.
		File apk = DataJobsTest.pipe(new File(phone, "data/app/" + DataJobsTest.APP + "-1.apk"));
		StartUpdateActivity a = flash("sms", "app", "recovery");
		await("the app backup", () -> text(a, R.id.startupdate_tv_backupApp).equals("0%"));
		assertEquals("app sms ", read(new File(a.getFilesDir(), "backupIndex")));
		back(a);
		Dialog d = ShadowDialog.getLatestDialog();
		// The right button keeps the backup going; the left one cancels it.
		d.findViewById(R.id.dialog_canclebackup_b_right).performClick();
		assertFalse(d.isShowing() || a.isFinishing());
		back(a);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_canclebackup_b_left).performClick();
		assertTrue(a.isFinishing());
		DataJobsTest.release(apk);
		workerEnds();
		// Cancelling removes backupIndex. The recovery list, recovery.json, is never fetched and
		// no tool runs.
		assertFalse(new File(a.getFilesDir(), "backupIndex").exists());
		assertFalse(server.seen.toString().contains("recovery.json"));
		assertFalse(new File(phone, "tools.log").exists());
	}

	@Test
	public void zipChecksTellARomForThisPhoneAndOneThatReboots() throws Exception {
		// Each triple is script, build.prop and the expected checkRomProp result. It is 1 when
		// device or board matches: another device with board robolectric still gives 1. It is 0
		// when neither matches or build.prop is missing, and -1 with no updater-script.
		String[][] roms = { { SCRIPT, PROP, "1" }, { SCRIPT, "ro.product.device=i9100\nro.product.board=robolectric\n", "1" },
				{ SCRIPT, PROP.replace("robolectric", "i9100"), "0" }, { SCRIPT, null, "0" }, { null, PROP, "-1" } };
		for (String[] r : roms) {
			assertEquals(Arrays.toString(r), Integer.parseInt(r[2]), ZipUtil.checkRomProp(rom("z.zip", r[0], r[1], 10).getPath()));
		}
		Files.write(new File(DataJobsTest.sd("z.zip")).toPath(), "not a zip".getBytes());
		// A file that is not a zip also gives -1.
		assertEquals(-1, ZipUtil.checkRomProp(DataJobsTest.sd("z.zip")));
		assertTrue(ZipUtil.RomReboot(rom("z.zip", SCRIPT + "run_program(\"/sbin/reboot\", \"now\");\n", PROP, 10).getPath()));
		// Only a run_program call on /sbin/reboot counts; the word reboot in printed text does
		// not, and a zip without a script gives false.
		assertFalse(ZipUtil.RomReboot(rom("z.zip", SCRIPT + "ui_print(\"reboot when done\");\n", PROP, 10).getPath()));
		assertFalse(ZipUtil.RomReboot(rom("z.zip", null, PROP, 10).getPath()));
	}

	@Test
	public void recoveryTakesThisPhonesImageFromTheList() throws Exception {
		// Each triple is device, expected recovery URL and official support; a device absent from
		// the list gets a null URL and false.
		String[] phones = { "robolectric", "http://down.example/recoveries/robolectric.img", "true",
				"i9100", "http://down.example/recoveries/i9100.img", "false", "nexus", null, "false" };
		for (int i = 0; i < phones.length; i += 3) {
			ShadowBuild.setDevice(phones[i]);
			// A new Recovery is made for each device, so each one looks up the device just set.
			Recovery recovery = new Recovery(DataJobsTest.app());
			recovery.downDevices();
			assertEquals(phones[i], phones[i + 1], recovery.downPath());
			assertEquals(phones[i], Boolean.parseBoolean(phones[i + 2]), recovery.getOfficially_supported());
		}
	}

	@Test
	public void romWritesTheRecoveryScriptAndLeavesUpdateinfoFail() throws Exception {
		File phone = StartApp.phoneParts(true);
		new File(update()).mkdirs();
		File files = DataJobsTest.app().getFilesDir();
		// With true, the script installs the zip, formats and mounts /data, restores the app, its
		// data and the package lists from /cache/recovery, writes success to updateinfo and
		// formats /cache.
		assertTrue(new Rom(DataJobsTest.app(), DataJobsTest.sd("roms/cm-10.zip"), update()).updateRomCommand(true));
		assertEquals("assert(install_zip(\"/sdcard/roms/cm-10.zip\"));\nformat(\"/data\");\nmount(\"/data\");\n"
				+ "run_program(\"/sbin/sh\", \"-c\", \"cd / && tar -zxf /cache/recovery/" + PKG + ".tar.gz && mkdir -p"
				+ " /data/app /data/system && cp /cache/recovery/" + PKG + ".apk /data/app/" + PKG + "-1.apk && cp"
				+ " /cache/recovery/packages.xml /cache/recovery/packages.list /data/system/ && chown -R 1000:1000"
				+ " /data/system && echo success > " + files + "/updateinfo\");\nformat(\"/cache\");\n",
				read(new File(phone, "cache/recovery/extendedcommand")));
		assertEquals("fail", read(new File(files, "updateinfo")));
		assertEquals(0, new File(update()).list().length);
		new File(phone, "noroot").createNewFile();
		// With the noroot file present and false passed, updateRomCommand returns false and no
		// command file appears.
		assertFalse(new Rom(DataJobsTest.app(), DataJobsTest.sd("roms/cm-10.zip"), update()).updateRomCommand(false));
		assertFalse(new File(phone, "cache/recovery/command").exists());
	}
}
