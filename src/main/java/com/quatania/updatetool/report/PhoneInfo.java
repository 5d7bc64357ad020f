/*
 * Reads the SDK level string, device name and telephony device ID once at construction and returns
 * them through getters without rereading.
 */
package com.quatania.updatetool.report;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PhoneInfo {

	private String firmware;
	private String device;
	private String imei;
	
	public PhoneInfo(Context context){
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		firmware = Build.VERSION.SDK;
		device = Build.DEVICE;
		// The context must supply a telephony service, since its device ID is taken here.
		imei   = tm.getDeviceId();
	}

	public String getFirmware() {
		return firmware;
	}

	public String getDevice() {
		return device;
	}

	public String getImei() {
		return imei;
	}
	
	
	
}
