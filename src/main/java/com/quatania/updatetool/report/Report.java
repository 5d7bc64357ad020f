/*
 * Builds a signed query string for a flashing-mode report from an AppInfo's channel, version,
 * device, firmware and IMEI, and gives the host it is sent to.
 */
package com.quatania.updatetool.report;

import android.text.TextUtils;

public class Report {

	private static final String SIGN_KEY = "SIGN_KEY_PLACEHOLDER";
	
	AppInfo appInfo;
	
	public Report(AppInfo appInfo){
		this.appInfo = appInfo;
	}
	
	
	/**
	 * 刷机模式报告
	 */
	public String buildReportRom() {
		StringBuffer sb = new StringBuffer();
		sb.append("mt=4");
		sb.append("&qt=601");

		// 渠道号
		String cid = appInfo.getChl();
		// An empty channel leaves out the whole chl pair.
		if(!TextUtils.isEmpty(cid)){
			sb.append("&chl="+cid);
		}
			
		sb.append("&pid=52");
		sb.append("&ver="+MyUrlEncode.encodeContentForUrl(appInfo.getVersionName()));
		sb.append("&sbxh="+MyUrlEncode.encodeContentForUrl(appInfo.getDevice()));
		sb.append("&gjbb="+MyUrlEncode.encodeContentForUrl(appInfo.getFirmware()));

		String imei = appInfo.getImei();
		if(!TextUtils.isEmpty(imei)){
			sb.append("&mobilekey=" + imei);
		}
		// The sign covers the IMEI plus the key, and is appended even when the mobilekey pair was
		// skipped.
		String sign = MyUrlEncode.md5Encode(imei+ SIGN_KEY);
		sb.append("&sign=" + sign);
		return sb.toString();
	}

	public String getReportHost() {
		return "http://stats.example/StatNdChannel.aspx";
	}
	
}
