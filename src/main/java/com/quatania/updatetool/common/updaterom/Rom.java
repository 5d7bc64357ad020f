package com.quatania.updatetool.common.updaterom;

import android.content.Context;
import android.os.Environment;

import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.shellcmd.ShellExecute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the recovery command that installs romPath and reboots into recovery.
 * <p>
 * Before the reboot the app writes "fail" to files/updateinfo; StartUpdateActivity has already put
 * the app's apk, its data tar and packages.xml/.list into /cache/recovery (AppBackup.backupMyApp).
 * <ul>
 * <li>officiallySupported (a recovery from our list, ClockworkMod style): /cache/recovery/extendedcommand
 * installs the zip (on failure the script stops, data stays, updateinfo stays "fail"), formats
 * /data, puts the app and its data back from /cache/recovery, and only if all that worked writes
 * "success" to files/updateinfo; then formats /cache.</li>
 * <li>otherwise the stock /cache/recovery/command (--update_package, --wipe_data, --wipe_cache): installs
 * the zip and wipes /data and /cache; it has no step after the install, so nothing writes "success"
 * (files/updateinfo goes with /data).</li>
 * </ul>
 * The zip path is given as the recovery sees the card (/sdcard/...).
 */
public class Rom {
	private static final String SCRIPT = "assert(install_zip(\"%1$s\"));\nformat(\"/data\");\nmount(\"/data\");\n"
			+ "run_program(\"/sbin/sh\", \"-c\", \"cd / && tar -zxf /cache/recovery/%2$s.tar.gz"
			+ " && mkdir -p /data/app /data/system && cp /cache/recovery/%2$s.apk /data/app/%2$s-1.apk"
			+ " && cp /cache/recovery/packages.xml /cache/recovery/packages.list /data/system/"
			+ " && chown -R 1000:1000 /data/system && echo success > %3$s\");\nformat(\"/cache\");\n";

	private Context context;
	private String romPath;
	private String updateBackupPath;

	public Rom(Context context, String romPath, String updateBackupPath) {
		this.context = context;
		this.romPath = romPath;
		this.updateBackupPath = updateBackupPath;
	}

	/** 写刷机命令（先写到 updateBackupPath，再用 root 复制到 /cache/recovery），返回是否成功 */
	public boolean updateRomCommand(boolean officiallySupported) {
		FileUtil.CreateDataFiles(context, "updateinfo", "fail".getBytes());
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
		String zip = romPath.startsWith(sd) ? "/sdcard" + romPath.substring(sd.length()) : romPath;
		String name = officiallySupported ? "extendedcommand" : "command";
		String text = officiallySupported ? String.format(SCRIPT, zip, context.getPackageName(),
				new File(context.getFilesDir(), "updateinfo").getAbsolutePath())
				: "--update_package=" + zip + "\n--wipe_data\n--wipe_cache\n";
		File file = new File(updateBackupPath, name);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(text.getBytes());
			fos.close();
		} catch (IOException e) {
			return false;
		}
		boolean success = ShellExecute.cat(file.getAbsolutePath() + " > /cache/recovery/" + name);
		file.delete();
		return success;
	}

	public boolean rebootRecovery() {
		return ShellExecute.rebootRecovery();
	}
}
