/*
 * Builds a catalog query URL in one of three constructors (the device's list, one ROM's detail by
 * id, or a filtered and ordered list), then fetches and caches the results through JsonParse.
 * getRomInfos must run before getNetImage, which only loops over the cached array. getNetImage
 * downloads each logo in turn with DownBitmap and reports each finished index to the listener.
 * stop() sets a shared flag that ends that loop and forwards to the DownBitmap in use.
 */
package com.quatania.updatetool.common.romdown;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.net.URLEncoder;
import java.util.List;

/**
 * ListRomInfo.java
 * 类描述: RomList
 */
public class ListRomInfo {
	private String pathList = "http://catalog.example/IRomData/FilterRomListByPhoneModel.aspx?";
	private String pathDetail = "http://catalog.example/IRomData/FilterRomDetailByRomId.aspx?";

	private final String phonemodelkey = "phonemodelkey";
	private final String romidkey = "romid";
	/**
	 * These four keys start with "&" because they always follow the phonemodelkey parameter, which
	 * is added right after the "?" that ends pathList.
	 */
	private final String searchtxt = "&searchtxt=";
	private final String androidversion = "&androidversion=";
	private final String romtype = "&romtype=";
	private final String orderby = "&orderby=";

	/**
	 * ORDERBY_1：按最新 / ORDERBY_2：按热度 / ORDERBY_3：按评分
	 */
	private final String ORDERBY_1 = "newest";
	private final String ORDERBY_2 = "popular";
	private final String ORDERBY_3 = "grade";

	private Context context;
	private RomInfo[] romInfos;
	private DownBitmap mDownBitmap;
	private String path;
	private boolean stop = false;
	private String savePath;

	public ListRomInfo(Context context, String savePath) {
		this.context = context;
		this.savePath = savePath;
		// Uses the raw Build.DEVICE, while the filtering constructor passes the device name
		// through getPhoneKey first.
		path = pathList + phonemodelkey + "=" + Build.DEVICE;
	}

	public ListRomInfo(Context context, String savePath, int romid) {
		this.context = context;
		this.savePath = savePath;
		// The detail URL built here is the one getRomInfo(RomInfo) fetches.
		path = pathDetail + romidkey + "=" + romid;
	}

	/**
	 * 构造函数(可选)
	 * 
	 * @param context
	 * @param savePath
	 * @param searchtxt
	 *            搜索关键字
	 * @param androidversion
	 *            安卓版本(0：全部)
	 * @param romtype
	 *            ROM类别(0:全部)
	 * @param orderby
	 *            排序方式(ORDERBY_1：按最新 / ORDERBY_2：按热度 / ORDERBY_3：按评分)
	 */
	public ListRomInfo(Context context, String savePath, String searchtxt,
			int androidversion, int romtype, int orderby) {
		this.context = context;
		this.savePath = savePath;
		this.path = this.pathList;
		path += this.phonemodelkey + "=" + getPhoneKey();

		// Null, empty or whitespace-only search text adds no parameter; other text is
		// form-encoded, so "a b" is sent as "a+b".
		if (searchtxt != null && !searchtxt.trim().equals("")) {
			path += this.searchtxt + URLEncoder.encode(searchtxt);
		}

		// Zero means all versions, so the parameter is left out rather than sent as 0.
		if (androidversion != 0) {// androidversion
			path += this.androidversion + androidversion;
		}

		if (romtype != 0) {// romtype
			path += this.romtype + romtype;
		}

		// Values other than 1, 2 or 3 add no orderby parameter at all.
		switch (orderby) {
		case 1:
			path += this.orderby + ORDERBY_1;
			break;
		case 2:
			path += this.orderby + ORDERBY_2;
			break;
		case 3:
			path += this.orderby + ORDERBY_3;
			break;
		}

	}

	/**
	 * The flag is checked by getNetImage after each logo, so the current download is not abandoned
	 * by the flag alone.
	 */
	public void stop() {
		stop = true;
		if (mDownBitmap != null) {
			mDownBitmap.stop();
		}
	}

	public interface OnNetImageListener {
		void onImage(int pos);
	}

	public OnNetImageListener mOnNetImageListener;

	public void setOnNetImageListener(OnNetImageListener l) {
		mOnNetImageListener = l;
	}

	/**
	 * Fetches lazily on first call and returns the cached array afterwards; there is no refetch.
	 */
	public RomInfo[] getRomInfos() {
		if (romInfos == null) {
			romInfosUrl();
		}
		return romInfos;
	}

	/**
	 * Returns null before any fetch; otherwise pos must lie within the cached array.
	 */
	public RomInfo getRomInfo(int pos) {
		return romInfos == null ? null : romInfos[pos];
	}

	/**
	 * Runs synchronously on the caller's thread and replaces the cached array.
	 */
	private void romInfosUrl() {
		JsonParse jsonParse = new JsonParse(path);
		List<RomInfo> mRomInfo = jsonParse.getListRomInfo();
		romInfos = mRomInfo.toArray(new RomInfo[mRomInfo.size()]);
	}

	public void getNetImage(String savePath) {
		// Resetting the flag lets a new run proceed after an earlier stop().
		stop = false;
		if (romInfos != null) {
			int rom_i = romInfos.length;
			for (int i = 0; i < rom_i; i++) {
				mDownBitmap = new DownBitmap(romInfos[i].getLogoPath(),
						savePath);
				Bitmap bitmap = mDownBitmap.getNetImage();
				// The logo is stored before the stop check, so the item in progress keeps its
				// bitmap but its listener call is skipped.
				romInfos[i].setLogo(bitmap);
				if (stop) {
					return;
				}
				if (mOnNetImageListener != null) {
					mOnNetImageListener.onImage(i);
				}
			}

		}
	}

	/**
	 * Copies only introduction, picture paths and comments into the given object; setPicturePath
	 * also gives it a fresh picture array sized to the paths.
	 */
	public void getRomInfo(RomInfo mRomInfo) {
		JsonParse jsonParse = new JsonParse(path);
		RomInfo info = jsonParse.getRomInfo();
		mRomInfo.setIntroduction(info.getIntroduction());
		mRomInfo.setPicturePath(info.getPicturePath());
		mRomInfo.setComments(info.getComments());
	}

	/**
	 * Lowercases the device name and maps a few aliases, e.g. "GT-I9100" becomes "gt-i9100" and
	 * then "i9100"; unmatched names are returned lowercased.
	 */
	private String getPhoneKey() {
		String key = Build.DEVICE;
		key = key.toLowerCase();
		if (key.equals("gt-i9100")) {
			key = "i9100";
		} else if (key.equals("galaxys2")) {
			key = "i9100";
		} else if (key.equals("shooteru")) {
			key = "shooter";
		}

		return key;
	}
}
