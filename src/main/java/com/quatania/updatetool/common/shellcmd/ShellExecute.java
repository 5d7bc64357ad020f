/*
 * Every public method except isSdcard prefixes a fixed command name and passes the rest to exec,
 * which pipes it into a su or sh process. Arguments are not quoted, so the shell splits and
 * interprets them; this lets callers add redirections such as "> file" to cat. The exit code is
 * the only result, and output is read and discarded.
 */
package com.quatania.updatetool.common.shellcmd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 通过手机的 su（或 sh）执行 shell 命令：命令写入 shell 的标准输入，工作目录为 /（tar 的相对路径
 * data/data/... 以此为准）。各方法返回命令是否成功（退出码为 0）。
 */
public class ShellExecute {

	public static boolean haveRoot() {
		// Succeeds only when su starts and runs id with exit code 0, so a refused or missing su
		// gives false.
		return exec(true, "id");
	}

	public static boolean rebootRecovery() {
		return exec(true, "reboot recovery");
	}

	public static boolean cat(String args) {
		return exec(true, "cat " + args);
	}

	/** root 为 false 时用 sh（不取 root）执行 */
	public static boolean cat(String args, boolean root) {
		return exec(root, "cat " + args);
	}

	public static boolean tar(String args) {
		return exec(true, "tar " + args);
	}

	public static boolean rm(String args) {
		return exec(true, "rm " + args);
	}

	public static boolean chown(String args) {
		return exec(true, "chown " + args);
	}

	/** 安装 apk */
	public static boolean pm(String apk) {
		return exec(true, "pm install -r " + apk);
	}

	/** 把镜像写入分区，args 如 "recovery /sdcard/recovery.img" */
	public static boolean flashImage(String args) {
		return exec(true, "flash_image " + args);
	}

	/** path 是否为已挂载的存储卡（/proc/mounts 中的挂载点，卡的文件系统） */
	public static boolean isSdcard(String path) {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Each /proc/mounts line is device, mount point, file system type and options,
					// split on spaces.
					String[] m = line.split(" ");
					// matches needs the whole type to be one of the four names.
					if (m[1].equals(path) && m[2].matches("vfat|exfat|fuse|sdcardfs")) {
						return true;
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
		}
		return false;
	}

	private static boolean exec(boolean root, String cmd) {
		try {
			Process p = new ProcessBuilder(root ? "su" : "sh").directory(new File("/"))
					.redirectErrorStream(true).start();
			OutputStream os = p.getOutputStream();
			// exit with no argument ends the shell with the command's status, which waitFor then
			// returns.
			os.write((cmd + "\nexit\n").getBytes());
			os.close();
			// 读空输出，免得 tar -v 之类的输出塞满管道
			InputStream is = p.getInputStream();
			byte[] buf = new byte[1024];
			while (is.read(buf) != -1) {
			}
			return p.waitFor() == 0;
		} catch (Exception e) {
			// Any failure to start, write, read or wait gives false, the same as a failed command.
			return false;
		}
	}
}
