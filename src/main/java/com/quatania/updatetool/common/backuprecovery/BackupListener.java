/*
 * Callback through which a backup reports progress as an item index and a message.
 */
package com.quatania.updatetool.common.backuprecovery;

public interface BackupListener {
	public void onBackupListener(int index, String msg);
}
