// Stand-in for the umeng feedback SDK, which is not rebuilt: there is no feedback service, so it
// only logs the calls.
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class UMFeedbackService {
	private static final String TAG = "UMFeedbackService";

	public static void enableNewReplyNotification(Context context, NotificationType type) {
		Log.d(TAG, "enableNewReplyNotification " + type);
	}

	public static void openUmengFeedbackSDK(Context context) {
		Log.d(TAG, "openUmengFeedbackSDK");
	}
}
