/*
 * Exercises DownService's download queue against the catalog server: starting, stopping, resuming
 * with an HTTP Range request, queuing a second ROM, finishing, opening a finished ROM on the flash
 * page, and deleting. The first test goes through the detail pages and DownMessageActivity. The
 * others send DownService intents directly through ask(), or seed DBFile rows and build a new
 * service. Results are read from the detail pages' labels, the manager rows, DBFile rows by state
 * and the server's request log, server.seen.
 */
package com.quatania.updatetool.view;

import static com.quatania.updatetool.view.DetailTest.tap;
import static com.quatania.updatetool.view.DetailTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.romdown.ListRomInfo;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.userweight.ScrollLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** DownService's queue driven from the detail pages and DownMessageActivity. */
public class DownloadTest extends Online {
	/**
	 * URL of the first catalog ROM; its last segment is the name the finished zip gets in
	 * savePath, while the unfinished file has the same name without .zip.
	 */
	static final String CM10 = "http://catalog.example/roms/cm-10.1-robolectric.zip";

	@Test
	public void downloadStopsResumesFromThereQueuesFinishesGoesToFlashPageAndIsDeleted() throws Exception {
		MainActivity main = StartApp.launch();
		ROMDetailActivity cm10 = tap(main, 0);
		cm10.findViewById(R.id.romdetail_b_down).performClick();
		service();
		ProgressBar bar = (ProgressBar) cm10.findViewById(R.id.romdetail_pb_down);
		await("progress on the detail page", () -> bar.getProgress() > 0);
		ROMDetailActivity miui = tap(main, 1);
		miui.findViewById(R.id.romdetail_b_down).performClick();
		service();
		// Only one ROM downloads at a time, so the second start is queued and its button shows the
		// waiting label while the first runs.
		await("MIUI waits", () -> text(miui, R.id.romdetail_b_down).equals("等待下载"));

		main.findViewById(R.id.main_ib_romManage).performClick();
		DownMessageActivity manager = open(DownMessageActivity.class);
		ListView rows = (ListView) manager.findViewById(R.id.downmessage_ll_down);
		await("progress in the manager", () -> !downsize(rows, 0).equals("0%"));
		// Clicking the running row in the manager stops that ROM, which lets the queued one start.
		rows.performItemClick(row(rows, 0), 0, 0);
		service();
		await("MIUI starts when CM stops", () -> text(miui, R.id.romdetail_tv_left).equals("暂停"));
		assertEquals("下载", text(cm10, R.id.romdetail_tv_left));
		// Main's badge reads 1 at each point here where one ROM is downloading, and 0 once both
		// are done.
		assertEquals("1", text(main, R.id.main_tv_romManage));
		// A second click on the stopped row queues it behind the running ROM instead of starting
		// it; its downloaded size stays in DBFile under romid 101.
		rows.performItemClick(row(rows, 0), 0, 0);
		service();
		await("CM waits", () -> text(cm10, R.id.romdetail_b_down).equals("等待下载"));
		DBFile db = new DBFile(main, main.savePath);
		long stoppedAt = db.getDownSize(101);
		// stoppedAt lies strictly between 0 and the full size, so the later Range request proves a
		// resume rather than a restart.
		assertTrue(stoppedAt > 0 && stoppedAt < server.file(CM10).length);

		await("MIUI finished", () -> text(miui, R.id.romdetail_b_down).equals("刷机"));
		View button = miui.findViewById(R.id.romdetail_b_down);
		assertTrue(button.isShown() && button.isEnabled());
		assertFalse(miui.findViewById(R.id.romdetail_rl_cancle).isShown());
		assertFalse(miui.findViewById(R.id.romdetail_rl_ProgressBar).isShown());
		assertEquals("1", text(main, R.id.main_tv_romManage));
		await("both finished", () -> text(cm10, R.id.romdetail_b_down).equals("刷机"));
		assertEquals("0", text(main, R.id.main_tv_romManage));
		// The logged entry "GET url Range=bytes=N-" with N equal to stoppedAt shows the download
		// went on from the stored size.
		assertTrue(server.seen.contains("GET " + CM10 + " Range=bytes=" + stoppedAt + "-"));
		File zip = new File(main.savePath, "cm-10.1-robolectric.zip");
		// The finished zip equals the served bytes exactly, so the resumed part was appended at
		// the right offset. The unfinished name without .zip is removed.
		assertArrayEquals(server.file(CM10), Files.readAllBytes(zip.toPath()));
		assertFalse(new File(main.savePath, "cm-10.1-robolectric").exists());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 is the one the other tests wait on to vanish when downloading ends; here
		// it is gone while 1 and 2 remain.
		await("notifications", () -> shadowOf(nm).getNotification(2) != null);
		assertNotNull(shadowOf(nm).getNotification(1));
		assertNull(shadowOf(nm).getNotification(0));

		// Finished ROMs carry the finished label in their part field; row 0 is the first ROM.
		await("finished part", () -> part(rows).equals("下载完成"));
		assertEquals("CyanogenMod 10.1 Nightly", title(rows, 0));
		// Clicking a finished row opens MainActivity on ScrollLayout screen 0, the flash page,
		// with that zip chosen.
		rows.performItemClick(row(rows, 0), 0, 0);
		MainActivity flash = open(MainActivity.class);
		assertEquals("cm-10.1-robolectric.zip", text(flash, R.id.recovery_tv_rom));
		assertEquals(0, ((ScrollLayout) flash.findViewById(R.id.main_userwidget_scrolllayout)).getCurScreen());

		// The long-click opens a popup window whose delete entry removes row 1's ROM from the
		// list, the card and DBFile.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.pop_ll_detele).performClick();
		service();
		await("row deleted", () -> rows.getAdapter().getCount() == 1);
		assertFalse(new File(main.savePath, "miui-3.3.1-robolectric.zip").exists());
		assertEquals(1, db.getRomInfo().size());
	}

