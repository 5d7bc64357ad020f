// Stand-in for the umeng analytics SDK, which is not rebuilt: it only logs what the app reports.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}

	public static void onEvent(Context context, String event) {
		Log.d(TAG, "onEvent " + event);
	}

	public static void onEventBegin(Context context, String event) {
		Log.d(TAG, "onEventBegin " + event);
	}

	public static void onEventEnd(Context context, String event) {
		Log.d(TAG, "onEventEnd " + event);
	}
}
