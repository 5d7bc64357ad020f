/*
 * Backs up user-installed apps. The constructor collects non-system packages, leaving out this
 * tool's own, and fixes count. backup() then copies each APK into savePath/app with a shell cat
 * and, when root is available, tars the app's data directory next to it, reporting each step to
 * the listener. backupMyApp() instead saves only this app's own APK and data archive to
 * /cache/recovery, together with packages.list and packages.xml entries built from its uid and
 * version code.
 */
package com.quatania.updatetool.common.backuprecovery.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quatania.updatetool.common.backuprecovery.BaseBackup;
import com.quatania.updatetool.common.shellcmd.ShellExecute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * apk安装包与数据备份
 */
public class AppBackup extends BaseBackup {
	private int count;          //备份的个数
	Context mContext;
	private List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();         //获取已安装的应用程序
	private String savePath;
	PackageManager mPackageManager; //包管理器

	/**
	 * @param mContext  用于获取包管理器
	 * @param savePath      指定的保存路径（到了backup层）
	 */
	public AppBackup(Context mContext, String savePath) {
		this.mContext = mContext;
		// All output goes into an app subfolder, the same backupPath/app layout that AppRecovery
		// reads.
		this.savePath = savePath + "/app";  //保存路径下的app文件夹
		mPackageManager = mContext.getPackageManager();
		// The app list and count are fixed here, so apps installed after construction are not
		// included by this instance.
		appList = getApp();  //ApplicationInfo
		count = appList.size();
	}
	public boolean backupMyApp() {
		stop = false;
		OutputStream osXML = null;
		OutputStream osList = null;
		try {
			File saveFile = new File(savePath);
			if (!saveFile.exists()) {
				saveFile.mkdirs();
			}

			File packagesXML = new File(saveFile, "packages.xml");
			if (!packagesXML.exists()) {
				packagesXML.createNewFile();
			}

			File packagesList = new File(saveFile, "packages.list");
			if (!packagesList.exists()) {
				packagesList.createNewFile();
			}

			// Opening a FileOutputStream truncates each file, so every call writes fresh single
			// entries.
			osXML = new FileOutputStream(packagesXML);
			osList = new FileOutputStream(packagesList);

			ApplicationInfo  info = mContext.getApplicationInfo();

			String packageName = info.packageName;

			PackageManager pManager = mContext.getPackageManager();
			PackageInfo pinfo = pManager.getPackageInfo(packageName, 0);

			// The data archive and the package entries are written only if this APK copy reports
			// success; otherwise the method falls through and returns false.
			boolean success = ShellExecute.cat(info.publicSourceDir + " > /cache/recovery/"
					+ packageName + ".apk\n");

			if (success) {
				ShellExecute.tar("-zcvf /cache/recovery/"
						+ packageName + ".tar.gz /data/data/"
						+ packageName + "\n");

				// The list entry takes only the uid. The XML entry takes the version code first,
				// then the uid.
				String listBody = String.format(Package.packageListBody, info.uid);
				String xmlBody = String.format(Package.packageXMLBody, pinfo.versionCode, info.uid);
				osList.write(listBody.getBytes());
				osXML.write(xmlBody.getBytes());

				// The streams are closed before the shell copies the files. The copies then go to
				// /cache/recovery, and the local files are deleted.
				osXML.close();
				osList.close();

				ShellExecute.cat(savePath + "/packages.xml > /cache/recovery/packages.xml");
				ShellExecute.cat(savePath + "/packages.list > /cache/recovery/packages.list");

				ShellExecute.rm(savePath + "/packages.xml");
				ShellExecute.rm(savePath + "/packages.list");

				return true;
			}
		} catch (Exception ex) {
		} finally {
			try {
				if (osXML != null) osXML.close();
				if (osList != null) osList.close();
			} catch (Exception e) {
			}
		}

		return false;
	}
	//执行备份，并返回备份信息
	@Override
	public boolean backup() {
		boolean success = false;
		// copied starts as true and is ANDed with each APK copy result. backup() therefore returns
		// true only if every copy succeeded, and also returns true when the list is empty.
		boolean copied = true;
		// Root is checked once. Without root, only APKs are copied and no data archives are made.
		boolean haveRoot = ShellExecute.haveRoot();
		File saveFile = new File(savePath);
		if (!saveFile.exists()) {
			saveFile.mkdirs();
		}
		if (mBackupListener != null) {
			// Index 0 with a null message marks the start. Each app then reports its 1-based index
			// and its label.
			mBackupListener.onBackupListener(0, null); //通知界面更新进度
		}
		int i = 0;

		for (ApplicationInfo info : appList) {
			if (stop) {
				// success is still false at this point, so a stopped backup reports failure even
				// when the earlier copies worked.
				return success;
			}
			i++;
			String packageName = info.packageName;
			String appName = mPackageManager.getApplicationLabel(info).toString();

			// 备份apk安装包
			boolean ret = ShellExecute.cat(info.publicSourceDir + " > "
					+ savePath + "/" + packageName + ".apk\n", false);
			copied &= ret;
			// 备份数据
			if (ret && haveRoot) {
				// The tar result is not checked, so a failed data archive does not change the
				// return value.
				ShellExecute.tar("-zcvf "
						+ savePath + "/" + packageName + ".tar.gz "
						+ "data/data/" + packageName + "\n");
			}

			if (mBackupListener != null) {
				mBackupListener.onBackupListener(i, appName);
			}
		}
		// With no apps, the start notification is sent a second time, so the listener sees index 0
		// twice.
		if (count == 0) {
			if (mBackupListener != null) {
				mBackupListener.onBackupListener(0, null);
			}
		}
		success = copied;
		return success;
	}

	@Override
	public int getCount() {
		return count;
	}
	/**
	 * Keeps only apps whose flags mark neither a system app nor an updated system app, and drops
	 * this tool's own package. Packages whose lookup throws NameNotFoundException are skipped.
	 */
	private List<ApplicationInfo> getApp() {
		List<PackageInfo> installedList = mPackageManager.getInstalledPackages(0);

		// ApplicationInfo: information that is common to installed and uninstalled applications.
		List<ApplicationInfo> app = new ArrayList<ApplicationInfo>();

		for (PackageInfo info : installedList) {
			ApplicationInfo ainfo = null;
			try {
				ainfo = mPackageManager.getApplicationInfo(info.packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}

			if (ainfo != null &&
					((ainfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) &&  // 不是系统程序
					((ainfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) &&
					!ainfo.packageName.equals("com.quatania.updatetool")){
				app.add(ainfo) ;
			}
		}
		return app;
	}

}
