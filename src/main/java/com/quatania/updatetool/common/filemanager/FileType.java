/*
 * Integer constants that tag kinds of file, from directory through text, media, APK and ZIP, with
 * 9 as the catch-all for anything unknown.
 */
package com.quatania.updatetool.common.filemanager;

public class FileType {

	/** 目录 */
	public static final int DIRECTORY = 1;

	/** 文本 */
	public static final int TXT = 2;
	/** HTML */
	public static final int HTM = 3;

	/** 电影 */
	public static final int MOVIE = 4;
	/** 音频 */
	public static final int MUSIC = 5;
	/** 图片 */
	public static final int PHOTO = 6;
	/** 应用程序 */
	public static final int APK = 7;
	/** ZIP文件 */
	public static final int ZIP = 8;

	/** 未知 */
	public static final int UNKNOW = 9;
}
