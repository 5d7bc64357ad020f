/*
 * Static helpers for the file manager and backup code: copying and writing files in the app's
 * private files directory, deleting folder trees, formatting sizes and times, summing sizes inside
 * a zip and reading storage state. Nothing is kept between calls. The copy, write and zip methods
 * catch IOException and return quietly, so their callers never see one.
 */
package com.quatania.updatetool.common.filemanager.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

	/** 把 assets 中的文件 name 复制到程序的 files 目录（name 是目录或读不出时跳过） */
	public static void AssetsToDatafiles(Context context, String name) {
		// Any IOException, including a missing asset, ends the copy without notice.
		try {
			InputStream is = context.getAssets().open(name);
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) != -1) {
				os.write(buf, 0, n);
			}
			is.close();
			os.close();
		} catch (IOException e) {
		}
	}

	/** 在程序的 files 目录中写文件 name */
	public static void CreateDataFiles(Context context, String name, byte[] data) {
		try {
			OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE);
			os.write(data);
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteDataFile(Context context, String name) {
		context.deleteFile(name);
	}

	/** 字节数转成 B、K、M、G */
	public static String FormetFileSize(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		// Thresholds are 1024, 1024² and 1024³; 1536 gives "1.50K" and 1023 gives "1023B".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1048576) {
			return df.format(size / 1024.0) + "K";
		} else if (size < 1073741824) {
			return df.format(size / 1048576.0) + "M";
		}
		return df.format(size / 1073741824.0) + "G";
	}

	/** 删除文件夹里的全部内容，文件夹本身保留 */
	public static void delAllFile(String path) {
		// listFiles returns null when path is not a readable directory, and then nothing happens.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					// Subfolders go through delFolder, which empties them first, since File.delete
					// fails on a non-empty directory.
					delFolder(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
		}
	}

	/** 删除文件夹及其内容 */
	public static void delFolder(String path) {
		delAllFile(path);
		// The folder itself is deleted only after delAllFile has emptied it.
		new File(path).delete();
	}

	public static boolean deletefile(String path) {
		return new File(path).delete();
	}

	public static boolean file_exists(String path) {
		return new File(path).exists();
	}

	/** 扩展名，带点，如 ".zip"；没有扩展名时为 "" */
	public static String getExtName(String name) {
		// Last dot only: "a.tar.gz" gives ".gz".
		int i = name.lastIndexOf('.');
		return i == -1 ? "" : name.substring(i);
	}

	public static String getParentPath(String path) {
		return new File(path).getParent();
	}

	/** 毫秒时间的日期，如 2012-08-20 */
	public static String getStandardData(long time) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
	}

	/** 毫秒时间的时刻，如 10:01 */
	public static String getStandardTime(long time) {
		return new SimpleDateFormat("HH:mm").format(new Date(time));
	}

	/** zip 中 folder 目录下各文件解压后的总字节数；读不了 zip 时为 0 */
	public static long getZipFolderSize(String zip, String folder) {
		long size = 0;
		try {
			ZipFile zf = new ZipFile(zip);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The trailing slash keeps folder "lib" from matching "library/x".
				if (entry.getName().startsWith(folder + "/")) {
					size += entry.getSize();
				}
			}
			zf.close();
		} catch (IOException e) {
		}
		return size;
	}

	/** path 所在文件系统的总字节数 */
	public static long getTotalStore(String path) {
		StatFs sf = new StatFs(path);
		// Casting before multiplying keeps the product in long; 4096-byte blocks times one million
		// already passes the int range.
		return (long) sf.getBlockSize() * sf.getBlockCount();
	}

	public static boolean haveSDcard() {
		// A card mounted read-only reports a different state and counts as absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
