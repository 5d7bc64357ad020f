package com.quatania.updatetool.common.backuprecovery.contact.vcard.util;

/**
 * Base64 编码（名片照片行用）
 */
public class Base64 {
	// 编成一行不换行的 Base64；null 返回 null，ContactBackup 据此不写照片行
	public static byte[] encodeBase64(byte[] data) {
		return data == null ? null : android.util.Base64.encode(data,
				android.util.Base64.NO_WRAP);
	}
}
