/*
 * Fetches the recovery list through downDevices and keeps the url and support flag of the entry
 * whose device equals this phone's Build.DEVICE; flashRecovery writes a downloaded image through
 * ShellExecute. downPath and getOfficially_supported only return what downDevices stored, so it
 * must run first.
 */
package com.quatania.updatetool.common.updaterecovery;

import android.content.Context;
import android.os.Build;

import com.quatania.updatetool.common.shellcmd.ShellExecute;
import com.quatania.updatetool.util.Constant;
import com.quatania.updatetool.util.QuataNiaUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机 recovery 的下载地址与刷入。列表在 Constant.HOST_URL + "recovery.json"，是 JSON 数组：
 * [{"device":"Build.DEVICE 的值","url":"镜像地址","officially_supported":true}, ...]
 */
public class Recovery {
	private Context context;
	private String path;
	private boolean officially_supported;

	public Recovery(Context context) {
		this.context = context;
	}

	/** 取 recovery 列表，记下本机（Build.DEVICE）那一项；取不到或没有本机时 downPath() 为 null */
	public void downDevices() {
		try {
			JSONArray array = new JSONArray(QuataNiaUtil.fetchContentFromUrl(context,
					Constant.HOST_URL + "recovery.json"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// If several entries match, the last one wins.
				if (Build.DEVICE.equals(item.getString("device"))) {
					path = item.getString("url");
					// path is stored before the flag, so an entry with a url but no boolean flag
					// leaves path set and the flag false.
					officially_supported = item.getBoolean("officially_supported");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 本机 recovery 镜像的地址 */
	public String downPath() {
		return path;
	}

	/** 把镜像 file 写入 recovery 分区，返回是否成功 */
	public boolean flashRecovery(String file) {
		return ShellExecute.flashImage("recovery " + file);
	}

	public boolean getOfficially_supported() {
		return officially_supported;
	}
}
