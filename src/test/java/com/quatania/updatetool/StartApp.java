package com.quatania.updatetool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.PhoneProvider;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.view.DownService;
import com.quatania.updatetool.view.MainActivity;
import com.quatania.updatetool.view.WellcomeActivity;

import example.CatalogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetAddress;

/**
 * The start: does the host's part (the phone's state, running what the app starts) and opens the
 * app from its launcher screen, as the README's run command does. Never destroys MainActivity:
 * its onDestroy ends the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** SD card mounted, network connected. */
	public static void phone(boolean online) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED) : null);
	}

	/**
	 * The phone's parts (stubs/): its SMS, call log and contacts providers, empty; its root folder
	 * $PHONE_ROOT emptied (but for the phone's empty /cache/recovery), where stubs/bin/su runs the
	 * root shell's commands and logs them (su.log; the phone's tools log to tools.log), with root or,
	 * when root is false, a su that refuses (the flag file noroot); and the given user apps, each
	 * with its apk and data folder there.
	 */
	public static File phoneParts(boolean root, String... apps) throws IOException {
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
		File dir = new File(System.getenv("PHONE_ROOT"));
		FileUtil.delFolder(dir.getPath());
		new File(dir, "data/app").mkdirs();
		new File(dir, "cache/recovery").mkdirs();
		if (!root) {
			new File(dir, "noroot").createNewFile();
		}
		for (int i = 0; i < apps.length; i++) {
			File apk = new File(dir, "data/app/" + apps[i] + "-1.apk");
			File prefs = new File(dir, "data/data/" + apps[i] + "/shared_prefs/settings.xml");
			prefs.getParentFile().mkdirs();
			Files.write(apk.toPath(), ("apk of " + apps[i]).getBytes());
			Files.write(prefs.toPath(), "<map />".getBytes());
			PackageInfo info = new PackageInfo();
			info.packageName = apps[i];
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = apps[i];
			info.applicationInfo.uid = 10100 + i;
			info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		return dir;
	}

	/** Starts the online hosts' stand-in (stubs/catalog.json) and sends the JVM's HTTP through it. */
	public static CatalogServer servers() throws Exception {
		CatalogServer server = CatalogServer.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		return server;
	}

	/** Waits (idling the main looper) for the next Intent that the app hands to the host. */
	public static Intent next(boolean service) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = service ? shadowOf(app).getNextStartedService()
					: shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started");
	}

	/** The DownService that the app started, run as the system runs it: one in the process. */
	public static ServiceController<DownService> service;

	/** Launcher → WellcomeActivity → DownService and MainActivity, as the system would run them. */
	public static MainActivity launch() throws InterruptedException {
		Robolectric.buildActivity(WellcomeActivity.class).setup();
		service = Robolectric.buildService(DownService.class, next(true)).create();
		service.startCommand(0, 0);
		Intent main = next(false);
		return (MainActivity) Robolectric.buildActivity(MainActivity.class, main).setup().get();
	}

	/** Idles the main looper for the given time, so that work posted from threads arrives. */
	public static void settle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes what the activity's window shows, as a PNG. */
	public static void picture(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + " ");
			}
		}
	}

	@Test
	public void start() throws Exception {
		phone(true);
		phoneParts(true, "com.example.notes");
		servers();
		MainActivity main = launch();
		settle(2000);
		print(main.getWindow().getDecorView(), "");
		File png = new File("target/MainActivity.png");
		picture(main, png);
		System.out.println("MainActivity shown; picture: " + png.getAbsolutePath());
	}
}
