/*
 * Asks the system ConnectivityManager for the active network info, which may be null, and returns
 * whatever QuataNiaUtil.isNetConnected decides for it.
 */
package com.quatania.updatetool.common.content;

import android.content.Context;
import android.net.ConnectivityManager;

import com.quatania.updatetool.util.QuataNiaUtil;

public class Connect {

	/** 当前是否有已连接的网络 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return QuataNiaUtil.isNetConnected(cm.getActiveNetworkInfo());
	}
}
