/*
 * Shows how many SMS messages, contacts, call-log entries and apps there are, lets the user tick
 * categories, and writes the ticked ones into a new timestamped folder on a worker thread. The
 * backup button starts run() on a new Thread. run() posts STOPOPERATE to lock the controls, then
 * backup() runs the ticked categories in a fixed order, and each category's listener posts its
 * progress to handler, which updates the views on the main thread. Back during a backup opens a
 * confirm dialog; confirming stops all four backup objects and sets stop, after which run()
 * deletes the folder and closes the screen. isBackuping and stop are volatile because the worker
 * thread and the main thread both touch them.
 */
package com.quatania.updatetool.view;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.backuprecovery.BackupListener;
import com.quatania.updatetool.common.backuprecovery.app.AppBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.filemanager.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BackupDataActivity extends BaseActivity implements OnClickListener, Runnable {

	private TextView tv_sms, tv_contact, tv_call, tv_app;

	private Button b_backup;

	private ImageButton ib_back;

	private TextView tv_smsInfo, tv_contactInfo, tv_callInfo, tv_appInfo,
			tv_finish;

	private String finish;

	private CheckBox cb_sms, cb_contact, cb_call, cb_app;

	private RelativeLayout rl_sms, rl_contact, rl_call, rl_app;

	private RelativeLayout rl_wait;

	private SmsBackup mSmsBackup;

	private CallBackup mCallBackup;

	private AppBackup mAppBackup;

	private ContactBackup mContactBackup;

	/**
	 * Label patterns are read once in onCreate and filled with a progress number by handler;
	 * textIng is the handler's scratch string.
	 */
	private String contactIng, smsIng, callIng, appIng, textIng;

	/**
	 * Totals read once in onCreate; handler treats a category as done when a progress value equals
	 * its total.
	 */
	private int smsCount, contactCount, callCount, appCount;

	/**
	 * Values for Message.what: the first four carry a category's progress in arg1, FINISH ends a
	 * run and STOPOPERATE locks the controls when a run starts.
	 */
	private final int BSMS = 0, BCALL = 1, BCONTACT = 2, BAPP = 3, FINISH = 4,
			STOPOPERATE = 5, RECOVERYOPERATE = 6;

	File file;

	/**
	 * Written by the worker in run() and read on the main thread, where it decides whether Back
	 * shows the confirm dialog or just finishes.
	 */
	private volatile boolean isBackuping = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_backupdata);

		tv_sms = (TextView) findViewById(R.id.backupdata_tv_sms);
		tv_contact = (TextView) findViewById(R.id.backupdata_tv_contact);
		tv_call = (TextView) findViewById(R.id.backupdata_tv_call);
		tv_app = (TextView) findViewById(R.id.backupdata_tv_app);

		b_backup = (Button) findViewById(R.id.backupdata_b_backup);
		ib_back = (ImageButton) findViewById(R.id.backupdata_ib_back);

		tv_smsInfo = (TextView) findViewById(R.id.backupdata_tv_smsInfo);
		tv_contactInfo = (TextView) findViewById(R.id.backupdata_tv_contactInfo);
		tv_callInfo = (TextView) findViewById(R.id.backupdata_tv_callInfo);
		tv_appInfo = (TextView) findViewById(R.id.backupdata_tv_appInfo);
		tv_finish = (TextView) findViewById(R.id.backupdata_tv_finish);

		cb_sms = (CheckBox) findViewById(R.id.backupdata_cb_sms);
		cb_contact = (CheckBox) findViewById(R.id.backupdata_cb_contact);
		cb_call = (CheckBox) findViewById(R.id.backupdata_cb_call);
		cb_app = (CheckBox) findViewById(R.id.backupdata_cb_app);

		rl_sms = (RelativeLayout) findViewById(R.id.backupdata_rl_sms);
		rl_contact = (RelativeLayout) findViewById(R.id.backupdata_rl_contact);
		rl_call = (RelativeLayout) findViewById(R.id.backupdata_rl_call);
		rl_app = (RelativeLayout) findViewById(R.id.backupdata_rl_app);

		rl_wait = (RelativeLayout) findViewById(R.id.backupdata_rl_wait);

		// Folder name is "Quatania_" + yyyyMMdd + "_" + epoch millis, so two backups on the same day
		// get different folders. It appends to backupPath, which BaseActivity.onCreate sets, so
		// super.onCreate must run first.
		Date d = new Date();
		long time = d.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		backupPath += "Quatania_" + sdf.format(d) + "_" + time;

		file = new File(backupPath);

		// get operate object
		mAppBackup = new AppBackup(this, backupPath);
		mCallBackup = new CallBackup(this, backupPath);
		mContactBackup = new ContactBackup(this, backupPath);
		mSmsBackup = new SmsBackup(this, backupPath);

		// Counts are taken once, on the main thread, before anything is backed up.
		smsCount = mSmsBackup.getCount();
		contactCount = mContactBackup.getCount();
		callCount = mCallBackup.getCount();
		appCount = mAppBackup.getCount();

		contactIng = this.getResources().getString(
				R.string.backupdata_tv_contactIng);
		smsIng = this.getResources().getString(R.string.backupdata_tv_smsIng);
		callIng = this.getResources().getString(R.string.backupdata_tv_callIng);
		appIng = this.getResources().getString(R.string.backupdata_tv_appIng);
		finish = this.getResources().getString(R.string.backupdata_tv_finish);

		String count = this.getResources().getString(
				R.string.backupdata_tv_smsCount);
		// Each count resource is a format pattern that receives the matching total.
		count = String.format(count, smsCount);
		tv_sms.setText(count);
		count = this.getResources().getString(
				R.string.backupdata_tv_contactCount);
		count = String.format(count, contactCount);
		tv_contact.setText(count);
		count = this.getResources().getString(R.string.backupdata_tv_callCount);
		count = String.format(count, callCount);
		tv_call.setText(count);
		count = this.getResources().getString(R.string.backupdata_tv_appCount);
		count = String.format(count, appCount);
		tv_app.setText(count);

		ib_back.setOnClickListener(this);

		// Tapping a whole row toggles its check box, so the row serves as a larger hit area.
		rl_sms.setOnClickListener(this);
		rl_contact.setOnClickListener(this);
		rl_call.setOnClickListener(this);
		rl_app.setOnClickListener(this);

		b_backup.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
		case R.id.backupdata_ib_back:
			if (isBackuping) {
				dialogCancle();
			} else {
				this.finish();
			}
			break;
		case R.id.backupdata_rl_sms:
			cb_sms.toggle();
			break;
		case R.id.backupdata_rl_contact:
			cb_contact.toggle();
			break;
		case R.id.backupdata_rl_call:
			cb_call.toggle();
			break;
		case R.id.backupdata_rl_app:
			cb_app.toggle();
			break;
		case R.id.backupdata_b_backup:
			// Each press starts a fresh thread; because run() is synchronized on the activity,
			// threads from quick repeated presses run one after another, not at once.
			new Thread(this).start();
			break;

		default:
			break;
		}
	}

	private void backup() {
		// mkdirs also creates any missing parent folders of the backup folder.
		if (!file.exists()) {
			file.mkdirs();
		}
		// Each listener forwards only the size, as arg1 under its category's code, and drops
		// fileName; sending through handler moves the view update onto the handler's thread.
		mSmsBackup.setBackupListener(new BackupListener() {

			@Override
			public void onBackupListener(int size, String fileName) {
				Message msg = new Message();
				msg.what = BSMS;
				msg.arg1 = size;
				handler.sendMessage(msg);
			}
		});

		mCallBackup.setBackupListener(new BackupListener() {

			@Override
			public void onBackupListener(int size, String fileName) {
				Message msg = new Message();
				msg.what = BCALL;
				msg.arg1 = size;
				handler.sendMessage(msg);
			}
		});

		mContactBackup.setBackupListener(new BackupListener() {

			@Override
			public void onBackupListener(int size, String fileName) {
				Message msg = new Message();
				msg.what = BCONTACT;
				msg.arg1 = size;
				handler.sendMessage(msg);
			}
		});

		mAppBackup.setBackupListener(new BackupListener() {

			@Override
			public void onBackupListener(int size, String fileName) {
				Message msg = new Message();
				msg.what = BAPP;
				msg.arg1 = size;
				handler.sendMessage(msg);
			}
		});

		// Categories run in the order contacts, calls, SMS, apps; stop is checked only before each
		// category, and returning early means FINISH is never posted.
		for (int i = 0; i < 4; i++) {
			if (stop) {
				return;
			}
			switch (i) {
			case 0:
				if (cb_contact.isChecked()) {
					mContactBackup.backup();
				}
				break;
			case 1:
				if (cb_call.isChecked()) {
					mCallBackup.backup();
				}
				break;
			case 2:
				if (cb_sms.isChecked()) {
					mSmsBackup.backup();
				}
				break;
			case 3:
				if (cb_app.isChecked()) {
					mAppBackup.backup();
				}
				break;

			default:
				break;
			}
		}
		// Reached only when the loop ran to the end without stop being set.
		Message msg = new Message();
		msg.what = FINISH;
		handler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen only when no backup is running; other keys get default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isBackuping) {
				dialogCancle();
			} else {
				this.finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Created without a Looper argument, so it binds to the thread that builds the activity, the
	 * main thread; every view change from the backup goes through here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BSMS:
				// The info text shows the progress; at the total, for example arg1 120 with
				// smsCount 120, the finish text is appended, while arg1 45 shows progress only.
				textIng = String.format(smsIng, msg.arg1);
				if (msg.arg1 == smsCount) {
					textIng += "   " + finish;
				}
				tv_smsInfo.setText(textIng);
				break;
			case BCONTACT:
				textIng = String.format(contactIng, msg.arg1);
				if (msg.arg1 == contactCount) {
					textIng += "   " + finish;
				}
				tv_contactInfo.setText(textIng);
				break;
			case BCALL:
				textIng = String.format(callIng, msg.arg1);
				if (msg.arg1 == callCount) {
					textIng += "   " + finish;
				}
				tv_callInfo.setText(textIng);
				break;
			case BAPP:
				textIng = String.format(appIng, msg.arg1);
				if (msg.arg1 == appCount) {
					textIng += "   " + finish;
				}
				tv_appInfo.setText(textIng);
				break;
			case FINISH:
				// Unlocks the check boxes and button and relabels the button so the user can run
				// another backup.
				tv_finish.setText(finish);
				b_backup.setText(R.string.backupdata_b_backupAgain);
				cb_sms.setClickable(true);
				cb_contact.setClickable(true);
				cb_call.setClickable(true);
				cb_app.setClickable(true);
				b_backup.setClickable(true);
				break;
			case STOPOPERATE:
				// Locks the check boxes and button, then shows and clears the info line only for
				// ticked categories and hides the others.
				cb_sms.setClickable(false);
				cb_contact.setClickable(false);
				cb_call.setClickable(false);
				cb_app.setClickable(false);
				b_backup.setClickable(false);
				if (cb_sms.isChecked()) {
					tv_smsInfo.setVisibility(View.VISIBLE);
					tv_smsInfo.setText("");
				} else {
					tv_smsInfo.setVisibility(View.GONE);
				}
				if (cb_contact.isChecked()) {
					tv_contactInfo.setVisibility(View.VISIBLE);
					tv_contactInfo.setText("");
				} else {
					tv_contactInfo.setVisibility(View.GONE);
				}
				if (cb_call.isChecked()) {
					tv_callInfo.setVisibility(View.VISIBLE);
					tv_callInfo.setText("");
				} else {
					tv_callInfo.setVisibility(View.GONE);
				}
				if (cb_app.isChecked()) {
					tv_appInfo.setVisibility(View.VISIBLE);
					tv_appInfo.setText("");
				} else {
					tv_appInfo.setVisibility(View.GONE);
				}
				tv_finish.setText("");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Set on the main thread by the dialog's confirm button; the worker reads it in backup() and
	 * after it.
	 */
	private volatile boolean stop = false;

	@Override
	synchronized public void run() {
		isBackuping = true;
		// isBackuping is set before the lock message is queued, so Back already opens the dialog
		// while the controls are still being locked.
		handler.sendEmptyMessage(STOPOPERATE);
		backup();
		isBackuping = false;
		// After a stopped run, the worker waits 500 ms, deletes the partly written folder, then
		// closes the screen itself.
		if (stop) {
			if (file.exists()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				FileUtil.delFolder(file.getAbsolutePath());
			}

			this.finish();
		}
	}

	private void dialogCancle() {
		// The dialog is sized to five sixths of the screen width, for example 900 px on a 1080 px
		// screen.
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;

		View convertView = LayoutInflater.from(BackupDataActivity.this)
				.inflate(R.layout.quatania_dialog_reboot, null);
		TextView tv = (TextView) convertView.findViewById(R.id.dialog_tv_title);
		tv.getPaint().setFakeBoldText(true);
		TextView tv_message = (TextView) convertView
				.findViewById(R.id.dialog_tv_message);
		Button b_left = (Button) convertView.findViewById(R.id.dialog_b_left);
		Button b_right = (Button) convertView.findViewById(R.id.dialog_b_right);

		tv_message.setText(R.string.backupdata_dialog_tv_message);

		final Dialog networkDialog = new Dialog(BackupDataActivity.this,
				R.style.dialog);
		LayoutParams layoutParams = new LayoutParams(width * 5 / 6,
				LayoutParams.WRAP_CONTENT);
		networkDialog.setContentView(convertView, layoutParams);
		// Neither the Back key nor an outside touch can dismiss it, so the user must pick one of
		// the two buttons.
		networkDialog.setCancelable(false);
		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();

		b_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
				// Confirm tells each backup object to stop and shows the wait overlay; the worker
				// thread then does the cleanup in run().
				mSmsBackup.stop();
				mCallBackup.stop();
				mContactBackup.stop();
				mAppBackup.stop();
				stop = true;
				rl_wait.setVisibility(View.VISIBLE);
				// A backup that ended while the dialog was open leaves no worker to close the screen.
				if (!isBackuping) {
					finish();
				}
			}
		});

		b_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Keep going only closes the dialog; the backup continues untouched.
				networkDialog.dismiss();
			}
		});
	}

}
