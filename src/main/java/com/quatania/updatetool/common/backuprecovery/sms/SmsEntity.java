/*
 * Holds one SMS record as plain strings, filled either through the seven-argument constructor or
 * field by field after the empty constructor; nothing is parsed or checked, so each value keeps
 * whatever text the caller gave it.
 */
package com.quatania.updatetool.common.backuprecovery.sms;

/**
 * 一条短信，各字段保持短信表中的字符串
 */
public class SmsEntity {
	private String id;
	private String smsbody;
	private String address;
	private String date;
	private String nameId;
	private String type;
	private String read;

	public SmsEntity() {
	}

	/**
	 * Arguments go into the fields in the order listed, and all are String, so a swapped pair
	 * still compiles and only shows up as wrong data.
	 */
	public SmsEntity(String id, String smsbody, String address, String date,
			String nameId, String type, String read) {
		this.id = id;
		this.smsbody = smsbody;
		this.address = address;
		this.date = date;
		this.nameId = nameId;
		this.type = type;
		this.read = read;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSmsbody() {
		return smsbody;
	}

	public void setSmsbody(String smsbody) {
		this.smsbody = smsbody;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getNameId() {
		return nameId;
	}

	public void setNameId(String nameId) {
		this.nameId = nameId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRead() {
		return read;
	}

	public void setRead(String read) {
		this.read = read;
	}
}