	/** The service, made anew (as after the app's process ended), goes on with the stored queue. */
	@Test
	public void newServiceResumesTheRomThatWasDownloadingFromItsStoredSizeThenTheWaitingOne() throws Exception {
		MainActivity main = StartApp.launch();
		RomInfo[] roms = catalog();
		DBFile db = new DBFile(main, main.savePath);
		// States as these tests read them back: 0 downloading, 1 stopped, 2 finished, 3 deleted, 4
		// waiting. Here one ROM is queued and another is mid-download with 500000 bytes stored.
		roms[3].setState(4);
		db.saveRomInfo(roms[3]);
		roms[2].setState(0);
		roms[2].setDownSize(500000);
		db.saveRomInfo(roms[2]);
		byte[] cm7 = server.file(roms[2].getDownpath());
		// The partial file holds exactly the first 500000 served bytes, matching the stored
		// downSize, so only a correct resume yields the whole file.
		Files.write(new File(main.savePath, "cm-7.2-robolectric").toPath(), Arrays.copyOf(cm7, 500000));
		// The service gets no start intent here, so it must pick the queue up from DBFile by
		// itself.
		Robolectric.buildService(DownService.class).create();
		await("both finished", () -> db.getRomInfo(2).size() == 2);
		assertTrue(server.seen.contains("GET " + roms[2].getDownpath() + " Range=bytes=500000-"));
		assertArrayEquals(cm7, Files.readAllBytes(new File(main.savePath, "cm-7.2-robolectric.zip").toPath()));
		// The exact string with no Range part shows the waiting ROM was fetched from its start.
		assertTrue(server.seen.contains("GET " + roms[3].getDownpath()));
		assertArrayEquals(server.file(roms[3].getDownpath()),
				Files.readAllBytes(new File(main.savePath, "official-2.3.6-robolectric.zip").toPath()));
	}

