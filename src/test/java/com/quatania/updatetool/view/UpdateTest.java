/*
 * Tests of the menu's update check, built on Online's setup of a connected phone and a running
 * server. checkUpdate opens the popup menu and clicks entry 1, and await then runs the main looper
 * until the app's background work shows its result. One test follows a newer version into
 * VersionUpdateActivity and waits for the apk download, checking the saved file and the progress
 * notification. Another covers the same-version and server-down toasts, and the last calls both
 * parsers directly on input they cannot read.
 */
package com.quatania.updatetool.view;

import static com.quatania.updatetool.view.DetailTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.beans.BeanVersionUpdate;
import com.quatania.updatetool.common.romdown.JsonParse;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.util.ParseJsonVersionUpdate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The menu's update check, VersionUpdateActivity and the apk download; the parsers' errors. */
public class UpdateTest extends Online {
	/**
	 * The server serves this path, and the first test compares the saved apk with server.file(APK)
	 * byte for byte.
	 */
	static final String APK = "http://downloads.example/apk/updatetool.apk";

	@Test
	public void newerVersionOpensUpdateWhoseButtonDownloadsTheApkWithProgress() throws Exception {
		MainActivity main = StartApp.launch();
		checkUpdate(main);
		// StartApp.next(false) takes the intent that the app started after the check answered;
		// setup() runs create, start and resume on it.
		ActivityController<VersionUpdateActivity> screen = Robolectric.buildActivity(VersionUpdateActivity.class,
				StartApp.next(false)).setup();
		VersionUpdateActivity update = screen.get();
		assertEquals("1. Faster ROM downloads\n2. Fixes", text(update, R.id.detail));
		update.findViewById(R.id.btn_update).performClick();
		assertTrue(update.isFinishing());
		// The click has already finished the activity, and the rest of its lifecycle runs here so
		// that the download goes on without the screen.
		screen.pause().stop().destroy();

		Context app = RuntimeEnvironment.getApplication();
		// A status of 2 marks the download as done; await gives up after 1000 rounds of 20 ms
		// each, about 20 s.
		await("apk downloaded", () -> app.getSharedPreferences("quatania", 0).getInt("version_update_status", 0) == 2);
		// Kept in the app's own files, where no other app can replace it before the install.
		File apk = app.getFileStreamPath("quatania.apk");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "quatania.apk").exists());
		assertArrayEquals(server.file(APK), Files.readAllBytes(apk.toPath()));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The RemoteViews of notification 1 are inflated into a FrameLayout so that the text and
		// the progress bar can be read as they are shown.
		View shown = shadowOf(nm).getNotification(1).contentView.apply(app, new FrameLayout(app));
		assertEquals("0.29M/0.29M", ((TextView) shown.findViewById(R.id.download_size)).getText().toString());
		assertEquals(100, ((ProgressBar) shown.findViewById(R.id.status_progress)).getProgress());
	}

	@Test
	public void sameVersionIsNewestAndAServerDownIsNoNetwork() throws Exception {
		MainActivity main = StartApp.launch();
		// The server now reports version code 1, so the check finds nothing newer.
		server.setVersionCode(1);
		checkUpdate(main);
		await("newest toast", () -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// With the server stopped, the same menu entry must give the no-network toast instead, and
		// neither answer starts an activity.
		server.stop();
		checkUpdate(main);
		await("no network toast", () -> "网络未连接，请检查网络设置".equals(ShadowToast.getTextOfLatestToast()));
		Application app = RuntimeEnvironment.getApplication();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void parsersGiveNothingOrEmptyForWhatTheyCannotRead() throws Exception {
		String whole = "{\"VersionUpdate\": {\"label\": \"a\", \"versionCode\": 3, \"versionName\": \"1.2\", "
				+ "\"detail\": \"d\", \"downPath\": \"http://downloads.example/x.apk\"}}";
		BeanVersionUpdate bean = ParseJsonVersionUpdate.parse(whole);
		assertEquals(3, bean.getvCode());
		assertEquals("http://downloads.example/x.apk", bean.getDownPath());
		// The input is passed as the assertion message, so a failure names which bad string gave a
		// non-null bean.
		for (String bad : new String[] {null, "", "<html>", "{}", whole.replace("\"label\": \"a\", ", ""),
				whole.replace("3", "\"three\""), "[" + whole + "]"}) {
			assertNull(bad, ParseJsonVersionUpdate.parse(bad));
		}

		String detail = "http://catalog.example/IRomData/FilterRomDetailByRomId.aspx?romid=";
		// Romid 999 yields an empty introduction and null comments rather than an exception.
		RomInfo none = new JsonParse(detail + "999").getRomInfo();
		assertEquals("", none.getIntroduction());
		assertNull(none.getComments());
		assertEquals(0, new JsonParse(APK).getListRomInfo().size());
		assertNull(new JsonParse("http://catalog.example/IRomData/FilterRomListByPhoneModel.aspx?phonemodelkey=robolectric")
				.getRomInfo().getPicturePath());
		// Once the server is down, the list fetch must still return an empty list.
		server.stop();
		assertEquals(0, new JsonParse(detail.replace("Detail", "List") + "robolectric").getListRomInfo().size());
	}

	/** Opens the menu and taps "check update". */
	static void checkUpdate(MainActivity main) {
		main.findViewById(R.id.main_b_set).performClick();
		ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.menu_lv_menu);
		// The row view comes from the adapter rather than from the list's children, so the popup
		// needs no layout pass before the click.
		items.performItemClick(items.getAdapter().getView(1, null, items), 1, 0);
		assertEquals("正在检查更新...", ShadowToast.getTextOfLatestToast());
	}
}
