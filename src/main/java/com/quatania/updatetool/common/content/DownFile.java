/*
 * Downloads one URL by HTTP GET into a directory, naming the file after the address's last path
 * segment and copying it in 1 KB chunks. A static flag shared by all instances lets stopDownFile,
 * called from another thread, end the copy loop; downLoad sets that flag on entry. An optional
 * listener gets start, progress and end callbacks on the downloading thread.
 */
package com.quatania.updatetool.common.content;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownFile {
	
	private Context context;
	private String address;
	private String filePath;
	private static volatile boolean downfile = false;
	private DownFileListener downFileListener;
	
	public static void stopDownFile(){
		downfile = false;
	}
	
	/**
	 * 构造函数必需传入的参数
	 * @param context
	 * @param address
	 * @param filePath
	 */
	public DownFile(Context context,String address,String filePath){
		this.context = context;
		this.address = address;
		this.filePath = filePath;
	}

	public void setDownFileListener(DownFileListener downFileListener) {
		this.downFileListener = downFileListener;
	}

	/**
	 * Returns true only if the copy reached end of stream with at least Content-Length bytes. For
	 * example, 2048 expected and 2048 read gives true, and an unknown length (-1) always passes. A
	 * non-200 reply, an exception or a stop gives false.
	 */
	public synchronized boolean downLoad() {
		downfile = true;
		InputStream in = null;
		FileOutputStream os = null;
		int filesize;
		int downLoadFileSize = 0;
		HttpURLConnection hc = null;
		try {
			URL url = new URL(address);
			hc = (HttpURLConnection) url.openConnection();
			String enc =address.substring(address.lastIndexOf(".")+1);
			hc.setRequestProperty("Accept-Encoding", enc);
			hc.setRequestMethod("GET");
			hc.setConnectTimeout(5*1000);
			hc.connect();
			if (hc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				filesize = hc.getContentLength();
				int numread;
				byte[] buf = new byte[1024];
				in = hc.getInputStream();
				if(downFileListener!=null){downFileListener.DownFileHandlerStart(filesize);}
				String filename = address.substring(address.lastIndexOf("/")+1);
				File fil = new File(filePath);
				// mkdir creates only the last directory level, so the parent of filePath must
				// already exist.
				if (!fil.exists()) {fil.mkdir();}
				File file = new File(fil,filename);
				if (!file.exists()) {file.createNewFile();}
				os = new FileOutputStream(file);

				while (downfile) {
					numread = in.read(buf);
					if (numread == -1) {break;}
					os.write(buf, 0, numread);
					downLoadFileSize +=numread;
					if(downFileListener!=null){downFileListener.DownFileHandlerPro(filesize,downLoadFileSize);}
				}
			}else{
				return false;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}finally{
			if(in !=null){
				try {in.close();} catch (IOException e) {e.printStackTrace();}
			}
			if(os !=null){
				try {os.close();} catch (IOException e) {e.printStackTrace();}
			}
			if(hc !=null){hc.disconnect();}
		}
		
		// only reached after a completed or stopped transfer
		if(downFileListener!=null){downFileListener.DownFileHandlerEnd();}
		// A stopped transfer returns false here, after the end callback has already fired.
		if(!downfile){return false;}
		downfile = false;
		return filesize <= downLoadFileSize;
	}

}