	@Test
	public void serviceKeepsTheRunningRomOnASecondStartStopsAQueuedOneAndDeletesTheRunningOne() throws Exception {
		MainActivity main = StartApp.launch();
		RomInfo[] roms = catalog();
		DBFile db = new DBFile(main, main.savePath);
		ask(roms[0], 0);
		await("downloading", () -> new File(main.savePath, "cm-10.1-robolectric").length() > 0);
		// A second start for the ROM already running must not restart it; the count below finds
		// only one request for its URL.
		ask(roms[0], 0);
		ask(roms[1], 0);
		assertEquals(102, db.getRomInfo(4).get(0).getRomid());
		ask(roms[1], 1);
		// Counting broadcasts before the delete lets the wait below look for two newer ones: the
		// delete's, and the one from the download that ended.
		int said = sent().size();
		ask(roms[0], 3);
		// The ended download's own word on the deleted ROM, after the delete's, says deleted too.
		await("last word", () -> sent().size() > said + 1);
		assertEquals(3, ((RomInfo) sent().get(sent().size() - 1).getParcelableExtra("rominfo")).getState());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		await("download ended", () -> shadowOf(nm).getNotification(0) == null);
		assertFalse(new File(main.savePath, "cm-10.1-robolectric").exists());
		List<RomInfo> rows = db.getRomInfo();
		assertEquals(1, rows.size());
		assertEquals(102, rows.get(0).getRomid());
		assertEquals(1, rows.get(0).getState());
		// There is exactly one request for the first ROM despite two starts, and none for the
		// second, which was stopped while still queued.
		assertEquals(1, server.seen.stream().filter(s -> s.contains(roms[0].getDownpath())).count());
		assertFalse(server.seen.toString().contains(roms[1].getDownpath()));
	}

	/** A ROM that the host doesn't have (404) ends stopped, to be resumed, not finished. */
	@Test
	public void romTheHostLacksEndsStoppedNotFinished() throws Exception {
		MainActivity main = StartApp.launch();
		RomInfo gone = catalog()[0];
		gone.setDownpath("http://catalog.example/roms/gone.zip");
		ask(gone, 0);
		DBFile db = new DBFile(main, main.savePath);
		// The download has ended once no row is left in state 0. The ROM then sits in state 1,
		// with no zip written and no notification 1, which the finished run in the first test does
		// post.
		await("download ended", () -> db.getRomInfo(0).isEmpty());
		assertEquals(1, db.getRomInfo(1).size());
		assertFalse(new File(main.savePath, "gone.zip").exists());
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(1));
	}

	/**
	 * Every broadcast the application has sent so far, in the order sent, as Robolectric's shadow
	 * records them; the last element is the newest.
	 */
	private static List<Intent> sent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
	}

	private RomInfo[] catalog() {
		// The catalog ROMs in list order, so index 0 is the ROM behind catalog row 0.
		return new ListRomInfo(RuntimeEnvironment.getApplication(), null, null, 0, 0, 1).getRomInfos();
	}

	/** What the detail page and the manager send: the ROM and the action (0 start, 1 stop, 3 delete). */
	private void ask(RomInfo rom, int action) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownService.class);
		// The cast picks Intent's Parcelable overload, the same form the service's broadcasts are
		// read back with through getParcelableExtra.
		intent.putExtra("rominfo", (Parcelable) rom);
		intent.putExtra("state", action);
		service(intent);
	}

	static View row(ListView rows, int position) {
		// getChildAt takes an index among the views on screen, so the position is shifted by the
		// first visible one: position 3 with row 2 at the top gives child 1, and a row off screen
		// gives null.
		return rows.getChildAt(position - rows.getFirstVisiblePosition());
	}

	static String title(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(R.id.downitem_tv_title)).getText().toString();
	}

	static String part(ListView rows) {
		return ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.downitem_tv_part)).getText().toString();
	}

	static String downsize(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		return ((TextView) row.findViewById(R.id.downitem_tv_downsize)).getText().toString();
	}
}
