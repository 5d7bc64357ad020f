package com.quatania.updatetool.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.userweight.MySlidingDrawer;
import com.quatania.updatetool.userweight.ScrollLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String EXIT = "再按一次返回键退出";
	private MainActivity main;
	private ScrollLayout pages;
	private Canvas screen;

	/** The app ends its process when it closes, so each start begins as a fresh one (page 1). */
	@After
	public void freshProcess() {
		MainActivity.curScreen = 1;
	}

	private void open(boolean online) throws Exception {
		StartApp.phone(online);
		main = StartApp.launch();
		pages = (ScrollLayout) main.findViewById(R.id.main_userwidget_scrolllayout);
		View root = main.getWindow().getDecorView();
		screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
	}

	/** The display's part: 60 frames a second, each drawing the window (which moves the pages). */
	private void frames(long millis) {
		for (long t = 0; t <= millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			main.getWindow().getDecorView().draw(screen);
		}
	}

	/** Where the marker under the tabs stands once its last move is done. */
	private int marker() {
		Animation move = main.findViewById(R.id.main_iv__cub).getAnimation();
		Transformation t = new Transformation();
		move.getTransformation(move.getStartTime() + move.getDuration(), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return (int) m[Matrix.MTRANS_X];
	}

	private int tabColor(int id) {
		return ((TextView) main.findViewById(id)).getCurrentTextColor();
	}

	/** Shows page and marker on the given screen (of 320 px), that tab highlighted. */
	private void assertOn(int page) {
		assertEquals(page, pages.getCurScreen());
		assertEquals(page * 320, pages.getScrollX());
		assertEquals(page * 320 / 3, marker());
		int[] tabs = {R.id.main_tv_tab1, R.id.main_tv_tab2, R.id.main_tv_tab3};
		assertEquals(main.getResources().getColor(R.color.blue2), tabColor(tabs[page]));
		assertEquals(main.getResources().getColor(R.color.gray1), tabColor(tabs[(page + 1) % 3]));
	}

	private long down, time;
	private int finger;

	/** A finger down at x on the screen, then moved by dx in steps of the given time. */
	private void touch(int x, int dx, int steps, int stepMillis) {
		down = time = SystemClock.uptimeMillis();
		main.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, 300, 0));
		for (int i = 1; i <= steps; i++) {
			frames(0);
			finger = x + dx * i / steps;
			time += stepMillis;
			main.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, finger, 300, 0));
		}
		frames(0);
	}

	private void lift() {
		main.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_UP, finger, 300, 0));
		frames(1500);
	}

	private void key(int code) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private ListView menu() {
		PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		frames(0);
		return (ListView) popup.getContentView().findViewById(R.id.menu_lv_menu);
	}

	private void choose(ListView menu, int entry) {
		menu.performItemClick(menu.getChildAt(entry), entry, 0);
		assertFalse(shadowOf(main.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void mainScreenSwitchesPagesOpensMenuAndLeavesOnSecondBack() throws Exception {
		open(true);
		frames(100);
		assertOn(1);
		main.findViewById(R.id.main_tv_tab3).performClick();
		frames(1500);
		assertOn(2);
		main.findViewById(R.id.main_b_set).performClick();
		ListView menu = menu();
		assertEquals(3, menu.getChildCount());
		assertEquals("意见反馈", ((TextView) menu.getChildAt(0).findViewById(R.id.menuitem_tv_name)).getText());
		choose(menu, 0);
		assertTrue(ShadowLog.getLogsForTag("UMFeedbackService").stream()
				.anyMatch(log -> log.msg.equals("openUmengFeedbackSDK")));
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(EXIT, ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void aboutShowsManifestVersion() throws Exception {
		open(true);
		main.findViewById(R.id.main_b_set).performClick();
		choose(menu(), 2);
		Intent about = StartApp.next(false);
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		assertEquals("版本：1.0", ((TextView) activity.findViewById(R.id.app_version)).getText().toString());
	}

	@Test
	public void dragFollowsFingerAndSettlesOnNearestPageOrFlingDirection() throws Exception {
		open(true);
		frames(100);
		// Slowly, less than half a page to the left: pages and marker (a third) follow, then go back.
		touch(250, -120, 6, 50);
		assertEquals(320 + 100, pages.getScrollX());
		assertEquals(106 + 5 * (20 / 3), marker());
		lift();
		assertOn(1);
		// Slowly, more than half a page: the next page.
		touch(250, -200, 10, 50);
		lift();
		assertOn(2);
		// Short quick flings to the right: each goes to the page before, not to the nearest one.
		touch(100, 60, 3, 20);
		lift();
		assertOn(1);
		touch(100, 60, 3, 20);
		lift();
		assertOn(0);
		// Past the first page the pages and the marker stay at its edge.
		touch(10, 200, 10, 50);
		assertEquals(0, pages.getScrollX());
		lift();
		assertOn(0);
	}

	@Test
	public void menuKeyOpensMenuWhoseEntryChecksForUpdate() throws Exception {
		open(true);
		key(KeyEvent.KEYCODE_MENU);
		// A key that the screen has no use for, such as volume, goes on to the system.
		int volume = KeyEvent.KEYCODE_VOLUME_UP;
		assertFalse(main.onKeyDown(volume, new KeyEvent(KeyEvent.ACTION_DOWN, volume)));
		choose(menu(), 1);
		assertEquals("正在检查更新...", ShadowToast.getTextOfLatestToast());
		// Lets the check answer here, not in a later test.
		for (int i = 0; i < 100 && ShadowToast.shownToastCount() < 2; i++) {
			StartApp.settle(50);
		}
	}

	@Test
	public void badgeCountsDownloadingRomsWhenTheServiceReportsAChange() throws Exception {
		open(true);
		TextView badge = (TextView) main.findViewById(R.id.main_tv_romManage);
		assertEquals("0", badge.getText().toString());
		DBFile db = new DBFile(main, main.savePath);
		int[] states = {0, 2, 0, 1};
		for (int i = 0; i < states.length; i++) {
			RomInfo rom = new RomInfo();
			rom.setRomid(i + 1);
			rom.setDate("2013-05-01");
			rom.setDownpath("http://downloads.example/rom" + i + ".zip");
			rom.setState(states[i]);
			db.saveRomInfo(rom);
		}
		// Progress of a running download (state 0) does not recount; a stop or finish does.
		for (int state : new int[] {0, 2}) {
			RomInfo changed = new RomInfo();
			changed.setState(state);
			main.sendBroadcast(new Intent("com.quatania.updatetool.view.service").putExtra("rominfo", (Parcelable) changed));
			StartApp.settle(0);
			assertEquals(state == 0 ? "0" : "2", badge.getText().toString());
		}
	}

	@Test
	public void backAsksAgainAfterFiveSecondsOrAClickAndClosesTheDrawerFirst() throws Exception {
		open(true);
		MySlidingDrawer drawer = (MySlidingDrawer) main.findViewById(R.id.romdown_p_panel);
		// On the catalog page an open search drawer closes first.
		drawer.open();
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(drawer.isOpened());
		assertEquals(0, ShadowToast.shownToastCount());
		// The app reads the JVM's clock: a real wait of over 5 s, then a click, each make back ask again.
		key(KeyEvent.KEYCODE_BACK);
		Thread.sleep(5100);
		key(KeyEvent.KEYCODE_BACK);
		main.findViewById(R.id.main_tv_tab1).performClick();
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(main.isFinishing());
		assertEquals(3, ShadowToast.shownToastCount());
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutNetworkOpensOnFlashPage() throws Exception {
		open(false);
		frames(100);
		assertOn(0);
	}
}
