/*
 * Inspects an update ZIP package without extracting it to disk. RomReboot scans the package's
 * updater-script for a line that runs a reboot program. checkRomProp first requires an
 * updater-script, then reads system/build.prop into memory. It pulls out the device, product and
 * board values and compares them with the running device's Build fields. Neither method throws:
 * failures come back as false or -1.
 */
package com.quatania.updatetool.common.filemanager.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil 
{
	/**
	 * Keys searched for in build.prop text, each ending in '=' so that the value starts right
	 * after the match.
	 */
	private static final String BOARD = "ro.product.board=";
	private static final String DEVICE = "ro.product.device=";
	private static final String PRODUCT = "ro.build.product=";
	
	public static boolean RomReboot(String zipName) 
	{
		boolean isReboot = false;
		//取得zip文件
		try (ZipFile zipfile = new ZipFile(zipName))
		{
			// Only the lower-case script name is checked here, unlike checkRomProp, which also
			// accepts the upper-case spelling.
			ZipEntry MetaEntry = zipfile.getEntry("META-INF/com/google/android/updater-script");
			if (MetaEntry != null) 
			{
				InputStream is = zipfile.getInputStream(MetaEntry);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line = "";
				do 
				{
					line = reader.readLine();
					// End of the script without a match leaves the result false.
					if (line == null) 
					{
						break;
					}
					// Both words must appear on the same line, e.g. run_program("/sbin/reboot")
					// sets true, while a line naming only reboot does not.
					if (line != null && line.indexOf("reboot") != -1 && line.indexOf("run_program") != -1) 
					{
						isReboot = true;
						break;
					}
				} 
				while (true);
			}
		} 
		catch (Exception e) 
		{
		}
		// A missing script, an unreadable or corrupt ZIP and any read error all give false,
		// because the catch swallows the exception.
		return isReboot;
	}
	
	/**
	 * Returns -1 when the ZIP can't be opened or has no updater-script, 0 when it has no
	 * build.prop or no model value matches, and 1 when any one of device, product or board
	 * matches, ignoring case.
	 */
	public static int checkRomProp(String path)
	{
		String buildProp = "";
		//取得zip文件
		try (ZipFile zipfile = new ZipFile(path))
		{
			//get build.prop
			ZipEntry buildPropfile = zipfile.getEntry("system/build.prop");

			//搜索updater-script
			if((zipfile.getEntry("META-INF/com/google/android/updater-script")==null) && 
				(zipfile.getEntry("META-INF/com/google/android/UPDATER-SCRIPT")==null))
				return -1;

			// The script check comes first, so a package lacking both files gives -1 rather than
			// 0.
			if(buildPropfile==null)
				return 0;

			//提取build.prop
			InputStream is = zipfile.getInputStream(buildPropfile);
			ByteArrayOutputStream Byout = new ByteArrayOutputStream();
			byte[] buffer = new byte[2048];
			int nRead = 0;

			while ((nRead = is.read(buffer)) != -1) 
			{
				Byout.write(buffer, 0, nRead);
			}
			is.close();
			// Decodes with the platform default charset; the whole file is held in memory.
			buildProp = Byout.toString();
		} 
		catch (Exception e)
		{
			return -1;
		}
		
		//解析文件提取里面的型号信息
		
		int index_device = buildProp.indexOf(DEVICE) + DEVICE.length();
		// Example: for "ro.build.product=foo\n" at offset 0, the start is 0+17=17 and the end is
		// the newline at 20, giving "foo".
		int index_product = buildProp.indexOf(PRODUCT) + PRODUCT.length();
		int index_board = buildProp.indexOf(BOARD) + BOARD.length();

		// If the value is on the last line with no trailing newline, the end is -1, so the start <
		// end test fails and that value stays null.
		int index_device_end = buildProp.indexOf("\n", index_device);
		int index_product_end = buildProp.indexOf("\n", index_product);
		int index_board_end = buildProp.indexOf("\n", index_board);

		String device = null, product = null, board = null;

		if( (index_device >= 0) && (index_device_end <= buildProp.length()) && (index_device < index_device_end) )
			device = buildProp.substring(index_device, index_device_end).trim();

		if( (index_product >= 0) && (index_product_end <= buildProp.length()) && (index_product < index_product_end) )
			product = buildProp.substring(index_product, index_product_end).trim();

		if( (index_board >= 0) && (index_board_end <= buildProp.length()) && (index_board < index_board_end) )
			board = buildProp.substring(index_board, index_board_end).trim();
		
		String szDevice = Build.DEVICE;
		String szProduct = Build.PRODUCT;
		String szBoard = Build.BOARD;
		
		try
		{
			// equalsIgnoreCase returns false for a null argument, so a missing value simply fails
			// to match instead of throwing.
			return (szDevice.equalsIgnoreCase(device) ||
					szProduct.equalsIgnoreCase(product) ||
					szBoard.equalsIgnoreCase(board)) ? 1 : 0;
		}
		catch (Exception e) 
		{
			return -1;
		}
	}	
}
