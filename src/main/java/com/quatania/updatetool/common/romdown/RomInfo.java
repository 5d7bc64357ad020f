/*
 * Holds one ROM entry: catalog fields filled by parsers, downloaded logo and screenshot bitmaps,
 * and download state and sizes. It can be passed between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor must read and write fields in the same order.
 * Bitmaps are not parcelled, so a copy has no logo and only empty picture slots. Most string
 * getters return "" in place of null.
 */
package com.quatania.updatetool.common.romdown;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * RomInfo.java
 * 
 */
public class RomInfo implements Parcelable, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Android uses this creator to rebuild instances and arrays from a Parcel; it delegates to the
	 * private constructor.
	 */
	public static final Parcelable.Creator<RomInfo> CREATOR = new Parcelable.Creator<RomInfo>() {
		public RomInfo createFromParcel(Parcel in) {
			return new RomInfo(in);
		}

		public RomInfo[] newArray(int size) {
			return new RomInfo[size];
		}
	};
	/**
	 * Values for the state field; setState accepts any int without checking it against these.
	 */
	public static final int STATE_DOWNING = 0;
	public static final int STATE_STOP = 1;
	public static final int STATE_FINISH = 2;
	public static final int STATE_NODOWN = 3;
	public static final int STATE_WAIT = 4;
	
	private int romid; //romid
	private Bitmap logo; // logo图标
	private String logoPath; // logo图标路径
	private String title; // rom标题
	private float star; // 星级评分
	private String version; // rom安卓版本
	private String fileSize; // rom文件大小
	private int downCount; // rom下载次数
	private String date; // rom更新日期
	private String introduction; // rom简介
	private String downpath; // rom下载路径
	private String author; // 作者
	private Comments[] comments; // 用户评论
	private String[] picturePath; // rom图片文件
	private Bitmap[] picture; // rom图片
	/**
	 * New objects, including those built by the parsers, start in the not-downloading state.
	 */
	private int state = STATE_NODOWN;
	private long downSize;
	private long size;

	public RomInfo() {

	}

	/**
	 * Field order here mirrors writeToParcel exactly; changing one side without the other misreads
	 * every later field.
	 */
	private RomInfo(Parcel in) {
		romid = in.readInt(); // romid
		logoPath = in.readString();
		title = in.readString(); // rom标题
		star = in.readFloat(); // 星级评分
		version = in.readString(); // rom安卓版本
		fileSize = in.readString(); // rom文件大小
		downCount = in.readInt(); // rom下载次数
		date = in.readString(); // rom更新日期
		introduction = in.readString(); // rom简介
		downpath = in.readString(); // rom下载路径
		author = in.readString(); // 作者
		// The count prefix sizes both arrays, so picture gets len null slots; a null picturePath
		// was written as 0 and comes back as empty arrays, not null.
		int len = in.readInt();
		picturePath = new String[len];
		picture = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			picturePath[i] = in.readString();
		}
		state = in.readInt();

		downSize = in.readLong();
		size = in.readLong();
		// Comments are read last because writeToParcel writes them last.
		comments = in.createTypedArray(Comments.CREATOR);
	}

	/**
	 * 设置romid
	 * 
	 * @param romid
	 */
	public void setRomid(int romid) {
		this.romid = romid;
	}

	/**
	 * 获取romid
	 * 
	 * @return
	 */
	public int getRomid() {
		return romid;
	}
	/**
	 * 设置Logo图片
	 * 
	 * @param logo
	 */
	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	/**
	 * 获取Logo图片(如果存在)
	 * 
	 * @return
	 */
	public Bitmap getLogo() {
		return logo;
	}

	/**
	 * 设置Logo路径
	 * 
	 * @param logoPath
	 */
	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}

	/**
	 * 获取Logo路径
	 * 
	 * @return
	 */
	public String getLogoPath() {
		return logoPath;
	}

	/**
	 * 设置Rom标题
	 * 
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 获取Rom标题
	 * 
	 * @return
	 */
	public String getTitle() {
		// Title, version, fileSize, date, introduction, downpath and author getters all map null
		// to "".
		return title == null ? "" : title;
	}

	/**
	 * 设置Rom星级评分
	 * 
	 * @param star
	 */
	public void setStar(float star) {
		this.star = star;
	}

	/**
	 * 获取Rom星级评分
	 * 
	 * @return
	 */
	public float getStar() {
		return star;
	}

	/**
	 * 设置Rom安卓版本
	 * 
	 * @param version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 获取Rom安卓版本
	 * 
	 * @return
	 */
	public String getVersion() {
		return version == null ? "" : version;
	}

	/**
	 * 设置Rom文件大小
	 * 
	 * @param size
	 */
	public void setFileSize(String size) {
		this.fileSize = size;
	}

	/**
	 * 获取Rom文件大小
	 * 
	 * @return
	 */
	public String getFileSize() {
		return fileSize == null ? "" : fileSize;
	}

	/**
	 * 设置Rom下载次数
	 * 
	 * @param count
	 */
	public void setDownCount(int count) {
		this.downCount = count;
	}

	/**
	 * 获取Rom下载次数
	 * 
	 * @return
	 */
	public int getDownCount() {
		return downCount;
	}

	/**
	 * 设置Rom更新日期
	 * 
	 * @param date
	 */
	public void setDate(String date) {
		// Keeps only the text before the first space, e.g. "x y z" is stored as "x"; the argument
		// must not be null, since indexOf is called on it.
		if (date.indexOf(" ") > -1) {
			this.date = date.substring(0, date.indexOf(" "));
		} else {
			this.date = date;
		}

	}

	/**
	 * 获取Rom更新日期
	 * 
	 * @return
	 */
	public String getDate() {
		return date == null ? "" : date;
	}

	/**
	 * 设置介绍
	 * 
	 * @param introduction
	 */
	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	/**
	 * 获取介绍
	 * 
	 * @return
	 */
	public String getIntroduction() {
		return introduction == null ? "" : introduction;
	}

	/**
	 * 设置下载路径
	 * 
	 * @param path
	 */
	public void setDownpath(String path) {
		downpath = path;
	}

	/**
	 * 获取下载路径
	 * 
	 * @return
	 */
	public String getDownpath() {
		return downpath == null ? "" : downpath;
	}

	/**
	 * 设置作者
	 * 
	 * @param author
	 */
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * @return 获取作者 
	 */
	public String getAuthor() {
		return author == null ? "" : author;
	}

	/**
	 * 设置图片路径
	 */
	public void setPicturePath(String[] path) {
		// A non-null path array replaces picture with a new array of the same length whose slots
		// are all null; a null array leaves the old picture array in place.
		picturePath = path;
		if (picturePath != null) {
			picture = new Bitmap[path.length];
		}
	}

	/**
	 * 获取图片路径
	 * 
	 * @return
	 */
	public String[] getPicturePath() {
		return picturePath;
	}

	/**
	 * 设置图片
	 * 
	 * @param bitmap
	 * @param pos
	 */
	public void setPicture(Bitmap bitmap, int pos) {
		// The picture array exists only after setPicturePath was given a non-null array or the
		// object was read from a Parcel, and pos must be within its length.
		picture[pos] = bitmap;
	}

	/**
	 * 获取图片
	 * 
	 * @return
	 */
	public Bitmap[] getPicture() {
		return picture;
	}

	/**
	 * 设置评论数组
	 * 
	 * @param comments
	 */
	public void setComments(Comments[] comments) {
		this.comments = comments;
	}

	/**
	 * 获取图评论数组
	 * 
	 * @return
	 */
	public Comments[] getComments() {
		return comments;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

	public void setDownSize(long size) {
		this.downSize = size;
	}

	public long getDownSize() {
		return downSize;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getSize() {
		return size;
	}

	@Override
	public int describeContents() {
		// Zero means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(romid);
		dest.writeString(logoPath);
		dest.writeString(title); // rom标题
		dest.writeFloat(star); // 星级评分
		dest.writeString(version); // rom安卓版本
		dest.writeString(fileSize); // rom文件大小
		dest.writeInt(downCount); // rom下载次数
		dest.writeString(date); // rom更新日期
		dest.writeString(introduction); // rom简介
		dest.writeString(downpath); // rom下载路径
		dest.writeString(author); // 作者
		// A null picturePath is written as length 0, so the reading side always gets arrays.
		int len = 0;
		if (this.picturePath != null) {
			len = this.picturePath.length;
		}
		dest.writeInt(len);
		for (int i = 0; i < len; i++) {
			dest.writeString(picturePath[i]);
		}
		dest.writeInt(state);
		dest.writeLong(downSize);
		dest.writeLong(size);
		dest.writeTypedArray(comments, flags);
	}

}
