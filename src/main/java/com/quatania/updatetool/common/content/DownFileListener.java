/*
 * Callbacks DownFile invokes with the total size and the running byte count.
 */
package com.quatania.updatetool.common.content;

public interface DownFileListener {
	public void DownFileHandlerStart(int fileSize);
	public void DownFileHandlerPro(int fileSize,int downSize);
	public void DownFileHandlerEnd();
}
