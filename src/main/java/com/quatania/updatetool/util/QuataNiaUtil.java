/*
 * Static helpers that read the app's own package info, fetch a URL body as text and test a
 * NetworkInfo. Failures come back as values, not exceptions: a null version name, a version code
 * of 0, or null content.
 */
package com.quatania.updatetool.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class QuataNiaUtil {

	public static String getVersionName(Context context) {
		try {
			// This looks up the context's own package, so NameNotFoundException is only the
			// fallback path, turned into null (or 0 below).
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * HTTP GET，返回内容；失败（非 200 或异常）返回 null
	 */
	public static String fetchContentFromUrl(Context context, String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Only the connect timeout (5 × 1000 = 5000 ms) is set here; reading the body uses the
			// connection's default.
			conn.setConnectTimeout(5 * 1000);
			// getResponseCode sends the request. Any status other than 200, for example 404 or
			// 500, returns null before any body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies the body in 1024-byte chunks until read returns -1 at the end of the stream.
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			is.close();
			// The whole body is decoded as UTF-8, whatever charset the response declares.
			return bos.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean isNetConnected(NetworkInfo info) {
		// A null info, as with no active network, counts as not connected.
		return info != null && info.isConnected();
	}
}
