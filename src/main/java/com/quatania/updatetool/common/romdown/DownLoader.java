/*
 * Downloads one ROM over HTTP into saveDir, resuming from a byte offset that DBFile stores per
 * romid. download() blocks the calling thread. It sends a Range request when the offset is
 * non-zero and writes the body at that offset. Throttled progress goes to the listener and the
 * database. Another thread can end the loop with stopDown() or deleteDown(), and the return code
 * reports which happened. Set the listener before calling download(), because saved progress
 * depends on it.
 */
package com.quatania.updatetool.common.romdown;

import android.content.Context;

import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.filemanager.util.FileUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoader {
	private String saveDir;
	/**
	 * Result codes returned by download().
	 */
	public static int DOWN_FINISH = 0;
	public static int DOWN_STOP = 1;
	public static int DOWN_DELETE = 2;
	private DownLoadListener listener;
	private String downloadUrl;
	/**
	 * volatile so that flags set from another thread are seen by the read loop in download().
	 */
	private volatile boolean stopDown = false;
	private volatile boolean deleteDown = false;
	private boolean runing = false;
	private RomInfo romInfo;
	Context context;
	public DownLoader(Context context,String saveDir,RomInfo romInfo) {
		this.context = context;
		this.saveDir = saveDir;
		this.romInfo = romInfo;
		this.downloadUrl = romInfo.getDownpath();
	}
	
	public void setDownLoadListener(DownLoadListener listener) {
		this.listener = listener;
	}

	public String getDownPath() {
		return downloadUrl;
	}

	public int download() {
		// Resets both cancel flags first, so a stop requested before this call is discarded.
		DBFile downFileDB = new DBFile(context,saveDir);
		runing = true;
		startDown();
		// The local file drops the URL's extension, e.g. ".../rom.zip" is saved as "rom".
		File file = new File(saveDir, getFileName());
		HttpURLConnection http = null;
		InputStream inStream = null;
		RandomAccessFile threadfile = null;
		try {
			URL url = new URL(downloadUrl);
			File fileSaveDir = new File(saveDir);
			if (!fileSaveDir.exists()) {
				fileSaveDir.mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}

			http = (HttpURLConnection) url.openConnection();
			http.setConnectTimeout(5 * 1000);
			http.setRequestMethod("GET");
			http.setRequestProperty("Accept-Language", "zh-CN");
			http.setRequestProperty("Accept-Encoding", "gzip");
			// The stored byte count decides between a resumed and a fresh download.
			final long startPos = downFileDB.getDownSize(romInfo.getRomid());
			if (startPos != 0) {
				http.setRequestProperty("Range", "bytes=" + startPos + "-");
			}
			// 断点续传要求206，全新下载要求200
			if (startPos != 0) {
				// A resumed request needs 206 Partial Content; a 200 would resend the whole file
				// from byte 0 and corrupt the data already written.
				if (http.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					return DOWN_STOP;
				}
			} else {
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return DOWN_STOP;
				}
			}
			inStream = http.getInputStream();
			byte[] buffer = new byte[1024];
			int offset = 0;
			long downLoadSize = startPos;
			// The content length covers only the remaining bytes, so the offset is added back;
			// e.g. offset 1000 plus 9000 remaining gives 10000, starting at 10%. A total of 0
			// makes the percent division throw, which gives DOWN_STOP.
			long length = http.getContentLength()+startPos;
			int parcent = (int)(downLoadSize*100/length);
			downFileDB.updateSize(romInfo.getRomid(), length);
			// "rwd" writes file content synchronously; the seek puts new bytes right after the
			// resumed offset.
			threadfile = new RandomAccessFile(file, "rwd");
			threadfile.seek(startPos);
			long time = System.currentTimeMillis();
			while (!stopDown && !deleteDown
					&& (offset = inStream.read(buffer)) != -1) {

				threadfile.write(buffer, 0, offset);							
				downLoadSize += offset;
				parcent = (int)(downLoadSize*100/length);
				long nowtime = System.currentTimeMillis();
				// Reports at most every 500 ms, plus at 100%. The saved offset is updated only
				// here, and only when a listener is set, so it can lag the file; a resume then
				// overwrites those bytes.
				if ((nowtime - time > 500 || parcent == 100) && listener != null) {
					time = nowtime;
					listener.onDownloadSize(downLoadSize, length, parcent);
					downFileDB.update(romInfo.getRomid(), downLoadSize);
				} 
			}
			inStream.close();
			threadfile.close();
		} catch (Exception e) {
			e.printStackTrace();
			runing = false;
			return DOWN_STOP;
		} finally {
			// again after a failure or an early return; a second close does nothing
			try {
				if (inStream != null) inStream.close();
				if (threadfile != null) threadfile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (http != null) http.disconnect();
		}
		runing = false;
		// Stop takes precedence over delete if both were requested; neither means the stream ended
		// normally.
		return stopDown ? DOWN_STOP : (deleteDown ? DOWN_DELETE : DOWN_FINISH);
	}

	public void stopDown() {
		stopDown = true;
	}
	public boolean isStopDown(){
		return stopDown;
	}
	public boolean isDeleteDown(){
		return deleteDown;
	}
	public boolean isDowning(){
		return runing ;
	}
	public void deleteDown() {
		deleteDown = true;
	}
	
	public void startDown() {
		stopDown = false;
		deleteDown = false;
	}

	private String getFileName() {
		return downloadUrl.substring(
				downloadUrl.lastIndexOf('/') + 1, downloadUrl.lastIndexOf("."));
	}
	private String getFileNameFinish(){
		return downloadUrl.substring(
				downloadUrl.lastIndexOf('/') + 1);
	}
	private void deletFile(){
		// saveDir is concatenated directly, so it needs a trailing separator here.
		String filePath = saveDir+getFileName();
		File file = new File(filePath); 
		if(file.exists()){
			FileUtil.deletefile(saveDir+getFileName());
		}else{
			FileUtil.deletefile(saveDir+getFileNameFinish());
		}
	}

}
