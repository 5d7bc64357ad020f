/*
 * Shows one ROM's details and drives its download through a background service. onCreate takes the
 * RomInfo from the intent, swaps in the stored record with the same romid, and registers a
 * broadcast receiver for download progress. start() runs run() on a worker thread, which fills
 * romInfo from the network and posts numbered messages to the handler: 2 builds the page, 7 shows
 * the logo, 0 refreshes the gallery and 4 shows the no-network panel. Clicks send state codes to
 * DownService. The receiver's broadcasts, like onResume, redraw the download controls through
 * setDownButton.
 */
package com.quatania.updatetool.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.content.Connect;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.romdown.DownBitmap;
import com.quatania.updatetool.common.romdown.ListRomInfo;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.userweight.CommentsListAdapter;
import com.quatania.updatetool.userweight.MyGallery;
import com.quatania.updatetool.userweight.NoScrollListView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 更新详细信息
 * 
 */

public class ROMDetailActivity extends BaseActivity implements Runnable,
		View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Message code for the no-network panel; the handler's other codes (0, 1, 2, 3, 7) are written
	 * as literals.
	 */
	private final int NONETWORK = 4;
	
	private TextView tv_title;
	private ImageView iv_logo;
	private TextView tv_author;
	private TextView tv_version;
	private TextView tv_fileSize;
	private TextView tv_time;
	private TextView tv_introduction;
	private MyGallery g_picture;
	private NoScrollListView lv_comments;
	private Button b_down;
	private ImageButton ib_back;
	private ProgressBar pb_down;
	private RatingBar rb_star;
	private TextView tv_downCount;
	private ImageView iv_spread;
	// 简介是否展开
	private boolean spread = false;
	private ImageView iv_left;
	private TextView tv_left;
	private RelativeLayout rl_left;
	private RelativeLayout rl_cancle;
	private RelativeLayout rl_noDiscuss;
	private RelativeLayout rl_noNetwork;
	private RelativeLayout rl_wait;
	private TextView tv_progressbar;
	private RelativeLayout rl_progressbar;

	// 广播
	MyReceiver receiver;

	RomInfo romInfo;
	/**
	 * Number of lines the introduction shows while collapsed.
	 */
	private final int LINE = 5;
	/**
	 * Line count of the full introduction, measured in handler case 2 before the view is cut to
	 * LINE lines.
	 */
	private int lines;

	private GalleryAdapter galleryAdapter;

	private DownBitmap mDownBitmap;

	private CommentsListAdapter commentsListAdapter;
	int width;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_romdetail);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;

		Intent i = getIntent();
		// The intent must carry a Parcelable under "rominfo", or this line throws.
		romInfo = i.getExtras().getParcelable("rominfo");

		// 刷新状态
		DBFile dbFile = new DBFile(this, savePath);
		List<RomInfo> romInfoList = dbFile.getRomInfo();
		for (int s = 0, len = romInfoList.size(); s < len; s++) {
			RomInfo info = romInfoList.get(s);
			if (info.getRomid() == romInfo.getRomid()) {
				romInfo = info;
				break;
			}
		}

		// Registered here and unregistered in onDestroy, so progress updates arrive only while
		// this activity exists.
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatania.updatetool.view.service");
		registerReceiver(receiver, filter);

		tv_title = (TextView) findViewById(R.id.romdetail_tv_title);
		iv_logo = (ImageView) findViewById(R.id.romdetail_iv_logo);
		tv_author = (TextView) findViewById(R.id.romdetail_tv_author);
		tv_version = (TextView) findViewById(R.id.romdetail_tv_version);
		tv_fileSize = (TextView) findViewById(R.id.romdetail_tv_fileSize);
		tv_time = (TextView) findViewById(R.id.romdetail_tv_time);
		tv_introduction = (TextView) findViewById(R.id.romdetail_tv_introduction);
		g_picture = (MyGallery) findViewById(R.id.romdetail_g_picture);
		b_down = (Button) findViewById(R.id.romdetail_b_down);
		lv_comments = (NoScrollListView) findViewById(R.id.romdetail_lv_comments);
		ib_back = (ImageButton) findViewById(R.id.romdetail_ib_back);
		pb_down = (ProgressBar) findViewById(R.id.romdetail_pb_down);
		tv_progressbar = (TextView) findViewById(R.id.romdetail_tv_ProgressBar);
		rl_progressbar = (RelativeLayout) findViewById(R.id.romdetail_rl_ProgressBar);
		rb_star = (RatingBar) findViewById(R.id.romdetail_rb_star);
		tv_downCount = (TextView) findViewById(R.id.romdetail_tv_downcount);
		iv_spread = (ImageView) findViewById(R.id.romdetail_iv_spread);

		iv_left = (ImageView) findViewById(R.id.romdetail_iv_left);
		tv_left = (TextView) findViewById(R.id.romdetail_tv_left);
		rl_left = (RelativeLayout) findViewById(R.id.romdetail_rl_left);
		rl_cancle = (RelativeLayout) findViewById(R.id.romdetail_rl_cancle);

		rl_noDiscuss = (RelativeLayout) findViewById(R.id.romdetail_rl_noDiscuss);
		rl_wait = (RelativeLayout) findViewById(R.id.romdetail_rl_wait);
		rl_noNetwork = (RelativeLayout) findViewById(R.id.romdetail_rl_noNetwork);

		tv_title.setText(romInfo.getTitle());
		tv_author.setText(romInfo.getAuthor());
		tv_version.setText(romInfo.getVersion());
		tv_fileSize.setText(romInfo.getFileSize());
		tv_time.setText(romInfo.getDate());
		rb_star.setRating(romInfo.getStar());
		String downcount = getResources().getString(R.string.romdetail_tv_downcount);
		downcount = String.format(downcount, romInfo.getDownCount());
		tv_downCount.setText(downcount);
		// Progress is kept as a percentage, so setDownButton writes values from 0 to 100.
		pb_down.setMax(100);
		if (romInfo.getLogo() != null) {
			iv_logo.setBackgroundDrawable(new BitmapDrawable(romInfo.getLogo()));
		}

		rl_noNetwork.setOnClickListener(this);
		b_down.setOnClickListener(this);
		ib_back.setOnClickListener(this);
		rl_left.setOnClickListener(this);
		rl_cancle.setOnClickListener(this);
		g_picture.setOnItemClickListener(this);
		tv_introduction.setOnClickListener(this);
		// Fields above are set before start(), because the worker thread and the handler read
		// romInfo and these views.
		start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from romInfo's current state when the user comes back, for example from
		// PictureActivity.
		setDownButton();
	}

	/**
	 * Also used as the retry action: it hides the no-network panel and shows the waiting panel
	 * before fetching again.
	 */
	private void start() {
		rl_noNetwork.setVisibility(View.GONE);
		rl_wait.setVisibility(View.VISIBLE);
		new Thread(this).start();
	}

	/**
	 * 设置下载按钮
	 * 
	 */
	private void setDownButton() {

		// States 0 and 1 hide the main button and show progress, 2 and 3 show an enabled button
		// (labelled for flashing in 2, below), 4 shows it disabled with the waiting text.
		switch (romInfo.getState()) {
		case RomInfo.STATE_DOWNING:
		case RomInfo.STATE_STOP:
			b_down.setVisibility(View.GONE);
			rl_cancle.setVisibility(View.VISIBLE);
			rl_left.setVisibility(View.VISIBLE);
			rl_progressbar.setVisibility(View.VISIBLE);
			// The check on size avoids dividing by zero before the total size is known. Example:
			// downSize 512 and size 2048 give bar value 512*100/2048 = 25 and the text "25.00%".
			if (romInfo.getSize() != 0) {
				pb_down.setProgress((int) (romInfo.getDownSize() * 100 / romInfo
						.getSize()));
				DecimalFormat df = new DecimalFormat("#0.00");
				String str = df.format(((float) romInfo.getDownSize() / (float) romInfo
						.getSize()) * 100);
				str = str + "%";
				tv_progressbar.setText(str);
			}else{
				pb_down.setProgress(0);
				tv_progressbar.setText("0%");
			}
			break;
		case RomInfo.STATE_FINISH:
		case RomInfo.STATE_NODOWN:
			b_down.setVisibility(View.VISIBLE);
			b_down.setEnabled(true);
			b_down.setText(getResources().getString(R.string.romdetail_b_down));
			rl_cancle.setVisibility(View.INVISIBLE);
			rl_left.setVisibility(View.INVISIBLE);
			rl_progressbar.setVisibility(View.GONE);
			break;
		case RomInfo.STATE_WAIT:
			b_down.setVisibility(View.VISIBLE);
			b_down.setEnabled(false);
			b_down.setText(getResources().getString(
					R.string.romdetail_b_waitdown));
			rl_cancle.setVisibility(View.VISIBLE);
			rl_left.setVisibility(View.VISIBLE);
			rl_progressbar.setVisibility(View.GONE);
			break;
		}
		// Runs after the first switch, so for STATE_FINISH the "刷机" label here replaces the
		// download label just set.
		switch (romInfo.getState()) {
		case RomInfo.STATE_DOWNING:
			iv_left.setImageResource(R.drawable.butn_stop);
			tv_left.setText(getResources().getString(R.string.romdetail_b_stop));
			break;
		case RomInfo.STATE_STOP:
			iv_left.setImageResource(R.drawable.butn_down);
			tv_left.setText(getResources().getString(R.string.romdetail_b_down));
			break;
		case RomInfo.STATE_WAIT:
			iv_left.setImageResource(R.drawable.butn_wait);
			tv_left.setText(getResources().getString(R.string.romdetail_b_wait));
			break;
		case RomInfo.STATE_FINISH:
			b_down.setText("刷机");
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.romdetail_rl_noNetwork:
			start();
			break;
		case R.id.romdetail_b_down:
			// Every button action needs external storage, so without an SD card only a toast is
			// shown.
			if(!FileUtil.haveSDcard()){
				showToast("请挂载SDCARD");
				return;
			}
			// DOWNING and WAIT send code 1, STOP and NODOWN send code 0; DownService gives the
			// codes their meaning.
			switch (romInfo.getState()) {
			case RomInfo.STATE_DOWNING:
				startService(1);
				break;
			case RomInfo.STATE_STOP:
				startService(0);
				break;
			case RomInfo.STATE_WAIT:
				startService(1);
				break;
			case RomInfo.STATE_NODOWN:
				startService(0);
				break;
			case RomInfo.STATE_FINISH:
				// Builds the local path from savePath plus the text after the last '/' of the
				// download path. Example: ".../roms/a.zip" adds "a.zip"; a path with no '/' gives
				// index 0 and adds the whole string.
				romPath = savePath
						+ romInfo.getDownpath().substring(
								romInfo.getDownpath().lastIndexOf('/') + 1);
				// Makes MainActivity open on its first screen, then this activity closes.
				MainActivity.curScreen = 0;
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
			break;
		case R.id.romdetail_rl_cancle:
			startService(3);
			break;
		case R.id.romdetail_ib_back:
			finish();
			break;
		case R.id.romdetail_rl_left:
			// The left control reacts only in these three states; in the others it is hidden, so
			// clicks do nothing.
			switch (romInfo.getState()) {
			case RomInfo.STATE_DOWNING:
				startService(1);
				break;
			case RomInfo.STATE_STOP:
				startService(0);
				break;
			case RomInfo.STATE_WAIT:
				startService(1);
				break;
			}
			break;
		case R.id.romdetail_tv_introduction:
			if (!spread) {
				spread = true;
				iv_spread.setImageResource(R.drawable.up);
				// Expanding never goes below LINE lines. Example: a measured count of 8 shows 8
				// lines, while 3 (or 0) still shows 5.
				tv_introduction.setLines(lines > LINE ? lines : LINE);
			} else {
				spread = false;
				iv_spread.setImageResource(R.drawable.down);
				tv_introduction.setLines(LINE);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent mIntent = new Intent(this, PictureActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("rominfo", romInfo);
		// Sends the gallery's own position() value, not the position argument, so PictureActivity
		// opens on the picture the gallery reports.
		mBundle.putInt("position", g_picture.position());
		mIntent.putExtras(mBundle);
		startActivity(mIntent);
	}

	/**
	 * Every request carries the whole current romInfo plus an int code; the cancel control sends
	 * 3.
	 */
	private void startService(int state) {
		Intent mIntent = new Intent(this, DownService.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("rominfo", romInfo);
		mBundle.putInt("state", state);
		mIntent.putExtras(mBundle);
		startService(mIntent);
	}

	@Override
	public void run() {
		if (!Connect.isNetworkAvailable(this)) {
			// After a one-second delay the handler shows the no-network panel; nothing else is
			// fetched on this run.
			handler.sendEmptyMessageDelayed(NONETWORK, 1000);
		} else {
			ListRomInfo listRomInfo = new ListRomInfo(this, savePath,
					romInfo.getRomid());
			// Fills romInfo in place. Message 2 is sent only after that, so the handler reads
			// complete data.
			listRomInfo.getRomInfo(romInfo);

			// Sent before any picture message, so the handler's queue creates galleryAdapter
			// before case 0 calls notifyDataSetChanged on it.
			handler.sendEmptyMessage(2);

			// The logo is downloaded only when the stored record did not already hold one.
			if (romInfo.getLogo() == null) {
				mDownBitmap = new DownBitmap(romInfo.getLogoPath(), saveIcon);
				if (mDownBitmap != null) {
					romInfo.setLogo(mDownBitmap.getNetImage());
					handler.sendEmptyMessage(7);
				}
			}

			if (romInfo.getPicturePath() != null) {
				for (int i = 0, len = romInfo.getPicturePath().length; i < len; i++) {
					String path = romInfo.getPicturePath()[i];
					// Slots that already hold a bitmap are skipped. Each new image posts message 0
					// so the gallery redraws one picture at a time.
					if (romInfo.getPicture()[i] == null) {
						mDownBitmap = new DownBitmap(path, saveIcon);
						if (mDownBitmap != null) {
							romInfo.setPicture(mDownBitmap.getNetImage(), i);
							handler.sendEmptyMessage(0);
						}
					}
				}
			}

		}
	}

	/**
	 * Slots that are still null show a placeholder until the worker thread fills them in.
	 */
	class GalleryAdapter extends BaseAdapter {
		Context context;
		Bitmap[] pictures;
		LayoutInflater inflater;

		public GalleryAdapter(Context context, Bitmap[] pictures) {
			this.context = context;
			this.pictures = pictures;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count comes from romInfo's array while items come from the array given to the
			// constructor; case 2 passes that same array, so they match.
			return romInfo.getPicture() != null ? romInfo.getPicture().length
					: 0;
		}

		@Override
		public Bitmap getItem(int position) {
			// Returns null for a slot not yet downloaded; getView relies on that to choose the
			// placeholder.
			return pictures[position] != null ? pictures[position] : null;
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; no caller shown here uses the ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quatania_rompicture, null);
			}

			// The holder stored in the view's tag lets a recycled view skip the findViewById
			// lookup.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView
						.findViewById(R.id.rompicture_iv_picture);
				convertView.setTag(holder);
			}

			if (getItem(position) != null) {
				holder.iv.setImageBitmap(getItem(position));
			} else {
				holder.iv.setImageResource(R.drawable.lazyload);
			}
			return convertView;
		}

		class ViewHolder {
			ImageView iv;
		}

	}

	// 广播接收者
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收下载进度和状态
			RomInfo mRomInfo = intent.getExtras().getParcelable("rominfo");
			// Broadcasts for other ROMs are ignored. Only size, downloaded size and state are
			// copied, so the details fetched in run() stay in place.
			if (mRomInfo.getRomid() == romInfo.getRomid()) {
				romInfo.setDownSize(mRomInfo.getDownSize());
				romInfo.setState(mRomInfo.getState());
				romInfo.setSize(mRomInfo.getSize());
				// The redraw is posted to the handler rather than done here.
				handler.sendEmptyMessage(3);
			}
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every case touches views; messages from the worker thread come here so the UI is
			// changed only in this handler.
			super.handleMessage(msg);

			switch (msg.what) {

			case 0:
				// 轮播图片
				galleryAdapter.notifyDataSetChanged();
				break;
			case 1:
				// 评论
				commentsListAdapter.notifyDataSetChanged();
				break;
			case 2:
				// 数据完成
				// 界面属性等
				tv_introduction.setText(romInfo.getIntroduction());
				// Measures the full text's line count first, before it is cut to LINE lines; the
				// introduction toggle in onClick uses this count.
				lines = tv_introduction.getLineCount();
				tv_introduction.setLines(LINE);
				// 轮播图
				if (romInfo.getPicture() != null) {
					galleryAdapter = new GalleryAdapter(ROMDetailActivity.this,
							romInfo.getPicture());
					g_picture.setAdapter(galleryAdapter);
				}
				// 评论界面
				if (romInfo.getComments() != null) {
					commentsListAdapter = new CommentsListAdapter(
							ROMDetailActivity.this, romInfo.getComments());
					lv_comments.setAdapter(commentsListAdapter);
				}
				// The no-comments panel appears when the array is null or empty; otherwise the
				// list adapter above shows the comments.
				if (romInfo.getComments() == null
						|| romInfo.getComments().length == 0) {
					// 没有评论
					rl_noDiscuss.setVisibility(View.VISIBLE);
				}
				// Hides the waiting panel only after the page is filled.
				rl_wait.setVisibility(View.GONE);
				break;
			// 下载状态变化
			case 3:
				setDownButton();
				break;
			// 没网
			case NONETWORK:
				rl_noNetwork.setVisibility(View.VISIBLE);
				rl_wait.setVisibility(View.GONE);
				break;

			case 7:
				// Shows the logo fetched by run(); onCreate sets a logo already held in the record
				// as the background instead.
				iv_logo.setImageBitmap(romInfo.getLogo());
			}
		}

	};

}
