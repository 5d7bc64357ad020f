/*
 * Base class for restore jobs. Subclasses implement recovery() and getCount(), report progress to
 * the listener, and read the flag that stop() sets in order to end early.
 */
package com.quatania.updatetool.common.backuprecovery;

/**
 * 恢复基类
 */
public abstract class BaseRecovery {
	protected boolean stop = false;  //当中断时为true

	//恢复信息的接口
	public RecoveryListener mRecoveryListener;

	public void setRecoveryListener(RecoveryListener listener) {
		this.mRecoveryListener = listener;
	}

	//暂停恢复时的操作
	public void stop() {
		stop = true;
	}

	//执行恢复
	public abstract boolean recovery();

	//返回恢复的数量
	public abstract int getCount();
}
