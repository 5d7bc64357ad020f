package com.quatania.updatetool.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quatania.updatetool.StartApp;

import example.CatalogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * For the tests of the online jobs: phone connected, the hosts' stand-in up, and the host's part
 * of running the activities and the one DownService that the app starts (StartApp.service).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Online {
	CatalogServer server;
	private int startId;

	@Before
	public void up() throws Exception {
		StartApp.phone(true);
		StartApp.service = null;
		server = StartApp.servers();
	}

	@After
	public void off() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		MainActivity.curScreen = 1;
		BaseActivity.romPath = null;
	}

	/** Runs the main looper, its clock keeping pace, until the condition holds. */
	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out: " + what);
		}
	}

	/** Runs the activity that the app started, as the system would. */
	static <T extends Activity> T open(Class<T> cls) throws InterruptedException {
		Intent intent = StartApp.next(false);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Hands the intent that the app started next to the DownService (made on the first one). */
	DownService service() throws InterruptedException {
		return service(StartApp.next(true));
	}

	DownService service(Intent intent) {
		if (StartApp.service == null) {
			StartApp.service = Robolectric.buildService(DownService.class, intent).create();
		}
		return StartApp.service.withIntent(intent).startCommand(0, ++startId).get();
	}
}
