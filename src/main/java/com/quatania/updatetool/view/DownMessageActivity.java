/*
 * Shows the ROM downloads that DBFile records for savePath as one list: unfinished entries first,
 * finished ones after, each group under a header row. A broadcast receiver copies progress and
 * state from incoming RomInfo extras into the matching entries. The handler then either redraws
 * (message 0) or regroups and installs a new adapter (message 1) when an entry finished or was
 * removed. A background thread fetches missing logos. Taps pass the entry and a state code to
 * DownService, or, for a finished entry, set romPath and return to MainActivity; a long press
 * opens a delete/details popup.
 */
package com.quatania.updatetool.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.romdown.DownBitmap;
import com.quatania.updatetool.common.romdown.RomInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownMessageActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, Runnable {

	MyReceiver receiver;
	List<RomInfo> romInfoDown;
	List<RomItem> romItems;
	private ImageButton b_back;
	private RelativeLayout rl_hint;
	private ListView lv_down;
	private ListAdapter listAdapterDown;
	private LinearLayout ll_detele, ll_detail;
	private PopupWindow popWindow;
	/**
	 * Position of the row last long-pressed; the popup's delete and detail handlers read it.
	 */
	private int pop_select;

	/**
	 * 监听下载状态改变广播接收器
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Entries are matched by romid only; a broadcast for an id not in the list changes
			// nothing.
			RomInfo mRomInfo = intent.getExtras().getParcelable("rominfo");
			int romid = mRomInfo.getRomid();
			long downSize = mRomInfo.getDownSize();
			int state = mRomInfo.getState();
			long size = mRomInfo.getSize();
			int length = romInfoDown.size();
			for (int i = 0; i < length; i++) {
				if (romInfoDown.get(i).getRomid() == romid) {
					romInfoDown.get(i).setDownSize(downSize);
					romInfoDown.get(i).setState(state);
					romInfoDown.get(i).setSize(size);
					// FINISH and NODOWN need message 1 because the entry changes group or leaves
					// the list, so the grouped romItems must be rebuilt; the other states only
					// change values already on screen.
					switch (state) {
					case RomInfo.STATE_DOWNING:
						handler.sendEmptyMessage(0);
						break;
					case RomInfo.STATE_STOP:
						handler.sendEmptyMessage(0);
						break;
					case RomInfo.STATE_FINISH:
						handler.sendEmptyMessage(1);
						break;
					case RomInfo.STATE_NODOWN:
						// A new list, as run() may still go through the old one
						romInfoDown = new ArrayList<RomInfo>(romInfoDown);
						romInfoDown.remove(i);
						handler.sendEmptyMessage(1);
						break;
					case RomInfo.STATE_WAIT:
						handler.sendEmptyMessage(0);
						break;
					}
					// Stops after the first matching id, which also keeps the loop from indexing
					// past a removed entry.
					break;
				}
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_downmessage);

		// 注册广播
		receiver = new MyReceiver();
		// Only intents with this action reach MyReceiver; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatania.updatetool.view.service");
		registerReceiver(receiver, filter);

		DBFile dbFile = new DBFile(this, savePath);
		romInfoDown = dbFile.getRomInfo();
		romItems = addAdapterItem(romInfoDown);

		lv_down = (ListView) findViewById(R.id.downmessage_ll_down);
		rl_hint = (RelativeLayout) findViewById(R.id.downmessage_rl_hint);
		if (romItems == null || romItems.size() == 0) {
			rl_hint.setVisibility(View.VISIBLE);
		}

		listAdapterDown = new ListAdapter(this, romItems);
		lv_down.setAdapter(listAdapterDown);

		View popView = LayoutInflater.from(this).inflate(R.layout.quatania_pop,
				null);
		ll_detele = (LinearLayout) popView.findViewById(R.id.pop_ll_detele);
		ll_detail = (LinearLayout) popView.findViewById(R.id.pop_ll_detail);
		popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Setting a background drawable together with outside-touchable lets a touch outside the
		// popup dismiss it.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		popWindow.setBackgroundDrawable(dw);
		popWindow.setOutsideTouchable(true);

		b_back = (ImageButton) findViewById(R.id.downmessage_ib_back);
		b_back.setOnClickListener(this);
		ll_detele.setOnClickListener(this);
		ll_detail.setOnClickListener(this);
		lv_down.setOnItemClickListener(this);
		lv_down.setOnItemLongClickListener(this);
		// Started last, once listAdapterDown exists, because run posts messages whose handling
		// uses the adapter.
		new Thread(this).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	/**
	 * Sends the entry and an integer state to DownService in one bundle. Callers send 1 for
	 * downloading or waiting entries, 0 for stopped ones, and 3 from the popup's delete item.
	 */
	private void startService(RomInfo romInfo, int state) {
		Intent mIntent = new Intent(this, DownService.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("rominfo", romInfo);
		mBundle.putInt("state", state);
		mIntent.putExtras(mBundle);
		startService(mIntent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.downmessage_ib_back:
			finish();
			break;
		case R.id.pop_ll_detele:
			popWindow.dismiss();
			startService(romItems.get(pop_select).romInfo, 3);
			break;
		case R.id.pop_ll_detail:
			popWindow.dismiss();
			Intent mIntent = new Intent(this, ROMDetailActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putParcelable("rominfo", romItems.get(pop_select).romInfo);
			mIntent.putExtras(mBundle);
			startActivity(mIntent);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> view, View arg1, int arg2, long arg3) {
		// Row taps act like the row's own button, with the adapter notified afterwards.
		RomInfo romInfo = romItems.get(arg2).romInfo;
		switch (romInfo.getState()) {
		case RomInfo.STATE_DOWNING:
		case RomInfo.STATE_WAIT:
			startService(romInfo, 1);
			break;
		case RomInfo.STATE_STOP:
			startService(romInfo, 0);
			break;
		case RomInfo.STATE_FINISH:
			// The local path is savePath plus the last segment of the download path, e.g.
			// .../roms/a.zip gives savePath + a.zip, so savePath needs a trailing separator.
			romPath = savePath
					+ romInfo.getDownpath().substring(
							romInfo.getDownpath().lastIndexOf('/') + 1);
			MainActivity.curScreen = 0;
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
		listAdapterDown.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> aview, View view, int arg2,
			long arg3) {
		// Remembers the row for the popup; returning true consumes the long press so onItemClick
		// does not also fire.
		pop_select = arg2;
		popWindow.showAsDropDown(view, 0, 0);
		return true;
	}

	@Override
	public void run() {
		// The list as it is now: the receiver replaces romInfoDown, it never shortens this one.
		List<RomInfo> romInfoDown = this.romInfoDown;
		int length = romInfoDown.size();
		for (int i = 0; i < length; i++) {
			// Each missing logo is fetched in turn and the list is redrawn after each one, so
			// icons appear as they arrive.
			if (romInfoDown.get(i).getLogo() == null) {
				DownBitmap mDownBitmap = new DownBitmap(romInfoDown.get(i)
						.getLogoPath(), saveIcon);
				romInfoDown.get(i).setLogo(mDownBitmap.getNetImage());
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Binds RomItem rows. It keeps the list it was given, so a regrouped list needs a new adapter,
	 * which handler message 1 creates.
	 */
	class ListAdapter extends BaseAdapter {

		LayoutInflater inflater;
		List<RomItem> romItems;
		// 选中的项
		private int select = -1;

		public ListAdapter(Context context, List<RomItem> romItems) {
			inflater = LayoutInflater.from(context);
			this.romItems = romItems;
		}

		class ViewHolder {
			ImageView icon;
			TextView title;
			TextView version;
			TextView filesize;
			TextView downsize;
			ProgressBar mProgressBar;
			ImageButton down;
			LinearLayout ll_part;
			TextView tv_part;
		}

		public void setSelect(int sel) {
			select = sel;
		}

		public int getSelect() {
			return select;
		}

		@Override
		public int getCount() {
			return romItems.size();
		}

		@Override
		public RomItem getItem(int position) {
			return romItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RomItem romItem = getItem(position);
			final RomInfo romInfo = romItem.romInfo;
			ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.quatania_downitem, null);
			}

			// The holder is kept in the row's tag, so a recycled row reuses the views it already
			// found.
			holder = (ViewHolder) convertView.getTag();

			if (holder == null) {
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.downitem_iv_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.downitem_tv_title);
				holder.version = (TextView) convertView
						.findViewById(R.id.downitem_tv_version);
				holder.filesize = (TextView) convertView
						.findViewById(R.id.downitem_tv_filesize);
				holder.downsize = (TextView) convertView
						.findViewById(R.id.downitem_tv_downsize);
				holder.mProgressBar = (ProgressBar) convertView
						.findViewById(R.id.downitem_pb_down);
				holder.down = (ImageButton) convertView
						.findViewById(R.id.downitem_b_down);
				holder.ll_part = (LinearLayout) convertView
						.findViewById(R.id.downitem_ll_part);
				holder.tv_part = (TextView) convertView
						.findViewById(R.id.downitem_tv_part);

				convertView.setTag(holder);
			}

			// The listener is set on every bind because a recycled row may now show a different
			// entry; the closure captures this position's romInfo.
			holder.down.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					switch (romInfo.getState()) {
					case RomInfo.STATE_DOWNING:
					case RomInfo.STATE_WAIT:
						startService(romInfo, 1);
						break;
					case RomInfo.STATE_STOP:
						startService(romInfo, 0);
						break;
					case RomInfo.STATE_FINISH:
						romPath = savePath
								+ romInfo
										.getDownpath()
										.substring(
												romInfo.getDownpath()
														.lastIndexOf('/') + 1);
						MainActivity.curScreen = 0;
						startActivity(new Intent(DownMessageActivity.this,
								MainActivity.class));
						finish();
						break;
					}
				}
			});

			// Only the first row of each group carries the header with the group name.
			if (romItem.isTop) {
				holder.ll_part.setVisibility(View.VISIBLE);
				holder.tv_part.setText(romItem.partName);
			} else {
				holder.ll_part.setVisibility(View.GONE);
			}

			if (romInfo.getState() == RomInfo.STATE_FINISH) {
				holder.mProgressBar.setVisibility(View.INVISIBLE);
			} else {
				holder.mProgressBar.setVisibility(View.VISIBLE);
			}

			if (romInfo.getLogo() != null) {
				holder.icon.setImageBitmap(romInfo.getLogo());
			}
			holder.title.setText(romInfo.getTitle());
			holder.version.setText(romInfo.getVersion());
			holder.filesize.setText(romInfo.getFileSize());
			// Progress is an integer percent in long arithmetic, e.g. 512 of 1024 bytes gives 50,
			// while the text keeps two decimals, 50.00%. A size of 0 shows 0% without dividing.
			if (romInfo.getSize() != 0) {
				holder.mProgressBar.setProgress((int) (romInfo.getDownSize()
						* 100 / romInfo.getSize()));
				DecimalFormat df = new DecimalFormat("#0.00");
				String str = df
						.format((float) romInfo.getDownSize()
								/ romInfo.getSize() * 100)
						+ "%";
				holder.downsize.setText(str);
			} else {
				holder.mProgressBar.setProgress(0);
				holder.downsize.setText("0%");
			}

			// The button image follows the same state values that the click listener above acts
			// on.
			switch (romInfo.getState()) {
			case RomInfo.STATE_DOWNING:
				holder.down.setBackgroundResource(R.drawable.button_stop);
				break;
			case RomInfo.STATE_STOP:
				holder.down.setBackgroundResource(R.drawable.button_down);
				break;
			case RomInfo.STATE_FINISH:
				holder.down.setBackgroundResource(R.drawable.button_finish);
				break;
			case RomInfo.STATE_WAIT:
				holder.down.setBackgroundResource(R.drawable.button_wait);
				break;
			}

			return convertView;
		}

	}

	/**
	 * One list row: the entry, whether it opens a group, and that group's header text.
	 */
	public class RomItem {
		RomInfo romInfo;
		boolean isTop;
		String partName;
	}

	/**
	 * Builds the grouped rows in two passes: entries that are not finished, in their stored order,
	 * then the finished ones, collected by index. Only the first row of each pass is marked isTop.
	 * For example, states FINISH, DOWNING, STOP give DOWNING (top, downing header), STOP, then
	 * FINISH (top, finished header). Empty input gives an empty list.
	 */
	private List<RomItem> addAdapterItem(List<RomInfo> rominfos) {
		RomInfo rominfo;
		RomItem romItem;
		int length = rominfos.size();
		List<RomItem> romItems = new ArrayList<RomItem>();
		boolean fitstPart = true;
		boolean secondPart = true;
		String fitstPartName = getResources().getString(
				R.string.downmessage_tv_downing);
		String secondPartName = getResources().getString(
				R.string.downmessage_tv_downFinish);
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < length; i++) {
			rominfo = rominfos.get(i);
			romItem = new RomItem();
			romItem.romInfo = rominfo;
			if (rominfo.getState() != RomInfo.STATE_FINISH) {
				if (fitstPart) {
					romItem.isTop = true;
				} else {
					romItem.isTop = false;
				}
				romItem.partName = fitstPartName;
				fitstPart = false;
				romItems.add(romItem);
			} else {
				list.add(i);
			}
		}

		length = list.size();
		for (int i = 0; i < length; i++) {
			rominfo = rominfos.get(list.get(i));
			romItem = new RomItem();
			romItem.romInfo = rominfo;
			if (secondPart) {
				romItem.isTop = true;
			} else {
				romItem.isTop = false;
			}
			romItem.partName = secondPartName;
			secondPart = false;
			romItems.add(romItem);
		}

		return romItems;
	}

	/**
	 * Bound to the thread that created the activity, so messages from run touch views only here.
	 * Message 0 redraws the current rows; message 1 regroups romInfoDown and sets a fresh adapter,
	 * since romItems is replaced.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				listAdapterDown.notifyDataSetChanged();
				break;
			case 1:
				romItems = addAdapterItem(romInfoDown);
				listAdapterDown = new ListAdapter(DownMessageActivity.this,
						romItems);
				lv_down.setAdapter(listAdapterDown);
				break;
			}
		}
	};

}
