/*
 * Holds one version-update record (label, version name and code, detail text, download path) so
 * Android can pass it between components as a Parcelable.
 */
package com.quatania.updatetool.beans;

import android.os.Parcel;
import android.os.Parcelable;

public class BeanVersionUpdate implements Parcelable {
	String label;
	// 版本号
	String vName;
	int vCode;

	String detail;
	String downPath;



	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getvName() {
		return vName;
	}

	public void setvName(String vName) {
		this.vName = vName;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDownPath() {
		return downPath;
	}

	public void setDownPath(String downPath) {
		this.downPath = downPath;
	}

	public int getvCode() {
		return vCode;
	}

	public void setvCode(int vCode) {
		this.vCode = vCode;
	}

	public static final Parcelable.Creator<BeanVersionUpdate> CREATOR = new Creator<BeanVersionUpdate>() {
		@Override
		public BeanVersionUpdate[] newArray(int size) {
			return new BeanVersionUpdate[size];
		}

		@Override
		public BeanVersionUpdate createFromParcel(Parcel source) {
			// Fields are read in the same order writeToParcel writes them: label, vCode, vName,
			// detail, downPath. Changing the order on only one side shifts or corrupts every field
			// after the change.
			BeanVersionUpdate bUpdate = new BeanVersionUpdate();
			bUpdate.label = source.readString();
			bUpdate.vCode = source.readInt();
			bUpdate.vName = source.readString();
			bUpdate.detail = source.readString();
			bUpdate.downPath = source.readString();
			return bUpdate;
		}
	};

	@Override
	public int describeContents() {
		// Zero means the CONTENTS_FILE_DESCRIPTOR flag is not set; the parcel holds only strings
		// and an int.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(label);
		parcel.writeInt(vCode);
		parcel.writeString(vName);
		parcel.writeString(detail);
		parcel.writeString(downPath);
	}
}
