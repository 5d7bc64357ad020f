/*
 * Holds one user review of a ROM: name, avatar path and image, star rating, text and timestamp.
 * JsonParse fills it through the setters. It can cross Android component boundaries as a
 * Parcelable, with writeToParcel and the private Parcel constructor handling the fields in the
 * same order. It also declares Serializable, with a fixed serialVersionUID of 1.
 */
package com.quatania.updatetool.common.romdown;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Comments implements Parcelable,Serializable{
	
	private static final long serialVersionUID=1L;

	private String userName;
	private String userLogoPath;
	/**
	 * Not filled from JSON; only the path is parsed, so this stays null until something loads the
	 * image.
	 */
	private Bitmap userLogo;
	/**
	 * JsonParse parses this from a string, e.g. "4.5" becomes 4.5f.
	 */
	private float userStar;
	private String userComments;
	private String userDateTime;
	
	public Comments() {
		super();
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public void setUserLogoPath(String userLogoPath) {
		this.userLogoPath = userLogoPath;
	}
	
	public String getUserLogoPath() {
		return userLogoPath;
	}
		
	public void setUserLogo(Bitmap userLogo) {
		this.userLogo = userLogo;
	}
	
	public Bitmap getUserLogo() {
		return userLogo;
	}

	public void setUserStar(float userStar) {
		this.userStar = userStar;
	}
	
	public float getUserStar() {
		return userStar;
	}

	public void setUserComments(String userComments) {
		this.userComments = userComments;
	}
	
	public String getUserComments() {
		return userComments;
	}

	public void setUserDateTime(String userDateTime) {
		this.userDateTime = userDateTime;
	}
	
	public String getUserDateTime() {
		return userDateTime;
	}
	
	      
	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	public int describeContents() {   
	  return 0;   
	}   
	  
	/**
	 * The write order here must match the read order in the private constructor exactly, since a
	 * Parcel has no field names; swapping two writeString calls would silently swap the values.
	 */
	public void writeToParcel(Parcel parcel, int flags) { 
		parcel.writeString(userName);
		parcel.writeString(userLogoPath);
		// writeValue also records a type tag, so a null logo survives the round trip.
		parcel.writeValue(userLogo);
		parcel.writeFloat(userStar);
		parcel.writeString(userComments);
		parcel.writeString(userDateTime);
	}   
	  
	/**
	 * Required by the Parcelable contract; Android looks up this static field to rebuild instances
	 * and arrays.
	 */
	public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>(){   
	public Comments createFromParcel(Parcel parcel) {   
		return new Comments(parcel);   
	}   
	public Comments[] newArray(int size) {   
	  return new Comments[size];   
	}   
	};   

	private Comments(Parcel parcel) {   
		userName = parcel.readString();   
		userLogoPath = parcel.readString();
		// Bitmap's class loader is passed so that readValue can resolve the parcelled Bitmap type.
		userLogo = (Bitmap)parcel.readValue(Bitmap.class.getClassLoader());
		userStar = parcel.readFloat();
		userComments = parcel.readString();   
		userDateTime = parcel.readString();   
	}   
	
}
