/*
 * Callback through which a restore reports progress as an item index and a message.
 */
package com.quatania.updatetool.common.backuprecovery;

public interface RecoveryListener {
	public void onRecoveryListener(int index, String msg);
}
