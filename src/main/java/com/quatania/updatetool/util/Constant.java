/*
 * Shared constants: the download host, the SharedPreferences file name and its update-status key,
 * and the parcelable version-update key.
 */
package com.quatania.updatetool.util;

/**
 * 这里定义一些常量.
 */
public class Constant {
	
	public static final String HOST_URL  = "http://down.example/";
	
	/** sharedPreferences的相关常量 */
	public static final String PREFS_NAME = "quatania";
	public static final String PREFS_VERSION_UPDATE_STATUS = "version_update_status";

	/** BeanVersionUpdate 序列化 */
	public static final String KEY_VERSION_UPDATE_PAR = "key_version_update_parcelable";
	
}
