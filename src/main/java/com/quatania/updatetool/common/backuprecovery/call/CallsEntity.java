/*
 * Holds one call-log record as plain strings, filled either through the seven-argument constructor
 * or field by field after the empty constructor; nothing is parsed or checked, so each value keeps
 * whatever text the caller gave it.
 */
package com.quatania.updatetool.common.backuprecovery.call;

/**
 * 一条通话记录，各字段保持通话记录表中的字符串
 */
public class CallsEntity {
	private String id;
	private String type;
	private String date;
	private String duration;
	private String name;
	private String tel;
	private String isNew;

	public CallsEntity() {
	}

	/**
	 * Arguments go into the fields in the order listed, and all are String, so a swapped pair
	 * still compiles and only shows up as wrong data.
	 */
	public CallsEntity(String id, String type, String date, String duration,
			String name, String tel, String isNew) {
		this.id = id;
		this.type = type;
		this.date = date;
		this.duration = duration;
		this.name = name;
		this.tel = tel;
		this.isNew = isNew;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getIsNew() {
		return isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}
}
