/*
 * Collects report fields at construction: the channel string from the caller, the version name
 * from QuataNiaUtil and a PhoneInfo built from the same context; the device, firmware and IMEI
 * getters forward to that PhoneInfo.
 */
package com.quatania.updatetool.report;

import android.content.Context;

import com.quatania.updatetool.util.QuataNiaUtil;

/**
 * 报告用的程序与手机信息：渠道号、版本名，以及 PhoneInfo 读到的设备、固件、IMEI
 */
public class AppInfo {
	private String chl;
	private String versionName;
	private PhoneInfo phoneInfo;

	public AppInfo(Context context, String chl) {
		this.chl = chl;
		versionName = QuataNiaUtil.getVersionName(context);
		phoneInfo = new PhoneInfo(context);
	}

	public String getChl() {
		return chl;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDevice() {
		return phoneInfo.getDevice();
	}

	public String getFirmware() {
		return phoneInfo.getFirmware();
	}

	public String getImei() {
		return phoneInfo.getImei();
	}
}
