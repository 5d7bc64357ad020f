/*
 * Base class for backup jobs. Subclasses implement backup() and getCount(), report progress to the
 * listener, and read the flag that stop() sets in order to end early.
 */
package com.quatania.updatetool.common.backuprecovery;

/**
 * 备份基类
 */
public abstract class BaseBackup {
	protected boolean stop = false;  //当中断时为true

	//备份信息的接口
	public BackupListener mBackupListener;

	public void setBackupListener(BackupListener listener) {
		this.mBackupListener = listener;
	}

	//暂停备份时的操作
	public void stop() {
		stop = true;
	}

	//执行备份
	public abstract boolean backup();

	//返回备份的数量
	public abstract int getCount();
}
