/*
 * Turns JSON into RomInfo objects. getListRomInfo fetches a summary array over HTTP. getRomInfo
 * fetches one detail object with an introduction, picture paths and comments. getListRomInfoTest
 * reads a local JSON file that combines both. readParse supplies the HTTP bytes. Every parser
 * prints errors and returns what it built before the failure.
 */
package com.quatania.updatetool.common.romdown;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParse {
	private  String urlPath;
	
	/**
	 * JSON key names; a server field renamed without changing these makes getString throw and cuts
	 * the result short.
	 */
	private final String romidLocal = "romid";
	private final String logoPathLocal = "logoPath";
	private final String titleLocal = "title";
	private final String starLocal = "star";
	private final String versionLocal = "version";
	private final String fileSizeLocal = "fileSize";
	private final String downCountLocal = "downCount";
	private final String dateLocal = "date";
	private final String downpathLocal = "downPath";
	private final String authorLocal = "author";
	
	private final String introductionLocal = "introduction";
	private final String picturePathLocal = "picturePath";
	private final String commentsLocal = "comments";
	private final String userName = "userName";
	private final String userLogoPath = "userLogoPath";
	private final String userStar = "userStar";
	private final String userComments = "userComments";
	private final String userDateTime = "userDateTime";

	public JsonParse(String urlPath) {
		this.urlPath = urlPath;
	}

	/**
	 * 根据URL，直接读取一个JSON数组数据
	 */
	public List<RomInfo> getListRomInfo() {
		List<RomInfo> mlists = new ArrayList<RomInfo>();
		try {
			byte[] data = readParse(urlPath);
			// Decoded with the platform default charset, unlike the UTF-8 used for the local file.
			JSONArray array = new JSONArray(new String(data));
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				RomInfo romInfo = new RomInfo();
				// A missing key or a non-numeric value throws; items added before the bad one stay
				// in the list, and later ones are dropped.
				romInfo.setRomid(item.getInt(romidLocal));
				romInfo.setLogoPath(item.getString(logoPathLocal));
				romInfo.setTitle(item.getString(titleLocal));
				romInfo.setStar(item.getInt(starLocal));
				romInfo.setVersion(item.getString(versionLocal));
				romInfo.setFileSize(item.getString(fileSizeLocal));
				romInfo.setDownCount(item.getInt(downCountLocal));
				romInfo.setDate(item.getString(dateLocal));
				romInfo.setDownpath(item.getString(downpathLocal));
				romInfo.setAuthor(item.getString(authorLocal));
				mlists.add(romInfo);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mlists;
	}
	
	/**
	 * Returns a RomInfo even on failure, then holding only the fields set before the error, e.g.
	 * an introduction but no pictures.
	 */
	public RomInfo getRomInfo(){
		RomInfo romInfo = new RomInfo();
		try {
			byte[] data = readParse(urlPath);
			String json = new String(data);
			JSONObject item = new JSONObject(json);
			romInfo.setIntroduction(item.getString(introductionLocal));
			
		JSONArray array = item.getJSONArray(picturePathLocal);
		String[] picturepath = new String[array.length()];
		for(int j = 0 ;j < array.length() ;j++){
			picturepath[j] = array.getString(j);
		}
	
		romInfo.setPicturePath(picturepath);

		array = item.getJSONArray(commentsLocal);
		Comments[] comment = new Comments[array.length()];
		for(int j = 0 ;j < array.length() ;j++){
			JSONObject itemObject = array.getJSONObject(j);
			comment[j] = new Comments();
			comment[j].setUserLogoPath(itemObject.getString(userLogoPath));
			comment[j].setUserName(itemObject.getString(userName));
			// The rating arrives as a string, e.g. "3.5" becomes 3.5f; a non-numeric value throws,
			// so no comments are set.
			float star = Float.valueOf(itemObject.getString(userStar));
			comment[j].setUserStar(star);
			comment[j].setUserComments(itemObject.getString(userComments));
			comment[j].setUserDateTime(itemObject.getString(userDateTime));
		}
		
		romInfo.setComments(comment);
		return romInfo;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return romInfo;
	}

	public List<RomInfo> getListRomInfoTest() {
		List<RomInfo> mlists = new ArrayList<RomInfo>();
		try {
			// urlPath is treated here as a local file path, not a URL.
			File file = new File(urlPath);
			InputStream is = new FileInputStream(file);
            byte[] buffer = new byte[is.available()];
            is.read(buffer, 0, buffer.length);
            is.close();
            String json;
           		
			json = new String(buffer,"UTF-8");
			JSONArray array = new JSONArray(json);
			
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Uses literal keys instead of the constants, and never sets romid, so these items
				// keep RomInfo's default id.
				RomInfo romInfo = new RomInfo();
				romInfo.setLogoPath(item.getString("logoPath"));
				romInfo.setTitle(item.getString("title"));
				romInfo.setStar(item.getInt("star"));
				romInfo.setVersion(item.getString("version"));
				romInfo.setFileSize(item.getString("fileSize"));
				romInfo.setDownCount(item.getInt("downCount"));
				romInfo.setDate(item.getString("date"));
				romInfo.setIntroduction(item.getString("introduction"));
				romInfo.setDownpath(item.getString("downPath"));
				romInfo.setAuthor(item.getString("author"));

			JSONArray array_picture = item.getJSONArray("picturePath");
			String[] picturepath = new String[array_picture.length()];
			for(int j = 0 ;j < array_picture.length() ;j++){
				picturepath[j] = array_picture.getString(j);
			}		
			romInfo.setPicturePath(picturepath);

			array_picture = item.getJSONArray("comments");
			Comments[] comment = new Comments[array_picture.length()];
			for(int j = 0 ;j < array_picture.length() ;j++){
				JSONObject itemObject = array_picture.getJSONObject(j);
				comment[j] = new Comments();
				comment[j].setUserLogoPath(itemObject.getString("userLogoPath"));
				comment[j].setUserName(itemObject.getString("userName"));
				float star = Float.valueOf(itemObject.getString("userStar"));
				comment[j].setUserStar(star);
				comment[j].setUserComments(itemObject.getString("userComments"));
				comment[j].setUserDateTime(itemObject.getString("userDateTime"));
			}

			romInfo.setComments(comment);
			
				mlists.add(romInfo);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return mlists;
	}	

	/**
	 * Buffers the whole response in memory in 1 KiB reads. The connection is disconnected in
	 * finally even when reading fails, while the exception still reaches the caller. No timeout is
	 * set.
	 */
	public byte[] readParse(String urlPath) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			InputStream inStream = conn.getInputStream();
			while ((len = inStream.read(data)) != -1) {
				outStream.write(data, 0, len);
			}
			inStream.close();
		} finally {
			conn.disconnect();
		}
		return outStream.toByteArray();
	}

}
