/*
 * Loads an image for a URL, preferring a PNG copy cached in the saveIcon directory. getSdcardImage
 * only consults the cache. getNetImage falls back to downloading into memory, decodes the bytes,
 * and writes the result to the cache. The cache file name is the URL's last path segment without
 * its extension. stop() lets another caller abandon a download in progress.
 */
package com.quatania.updatetool.common.romdown;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quatania.updatetool.common.filemanager.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownBitmap {
	private String url;
	/**
	 * Cache directory; the existence checks concatenate it directly with the file name, so it must
	 * end with a path separator to name the same file that new File(saveIcon, name) opens.
	 */
	private String saveIcon ;
	private boolean stop = false;	
	public DownBitmap(String url,String saveIcon) {
		this.url = url;
		this.saveIcon = saveIcon;
	}
	
	public void stop(){
		stop = true;
	}
	
	public Bitmap getSdcardImage(){
		Bitmap bm = null;
		// Returns null when no cached copy exists or the cached file is empty or undecodable.
		if (FileUtil.file_exists(saveIcon+getFileName(url))) {
			bm = Bytes2Bimap(getFileName(url));
		}
		return bm;
	}
	
	public Bitmap getNetImage(){
		// Clears any earlier stop so that each call starts a fresh attempt.
		stop = false;
		Bitmap bm = null;
		if (FileUtil.file_exists(saveIcon+getFileName(url))) {
			bm = Bytes2Bimap(getFileName(url));
		}else {
			InputStream is = null;
			try {
					URL u  = new URL(url);
					URLConnection conn = u.openConnection();
			        conn.setDoInput(true);   
			        conn.connect();     
			        is = conn.getInputStream();
			        // The download is capped at 2 MiB; a larger response returns null rather than
			        // a truncated image.
			        byte bs[] = new byte[2*1024*1024];
			        byte data[] = new byte[512];
			        int cnt = 0;
			        int len = 0;
				  // The stop flag is checked before each 512-byte read, so a stop takes effect
				  // within one chunk.
				  while (!stop && (len = is.read(data)) > 0) {         
						if (len > bs.length - cnt) {
							is.close();
							return null;
						}
						System.arraycopy(data, 0, bs, cnt, len);    
						cnt += len;    
			        }
			        bm = BitmapFactory.decodeByteArray(bs, 0, cnt);
					is.close();
					// A stopped download may have partial bytes, so it returns null and is never
					// cached; an undecodable response is likewise not cached.
					if(stop || bm == null){
						return null;
					}
				saveIcon(bm, getFileName(url),saveIcon);
			} catch (Exception e) {
				e.printStackTrace();
				if (is != null) {
					try {is.close();} catch (Exception e1) {}
				}
			}
		}
		// A network or I/O exception is printed and gives null, since bm is still unset at that
		// point.
		return bm;
	}
	private void saveIcon(Bitmap bm,String name,String saveImagePath) {
		try {
			File savefile = new File(saveImagePath);
			if (!savefile.exists()) {
			savefile.mkdirs();
			}
			// Re-encoded as PNG at quality 100, regardless of the source format, under a name with
			// no extension.
			File file = new File(saveImagePath, name);
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fileOutStream = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.PNG, 100, fileOutStream);
			fileOutStream.close();
		}catch (Exception e) {
			e.printStackTrace();
	}
		
	}
	private String getFileName(String path) {
		String filename = path.substring(path.lastIndexOf("/") + 1);
		filename = filename.substring(0, filename.lastIndexOf("."));
		return filename;
	}
		
	private Bitmap Bytes2Bimap(String path) {
		try {
			File file = new File(saveIcon,path);
			FileInputStream fileInStream = new FileInputStream(file);
			// available() on a local file gives its length, so the whole file is read in one call.
			byte[] b = new byte[fileInStream.available()];
			fileInStream.read(b);
			fileInStream.close();
			if (b.length != 0) {
				return BitmapFactory.decodeByteArray(b, 0, b.length);
			}
		}catch (Exception e) {
		}
		return null;
	}
}
