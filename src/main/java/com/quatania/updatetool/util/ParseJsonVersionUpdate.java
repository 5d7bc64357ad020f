/*
 * Turns a JSON string into a BeanVersionUpdate from five fields of its VersionUpdate object. It
 * returns null for null input or any parse failure.
 */
package com.quatania.updatetool.util;

import com.quatania.updatetool.beans.BeanVersionUpdate;

import org.json.JSONObject;

public class ParseJsonVersionUpdate {

	private static final String vUpdateName = "VersionUpdate";
	/**
	 * Indexes 0 to 4 feed label, version code, version name, detail and download path.
	 */
	private static final String[] keys = {"label" , "versionCode", "versionName", "detail", "downPath"};
	
	
	
	public static BeanVersionUpdate parse(String content){
		if(content == null){
			return null;
		}
		
		BeanVersionUpdate beanVersionUpdate = new  BeanVersionUpdate();
		
		try {
			
			JSONObject vUpdate = new JSONObject(content).getJSONObject(vUpdateName);
			
			
			beanVersionUpdate.setLabel( vUpdate.getString(keys[0]));
			beanVersionUpdate.setvCode( vUpdate.getInt(keys[1]));
			beanVersionUpdate.setvName( vUpdate.getString(keys[2]));
			beanVersionUpdate.setDetail( vUpdate.getString(keys[3]));
			beanVersionUpdate.setDownPath( vUpdate.getString(keys[4]));
			
		} catch (Exception e) {
			return null;
		}
		
		return beanVersionUpdate;
	}
	
}
