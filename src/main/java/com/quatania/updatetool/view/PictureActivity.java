/*
 * Shows a ROM's screenshots in a swipeable gallery with a row of page-indicator dots. onCreate
 * reads the RomInfo and start position from the intent, fills the ROM's thumbnails from the SD
 * card copy, and binds a GalleryAdapter to pBitmap, which starts with no full-size images. Each
 * selection moves the focused dot and starts a PictureThread that fetches the full picture into
 * pBitmap and asks the handler to refresh the gallery on the UI thread. The adapter shows the full
 * picture when present, otherwise the thumbnail or a placeholder under a progress spinner.
 */
package com.quatania.updatetool.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.romdown.DownBitmap;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.userweight.MyGalleryPicture;

public class PictureActivity extends BaseActivity implements Runnable, OnItemSelectedListener{

	RomInfo mRomInfo;
	private MyGalleryPicture g_picture;
	private GalleryAdapter mGalleryAdapter;
	private int count;
	Bitmap[] pBitmap;
	private LinearLayout ll_tab;
	ImageView[] iv_page;
	/**
	 * Index of the focused dot; starts at 0 and is changed only by setcurrentPoint.
	 */
	private int currentItem;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_picture);
		Intent intent = getIntent();
		mRomInfo = (RomInfo) intent.getExtras().getParcelable("rominfo");
		int position = intent.getExtras().getInt("position");
		g_picture = (MyGalleryPicture) findViewById(R.id.picture_g_icon);
		ll_tab = (LinearLayout) findViewById(R.id.picture_ll_tab);
		count = mRomInfo.getPicturePath().length;
		iv_page = new ImageView[count];
		// One dot per picture path, tagged with its index.
		for (int i = 0; i < count; i++) {
			iv_page[i] = new ImageView(PictureActivity.this);
			iv_page[i].setImageResource(R.drawable.page_indicator_unfocused);
			iv_page[i].setPadding(5, 5, 5, 5);
			iv_page[i].setTag(i);
			ll_tab.addView(iv_page[i]);
		}
		// Full-size images, all null until PictureThread fills them; the adapter holds this same
		// array, so those writes appear after notifyDataSetChanged.
		pBitmap = new Bitmap[mRomInfo.getPicturePath().length];
		
		int size = mRomInfo.getPicturePath().length;
		for (int i = 0; i < size; i++) {
			// Thumbnails come from the SD card copy and are stored in the RomInfo, which getView
			// falls back to.
			if (mRomInfo.getPicturePath() != null && mRomInfo.getPicturePath()[i] != null) {
				String picturePath = mRomInfo.getPicturePath()[i];
				DownBitmap mDownBitmap = new DownBitmap(picturePath, saveIcon);
				if (mDownBitmap != null) {
					mRomInfo.setPicture(mDownBitmap.getSdcardImage(), i);
				}
			}
		}
		mGalleryAdapter = new GalleryAdapter(this, pBitmap);
		g_picture.setAdapter(mGalleryAdapter);
		g_picture.setOnItemSelectedListener(this);
		g_picture.setSelection(position);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		setcurrentPoint(position);
		if (mRomInfo.getPicturePath() != null && mRomInfo.getPicturePath()[position] != null) {
			// Runs on every selection, whether or not the full picture is already loaded.
			new PictureThread(position).start();
		}
	}
	
	class PictureThread extends Thread {

		private int position;
		
		public PictureThread(int position) {
			this.position=position;
		}
		
		@Override
		public void run() {
			// Full-size picture: the thumbnail path without "thumb"
			String picturePath = mRomInfo.getPicturePath()[position].replace("thumb", "");
			DownBitmap mDownBitmap = new DownBitmap(picturePath, saveIcon);
			if (mDownBitmap != null) {
				// Written from this worker thread; the view is refreshed only through handler,
				// since adapter changes must run on the UI thread.
				pBitmap[position] = mDownBitmap.getNetImage();
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Created on the UI thread with the activity, so notifyDataSetChanged runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mGalleryAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	class GalleryAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		Bitmap[] bitmap;

		public GalleryAdapter(Context context, Bitmap[] bitmap) {
			this.context = context;
			this.bitmap = bitmap;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return bitmap != null ? bitmap.length : 0;
		}

		@Override
		public Bitmap getItem(int position) {
			return bitmap != null && bitmap[position] != null ? bitmap[position]
					: null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quatania_rompicturedetail,null);
			}
			// The ViewHolder tag caches the child lookups for recycled views.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView
						.findViewById(R.id.rompicturedetail_iv_picture);
				holder.pb = (ProgressBar) convertView
						.findViewById(R.id.rompicturedetail_pb_wait);
				convertView.setTag(holder);
			}
			// With the full picture loaded, it is shown and the spinner hidden; otherwise the
			// thumbnail or the lazyload placeholder is shown with the spinner visible until
			// PictureThread delivers.
			if (getItem(position) != null) {
				holder.iv.setImageBitmap(getItem(position));
				holder.pb.setVisibility(View.GONE);
			} else {
				if (mRomInfo.getPicture() != null
						&& mRomInfo.getPicture()[position] != null) {
					holder.iv.setImageBitmap(mRomInfo.getPicture()[position]);
				} else {
					holder.iv.setImageResource(R.drawable.lazyload);
				}
				holder.pb.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		class ViewHolder {
			ProgressBar pb;
			ImageView iv;
		}
	}
	
	private void setcurrentPoint(int postion) {
		// Out-of-range positions are ignored. For example, with count 3, moving from 0 to 2
		// unfocuses dot 0, focuses dot 2 and sets currentItem to 2.
		if (postion < 0 || postion > count - 1) {
			return;
		}
		iv_page[currentItem].setImageResource(R.drawable.page_indicator_unfocused);
		iv_page[postion].setImageResource(R.drawable.page_indicator_focused);
		currentItem = postion;
	}

	@Override
	public void run() {
		
	}
}
