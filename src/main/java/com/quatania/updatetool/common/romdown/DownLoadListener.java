/*
 * Callback for download progress: bytes received so far including any resumed part, total bytes,
 * and a whole-number percent.
 */
package com.quatania.updatetool.common.romdown;

public interface DownLoadListener {
	public void onDownloadSize(long downLoadSize,long totalSize,int percent);
}
