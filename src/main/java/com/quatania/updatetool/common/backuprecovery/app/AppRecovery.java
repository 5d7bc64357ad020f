/*
 * Restores apps from backupPath/app. The constructor lists the .apk files there and fixes count.
 * With root, recovery() installs each APK through a shell pm call, untars its data archive and
 * chowns /data/data/<package> to the app's uid. Without root, it opens the system installer for
 * each APK and returns false. The listener receives index 0 at the start of a rooted restore or
 * when nothing is found, then an index and file name for each APK.
 */
package com.quatania.updatetool.common.backuprecovery.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.quatania.updatetool.common.backuprecovery.BaseRecovery;
import com.quatania.updatetool.common.shellcmd.ShellExecute;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * app 安装包及数据的恢复
 */
public class AppRecovery extends BaseRecovery {
	/**
	 * Accepts dot-separated segments that each start with a letter, for example a.b_c but not ../x
	 * or a name with spaces. File names that fail the check are skipped before any shell command
	 * is built from them.
	 */
	private static final Pattern PACKAGE_NAME_PATTERN =
			Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*");

	Context mContext;
	private List<File> fileApk;
	private int count = 0;
	public String filePath;
	/**
	 * @param ctx 运行该程序的上下文，通过这个可以取得对应的资源（PackageManager）
	 * @param backupPath 备份点的路径
	 */
	public AppRecovery(Context ctx, String backupPath) {
		mContext = ctx;

		this.filePath = backupPath + "/app"; //backupPath/app是包及应用程序数据的存放地
		fileApk = getApk(); //获取apk列表
		count = fileApk.size();

	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean recovery() {
		// The root check chooses between a silent shell restore and opening the installer for each
		// APK.
		boolean root = ShellExecute.haveRoot();
		if (root) {
			int index = 0;

			if (count != 0) {
				PackageManager pm = mContext.getPackageManager();
				if (mRecoveryListener != null) {
					mRecoveryListener.onRecoveryListener(0, null);
				}
				boolean restored = true;
				for (File f : fileApk) {
					// Stopping partway through returns false, whatever the earlier results were.
					if (stop) {
						return false;
					}
					try {
						// The package name comes from the file name, so a backup named a.b.apk
						// restores package a.b.
						String packageName = getFileName(f.getAbsolutePath());
						if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
							continue;
						}
						// index counts only names that passed the pattern, so skipped files leave
						// no gap in the reported indices.
						index++;

						// 安装apk安装包
						ShellExecute.pm(f.getAbsolutePath());

						// 安装数据
						ShellExecute.tar("-zxvf " + filePath + "/" + packageName + ".tar.gz");  //解压存放的路径
						// If the package did not install, this lookup throws
						// NameNotFoundException. The catch marks the result false, and the loop
						// continues with the next file.
						ApplicationInfo ai = pm.getApplicationInfo(packageName,
								PackageManager.GET_ACTIVITIES);
						// 修改data目录的访问权限
						ShellExecute.chown("-R " + ai.uid + ":"
								+ ai.uid + " /data/data/" + packageName);
						if (mRecoveryListener != null) {
							mRecoveryListener.onRecoveryListener(index, f.getName());
						}
					} catch (Exception ex) {
						restored = false;
					}

				}
				// True only if no file threw an exception; names skipped by the pattern do not
				// count as failures.
				return restored;
			}
			if (count == 0) { //没有可恢复的apk时也通知一次
				if (mRecoveryListener != null) {
					mRecoveryListener.onRecoveryListener(0, null);
				}
			}
		} else {
			//fileApk是 ...app文件夹下的的apk列表
			int index = 0;

			if (count != 0) {
				for (File f : fileApk) {
					index ++;
					Intent intent = new Intent(Intent.ACTION_VIEW);//根据ACTION这里是跳转到系统的安装界面
					intent.setDataAndType(Uri.parse("file://" + f.getAbsolutePath()), "application/vnd.android.package-archive");
					mContext.startActivity(intent);
					if (mRecoveryListener != null) {
						mRecoveryListener.onRecoveryListener(index, f.getName());
					}
				}
				// Without root, the result is always false, because installing happens in the
				// installer screen outside this method.
				return false;
			}
			if (count == 0) { //没有可恢复的apk时也通知一次
				if (mRecoveryListener != null) {
					mRecoveryListener.onRecoveryListener(0, null);
				}
			}
		}
		return false;
	}

	private List<File>  getApk() {
		List<File>  listFile = new ArrayList<File>();
		// listFiles returns null when the folder is missing or unreadable; both cases give an
		// empty list.
		File[] files = (new File(filePath)).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".apk")) {
					listFile.add(f);
				}
			}
		} else {
			return listFile;
		}
		return listFile;
	}

	private String getFileName(String path) {
		// Takes the text between the last '/' and the last '.', so /x/app/a.b.apk gives a.b.
		// getApk keeps only names ending in .apk, so the last '.' always falls inside the file
		// name.
		String packageName = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf("."));  //从路径中取出包名
		return packageName;
	}

	/**
	 * Treats NameNotFoundException from the PackageInfo lookup as "not installed".
	 */
	public static boolean isPkgInstalled(Context ctx, String pkgName) {
		boolean bInstalled = false;

		PackageManager pkgManager = ctx.getPackageManager();
		try {
			pkgManager.getPackageInfo(pkgName, 0);
			bInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return bInstalled;
	}

}
