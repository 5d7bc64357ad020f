/*
 * Shared helpers for backup files: the backup root folder on external storage, a timestamp string
 * precise to the second, and reading a whole file into a string. Also holds BEGIN/END marker
 * pairs, field-name tags and the CRLF line separator as shared string constants.
 */
package com.quatania.updatetool.common.backuprecovery;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 备份类的常用方法
 */
public class BackupUtil {
	public static final String BEGIN_VENV = "BEGIN:VENV";
	public static final String END_VENV = "END:VENV";
	public static final String BEGIN_VBODY = "BEGIN:VBODY";
	public static final String END_VBODY = "END:VBODY";
	public static final String BEGIN_VMSG = "BEGIN:VMSG";
	public static final String END_VMSG = "END:VMSG";
	public static final String BEGIN_VCARD = "BEGIN:VCARD";
	public static final String END_VCARD = "END:VCARD";
	public static final String TEL = "TEL";

	public static final String X_MESSAGE_TYPE = "X-MESSAGE-TYPE";
	public static final String X_MESSAGE_STATUS = "X-MESSAGE-STATUS";
	public static final String X_MESSAGE_TS = "X-MESSAGE-TS";
	public static final String Date = "Date";
	public static final String X_SERVICE_CENTER = "X-SERVICE-CENTER";

	public static final String LINE_SEPARATOR = "\r\n";  //读取每一行换行符

	/**
	 * 获取备份文件路径
	 * @return
	 */
	public static String getBasePath() {
		// The result has no trailing slash, so callers append "/" and a subfolder name.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		return path + "/nd_backup";
	}

	/**
	 * 获取当前系统时间
	 */
	public static String getCurrentTime() {
		// Produces a 14-digit string from year down to second, in the default time zone. A new
		// formatter is made on each call because SimpleDateFormat is not thread-safe and must not
		// be shared.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String date = formatter.format(curDate);
		return  date;
	}

	/**
	 * 读取文件内容，并返回文件数据
	 * @param filePath
	 * @return String
	 */
	public static String readFileToString(String filePath) {
		// Any failure, such as a missing file, returns this empty string, so callers cannot tell
		// an empty file from an unreadable one.
		String data = "";
		DataInputStream in = null;
		try{
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buff = new byte[2048];
			int count = 0;
			// Copies in 2048-byte chunks until read returns -1 at end of file.
			while((count = in.read(buff)) != -1) {
				out.write(buff, 0, count);
			}
			in.close();
			// Decodes the bytes with the platform default charset.
			data = out.toString();
		} catch(Exception ex){
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
			}
		}
		return data;
	}
}
