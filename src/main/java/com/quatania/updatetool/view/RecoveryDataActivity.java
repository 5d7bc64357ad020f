/*
 * Lists the backup directories under backupPath, lets the user pick one, choose which categories
 * (contacts, call log, SMS, apps) to restore, and runs the restore on a worker thread.
 * addAdapterItem orders the directories into two headed sections. ListViewAdapter draws each row
 * and, for the selected row, adds per-category totals, checkboxes and progress text. Clicking a
 * row creates the four recovery objects for its directory, and the restore button starts run().
 * The listeners in run() write progress strings into fields and post messages to handler, which
 * redraws the list on the main thread and locks input while the run lasts. A long press opens a
 * popup to delete a backup, and leaving during a restore asks for confirmation first.
 */
package com.quatania.updatetool.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.backuprecovery.RecoveryListener;
import com.quatania.updatetool.common.backuprecovery.app.AppRecovery;
import com.quatania.updatetool.common.backuprecovery.call.CallRecovery;
import com.quatania.updatetool.common.backuprecovery.contact.ContactRecovery;
import com.quatania.updatetool.common.backuprecovery.sms.SmsRecovery;
import com.quatania.updatetool.common.filemanager.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据恢复界面
 * 
 */
public class RecoveryDataActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener,
		AdapterView.OnItemLongClickListener, Runnable {

	/**
	 * Created together in onItemClick for the selected directory; getView reads their counts for
	 * the selected row, so they must exist whenever select is not -1.
	 */
	private SmsRecovery mSmsRecovery;
	private CallRecovery mCallRecovery;
	private ContactRecovery mContactRecovery;
	private AppRecovery mAppRecovery;

	private ListView lv_backup;
	private Button b_recovery;
	private RelativeLayout rl_hint;
	private ImageButton b_back;
	/**
	 * Popup opened by a long press, holding a delete entry and a cancel entry (the pop_ll_detail
	 * view, relabelled in onCreate).
	 */
	private PopupWindow popWindow;
	private LinearLayout ll_detele, ll_cancle;
	private ListViewAdapter mListViewAdapter;

	/**
	 * Raw listing of the backup directory, null when there is no backup path or listing fails; row
	 * positions index fileitem, not this array, because the order differs.
	 */
	File[] files;
	/**
	 * Position in fileitem of the row whose checkbox panel is open; -1 means no row is selected
	 * and restore is refused.
	 */
	private int select = -1;
	/**
	 * Row picked by the last long press, read by the popup's delete entry.
	 */
	private int deleteItem = 0;

	/**
	 * When true, the selected row also shows the progress panel; the restore button sets it and
	 * any row click clears it.
	 */
	private boolean backup = false;
	/**
	 * True while run() is working; Back and the back button then open the confirmation dialog
	 * instead of finishing.
	 */
	private boolean backuping = false;
	/**
	 * Category switches read by run(). getView overwrites them from the selected row's checkboxes
	 * on each bind, and the checkbox listeners update them on toggle.
	 */
	private boolean app = true;
	private boolean call = true;
	private boolean sms = true;
	private boolean contact = true;

	/**
	 * Progress lines written by the worker thread in run() and drawn by getView after a handler
	 * message.
	 */
	private String appText;
	private String callText;
	private String smsText;
	private String contactText;
	private String finishText;

	/**
	 * Format templates taking one integer each: the Count ones label the checkboxes with a
	 * category total, and the Ing ones show how many have been restored so far.
	 */
	private String appCount;
	private String contactCount;
	private String callCount;
	private String smsCount;
	private String finish;
	private String appIng;
	private String contactIng;
	private String callIng;
	private String smsIng;

	/**
	 * Rows in display order as built by addAdapterItem; the current adapter holds the same list.
	 */
	List<FileItem> fileitem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_recoverydata);
		lv_backup = (ListView) findViewById(R.id.recoverydata_lv_backup);
		b_recovery = (Button) findViewById(R.id.recoverydata_b_recovery);
		b_back = (ImageButton) findViewById(R.id.recoverydata_ib_back);
		rl_hint = (RelativeLayout) findViewById(R.id.recoverydata_rl_hint);
		appCount = getResources().getString(R.string.recoverydata_tv_appCount);
		contactCount = getResources().getString(
				R.string.recoverydata_tv_contactCount);
		callCount = getResources().getString(R.string.recoverydata_tv_callCount);
		smsCount = getResources().getString(R.string.recoverydata_tv_smsCount);
		finish = getResources().getString(R.string.recoverydata_tv_finish);
		appIng = getResources().getString(R.string.recoverydata_tv_appIng);
		contactIng = getResources().getString(
				R.string.recoverydata_tv_contactIng);
		callIng = getResources().getString(R.string.recoverydata_tv_callIng);
		smsIng = getResources().getString(R.string.recoverydata_tv_smsIng);
		// The popup content is inflated once here and reused for every long press.
		View popView = LayoutInflater.from(this).inflate(R.layout.quatania_pop,
				null);
		ll_detele = (LinearLayout) popView.findViewById(R.id.pop_ll_detele);
		ll_cancle = (LinearLayout) popView.findViewById(R.id.pop_ll_detail);
		TextView tv_cancle = (TextView) popView.findViewById(R.id.pop_tv_right);
		tv_cancle.setText(R.string.recoverydata_tv_cancle);
		popWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		popWindow.setBackgroundDrawable(dw);
		// With a non-null background and outside touch enabled, tapping outside the popup
		// dismisses it.
		popWindow.setOutsideTouchable(true);
		// The backup directory is created if missing so listFiles can see it. listFiles may still
		// return null, which addAdapterItem treats as empty; files also stays null when no card is
		// mounted (backupPath null).
		if (backupPath != null) {
			File saveFile = new File(backupPath);
			if (!saveFile.exists()) {
				saveFile.mkdirs();
			}

			files = saveFile.listFiles();
		}
		// Only shows the empty hint; nothing in this class hides it again once it is visible.
		if (files == null || files.length == 0) {
			rl_hint.setVisibility(View.VISIBLE);
		}
		fileitem = addAdapterItem(files);
		mListViewAdapter = new ListViewAdapter(this, fileitem);
		lv_backup.setAdapter(mListViewAdapter);
		b_recovery.setOnClickListener(this);
		b_back.setOnClickListener(this);
		ll_detele.setOnClickListener(this);
		ll_cancle.setOnClickListener(this);
		lv_backup.setOnItemClickListener(this);
		lv_backup.setOnItemLongClickListener(this);
	}

	/**
	 * Consumes Back by returning true: during a restore it opens the confirmation dialog,
	 * otherwise it finishes; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (backuping) {
				dialogCancle();
			} else {
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Deletes the long-pressed backup and rebuilds the rows from a fresh listing, since
		// addAdapterItem re-sorts and positions shift after a removal.
		case R.id.pop_ll_detele:
			popWindow.dismiss();
			File file = fileitem.get(deleteItem).file;
			FileUtil.delFolder(file.getAbsolutePath());
			File saveFile = new File(backupPath);
			if (!saveFile.exists()) {
				saveFile.mkdirs();
			}
			files = saveFile.listFiles();
			if (files == null || files.length == 0) {
				rl_hint.setVisibility(View.VISIBLE);
			}
			fileitem = addAdapterItem(files);
			mListViewAdapter = new ListViewAdapter(this, fileitem);
			lv_backup.setAdapter(mListViewAdapter);
			// Both indices are reset because the old positions no longer match the rebuilt list,
			// so a row must be picked again before restoring.
			select = -1;
			deleteItem = -1;
			break;
		case R.id.pop_ll_detail:
			popWindow.dismiss();
			break;
		case R.id.recoverydata_ib_back:
			if (backuping) {
				dialogCancle();
			} else {
				finish();
			}
			break;
		// Starts run() on a new thread only when a row is selected; backup=true makes the progress
		// panel appear on the next redraw.
		case R.id.recoverydata_b_recovery:
			if (select != -1) {
				backup = true;
				new Thread(this).start();
			} else {
				showToast("请选择");
			}
			break;
		}
	}

	/**
	 * Clicking the selected row closes its panel; clicking another row selects it and creates the
	 * four recovery objects for that row's directory before notifyDataSetChanged, because getView
	 * then reads their counts. backup is cleared, so progress from an earlier run is hidden.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (select == position) {
			select = -1;
		} else {
			select = position;
			// 列表顺序与 files 不同，按列表项取对应的备份目录
			String path = fileitem.get(select).file.getAbsolutePath();
			mSmsRecovery = new SmsRecovery(this, path);
			mCallRecovery = new CallRecovery(this, path);
			mContactRecovery = new ContactRecovery(this, path);
			mAppRecovery = new AppRecovery(this, path);

		}
		backup = false;
		mListViewAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning true below consumes the long press so the row is not also treated as a click;
		// the popup drops down under the pressed row.
		deleteItem = position;
		popWindow.showAsDropDown(view, 0, 0);
		return true;
	}

	@Override
	public void run() {
		// Runs on the worker thread and calls the recovery of each checked category in the order
		// contacts, call log, SMS, apps. Each listener formats the running count into its text
		// field, appends the finish string once size equals that category's total (e.g. 37 of 37),
		// and posts message 0 so the list redraws on the main thread.
		backuping = true;
		appText = "";
		callText = "";
		smsText = "";
		contactText = "";
		finishText = "";
		// Message 1 locks the list and the restore button so the selection and flags can't change
		// mid-run.
		handler.sendEmptyMessage(1);
		if (contact) {
			mContactRecovery.setRecoveryListener(new RecoveryListener() {

				@Override
				public void onRecoveryListener(int size, String name) {
					contactText = String.format(contactIng, size);
					if (size == mContactRecovery.getCount()) {
						contactText = contactText + "   " + finish;
					}
					handler.sendEmptyMessage(0);
				}
			});
			mContactRecovery.recovery(RecoveryDataActivity.this);
		}
		if (call) {
			mCallRecovery.setRecoveryListener(new RecoveryListener() {

				@Override
				public void onRecoveryListener(int size, String name) {
					callText = String.format(callIng, size);
					if (size == mCallRecovery.getCount()) {
						callText = callText + "   " + finish;
					}

					handler.sendEmptyMessage(0);
				}
			});
			mCallRecovery.recovery();
		}
		if (sms) {
			mSmsRecovery.setRecoveryListener(new RecoveryListener() {

				@Override
				public void onRecoveryListener(int size, String name) {
					smsText = String.format(smsIng, size);
					if (size == mSmsRecovery.getCount()) {
						smsText = smsText + "   " + finish;
					}
					handler.sendEmptyMessage(0);
				}
			});
			mSmsRecovery.recovery();
		}
		if (app) {
			mAppRecovery.setRecoveryListener(new RecoveryListener() {

				@Override
				public void onRecoveryListener(int size, String name) {
					appText = String.format(appIng, size);
					if (size == mAppRecovery.getCount()) {
						appText = appText + "   " + finish;
					}
					handler.sendEmptyMessage(0);
				}
			});

			mAppRecovery.recovery();
		}
		// Set only after all four recovery calls have returned; backup stays true, so the final
		// progress stays visible until another row click.
		finishText = finish;
		handler.sendEmptyMessage(2);
		backuping = false;

	}

	/**
	 * Created as a field initializer, so it is bound to the looper of the thread that builds the
	 * activity. The worker thread touches views only through its messages: 0 redraws, 1 locks
	 * input and 2 unlocks it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mListViewAdapter.notifyDataSetChanged();
				break;
			case 1:
				lv_backup.setEnabled(false);
				b_recovery.setClickable(false);
				break;
			case 2:
				lv_backup.setEnabled(true);
				b_recovery.setClickable(true);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * 确认取消恢复的对话框
	 */
	private void dialogCancle() {
		// Sized to five sixths of the screen width, e.g. 900 px on a 1080 px display, and it can't
		// be closed by Back or an outside touch, so one of its two buttons must be used.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.quatania_dialog_reboot, null);
		TextView tv = (TextView) convertView.findViewById(R.id.dialog_tv_title);
		tv.getPaint().setFakeBoldText(true);
		TextView tv_message = (TextView) convertView
				.findViewById(R.id.dialog_tv_message);
		Button b_left = (Button) convertView.findViewById(R.id.dialog_b_left);
		Button b_right = (Button) convertView.findViewById(R.id.dialog_b_right);
		tv_message.setText(R.string.recoverydata_dialog_tv_message);
		final Dialog networkDialog = new Dialog(this, R.style.dialog);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				width * 5 / 6, ViewGroup.LayoutParams.WRAP_CONTENT);
		networkDialog.setContentView(convertView, layoutParams);
		networkDialog.setCancelable(false);
		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();

		// Left button stops all four recovery objects and finishes; the null check on one covers
		// all of them, since onItemClick creates them together and before any row click none
		// exist.
		b_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
				if (mSmsRecovery != null) {
					mSmsRecovery.stop();
					mContactRecovery.stop();
					mCallRecovery.stop();
					mAppRecovery.stop();
				}
				finish();
			}
		});

		// Right button only closes the dialog, and the restore keeps running.
		b_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
			}
		});
	}

	/**
	 * One list row: isTop marks the first row of a section, which shows the header partName above
	 * it.
	 */
	class FileItem {
		File file;
		boolean isTop;
		String partName;
	}

	/**
	 * Builds rows in two sections: any entry named "update" first under the first header, then
	 * every other entry in listing order under the second header. The first row of each section
	 * gets isTop. E.g. listing [a, update, b] gives [update(top), a(top), b], and a null array
	 * gives an empty list.
	 */
	private List<FileItem> addAdapterItem(File[] f) {
		int length = f == null ? 0 : f.length;
		File file;
		List<FileItem> fileItems = new ArrayList<FileItem>();
		String fitstPartName = getResources().getString(
				R.string.recoverydata_tv_recoveryAu);
		String secondPartName = getResources().getString(
				R.string.recoverydata_tv_recoveryHM);
		boolean fitstPart = true;
		boolean secondPart = true;
		// Indices of the non-"update" entries, kept so the second pass can append them after the
		// first section.
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < length; i++) {
			file = f[i];
			FileItem fileItem = new FileItem();
			fileItem.file = file;
			if (file.getName().equals("update")) {
				if (fitstPart) {
					fileItem.isTop = true;
				} else {
					fileItem.isTop = false;
				}
				fileItem.partName = fitstPartName;
				fitstPart = false;
				fileItems.add(fileItem);
			} else {
				list.add(i);
			}
		}
		length = list.size();
		for (int i = 0; i < length; i++) {
			file = f[list.get(i)];
			FileItem fileItem = new FileItem();
			fileItem.file = file;
			if (secondPart) {
				fileItem.isTop = true;
			} else {
				fileItem.isTop = false;
			}
			fileItem.partName = secondPartName;
			secondPart = false;
			fileItems.add(fileItem);
		}
		return fileItems;
	}

	/**
	 * Keeps its own reference to the list it was built with, so after fileitem is replaced a new
	 * adapter is needed, as both onCreate and the delete path create one.
	 */
	class ListViewAdapter extends BaseAdapter {
		private LayoutInflater inflater; // 视图容器
		List<FileItem> fileitem;

		public ListViewAdapter(Context context, List<FileItem> fileitem) {
			this.fileitem = fileitem;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return fileitem.size();
		}

		public FileItem getItem(int position) {
			return fileitem.get(position);
		}

		/**
		 * Every row reports id 0.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled row views; the holder stored in the view tag caches the child
			// lookups, so they happen once per inflated view.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.quatania_recoverydataitem, null);
			}
			holder = (ViewHolder) convertView.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_time);
				holder.app = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_app);
				holder.contact = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_contact);
				holder.call = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_call);
				holder.sms = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_sms);
				holder.cb_app = (CheckBox) convertView
						.findViewById(R.id.recoverydataitem_cb_app);
				holder.cb_contact = (CheckBox) convertView
						.findViewById(R.id.recoverydataitem_cb_contact);
				holder.cb_call = (CheckBox) convertView
						.findViewById(R.id.recoverydataitem_cb_call);
				holder.cb_sms = (CheckBox) convertView
						.findViewById(R.id.recoverydataitem_cb_sms);
				holder.ll_checkbox = (LinearLayout) convertView
						.findViewById(R.id.recoverydataitem_ll_checkbox);
				holder.ll_textview = (LinearLayout) convertView
						.findViewById(R.id.recoverydataitem_ll_textview);
				holder.ll_title = (LinearLayout) convertView
						.findViewById(R.id.recoverydataitem_ll_title);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_title);
				holder.finish = (TextView) convertView
						.findViewById(R.id.recoverydataitem_tv_finish);
				convertView.setTag(holder);
			}

			holder.title.setText(getItem(position).file.getName());
			holder.time.setText("备份时间:"
					+ FileUtil.getStandardData(getItem(position).file
							.lastModified()));

			if (getItem(position).isTop) {
				holder.ll_title.setVisibility(View.VISIBLE);
				holder.tv_title.setText(getItem(position).partName);
			} else {
				holder.ll_title.setVisibility(View.GONE);
			}

			// Only the selected row shows the checkbox panel with per-category totals; every other
			// row hides both panels.
			if (position == select) {
				holder.ll_checkbox.setVisibility(View.VISIBLE);
				String count = String.format(appCount, mAppRecovery.getCount());
				holder.cb_app.setText(count);
				count = String.format(contactCount,
						mContactRecovery.getCount());
				holder.cb_contact.setText(count);
				count = String.format(callCount, mCallRecovery.getCount());
				holder.cb_call.setText(count);
				count = String.format(smsCount, mSmsRecovery.getCount());
				holder.cb_sms.setText(count);

				// The progress panel shows one line per category whose flag is on; the flags here
				// are the values from before the sync at the end of this branch.
				if (backup) {
					holder.ll_textview.setVisibility(View.VISIBLE);
					holder.app.setText(appText);
					holder.contact.setText(contactText);
					holder.call.setText(callText);
					holder.sms.setText(smsText);
					holder.finish.setText(finishText);
					if (contact) {
						holder.contact.setVisibility(View.VISIBLE);
					} else {
						holder.contact.setVisibility(View.GONE);
					}
					if (call) {
						holder.call.setVisibility(View.VISIBLE);
					} else {
						holder.call.setVisibility(View.GONE);
					}
					if (sms) {
						holder.sms.setVisibility(View.VISIBLE);
					} else {
						holder.sms.setVisibility(View.GONE);
					}
					if (app) {
						holder.app.setVisibility(View.VISIBLE);
					} else {
						holder.app.setVisibility(View.GONE);
					}
				} else {
					holder.ll_textview.setVisibility(View.GONE);
				}

				// Listeners are replaced on each bind rather than added, so a recycled checkbox
				// drives only the activity-wide flags, and setting them before the reads below
				// keeps later toggles in step.
				holder.cb_app
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								app = isChecked;
							}
						});
				holder.cb_call
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								call = isChecked;
							}
						});
				holder.cb_sms
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								sms = isChecked;
							}
						});
				holder.cb_contact
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								contact = isChecked;
							}
						});

				// Copies the checkboxes' current state into the flags, so run() restores exactly
				// the categories the selected row shows as checked.
				app = holder.cb_app.isChecked();
				call = holder.cb_call.isChecked();
				sms = holder.cb_sms.isChecked();
				contact = holder.cb_contact.isChecked();
			} else {
				holder.ll_checkbox.setVisibility(View.GONE);
				holder.ll_textview.setVisibility(View.GONE);
			}
			return convertView;
		}


		/**
		 * Child views of one row, looked up once and stored in the row's tag.
		 */
		class ViewHolder {
			TextView title;
			TextView time;
			TextView app;
			TextView contact;
			TextView call;
			TextView sms;
			TextView finish;
			LinearLayout ll_checkbox;
			LinearLayout ll_textview;
			LinearLayout ll_title;
			TextView tv_title;
			CheckBox cb_app;
			CheckBox cb_contact;
			CheckBox cb_sms;
			CheckBox cb_call;
		}
	}
}
