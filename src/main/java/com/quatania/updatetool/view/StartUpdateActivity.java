/*
 * Runs a device update on a worker thread: optional SMS, contact, call-log and app backups into
 * the inherited updateBackupPath, then an optional recovery download and flash, a reboot
 * countdown, and a reboot into recovery to apply a ROM. The worker never touches views. It posts
 * integer codes through sendMsg, and the handler turns them into progress, percentages, success
 * marks and warnings on the main thread. Shared flags steer the passes: isStop is set by the
 * cancel dialog, and goon or againInstall are set by the warning panel's buttons. When the
 * recovery step fails, those buttons start another run() that either skips ahead to the countdown
 * or retries the recovery step.
 */
package com.quatania.updatetool.view;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.backuprecovery.BackupListener;
import com.quatania.updatetool.common.backuprecovery.app.AppBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.content.DownFile;
import com.quatania.updatetool.common.content.DownFileListener;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.updaterecovery.Recovery;
import com.quatania.updatetool.common.updaterom.Rom;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Acts as its own Runnable, so run() starts on a new Thread from onCreate and again from each
 * warning button, and every pass shares the fields below.
 */
public class StartUpdateActivity extends BaseActivity implements Runnable,
		View.OnClickListener {

	/**
	 * Name of the data file that lists the chosen backup categories; a fresh pass writes it, and
	 * it is deleted when the user stops.
	 */
	private String backupIndex = "backupIndex";

	private LinearLayout ll_updateRecovery;
	private LinearLayout ll_bottom;
	private RelativeLayout rl_backupApp;
	private RelativeLayout rl_backupCall;
	private RelativeLayout rl_backupSms;
	private RelativeLayout rl_backupContact;
	private RelativeLayout rl_warn;
	private RelativeLayout rl_noBackup;

	private ProgressBar pb_updateRecovery;
	private ProgressBar pb_backupCall;
	private ProgressBar pb_backupSms;
	private ProgressBar pb_backupContact;
	private ProgressBar pb_backupApp;

	private TextView tv_updateRecovery;
	private TextView tv_backupCall;
	private TextView tv_backupSms;
	private TextView tv_backupContact;
	private TextView tv_backupApp;

	private ImageView iv_updateRecovery;
	private ImageView iv_backupCall;
	private ImageView iv_backupSms;
	private ImageView iv_backupContact;
	private ImageView iv_backupApp;
	private ImageView iv_sycle;

	private TextView tv_reboot;

	private Button b_goon;
	private Button b_again;

	private Animation animation;

	/**
	 * Copied from the launching intent's extras in onCreate, before initUi and run() read them.
	 */
	public boolean isBackupSms;
	public boolean isBackupContact;
	public boolean isBackupCall;
	public boolean isBackupApp;
	public boolean isRecovery;
	public String romPath;

	/**
	 * Item totals used both as progress-bar maxima and as divisors for the percentage text; initUi
	 * raises any zero to one.
	 */
	private int smsCount;
	private int callCount;
	private int contactCount;
	private int appCount;

	PowerManager.WakeLock mWakeLock;// wakelock

	// pendingintent
	PendingIntent pendingIntent;
	// notification
	private Notification notification;
	private NotificationManager manager;

	/**
	 * Message codes for the handler; every what value from 0 to 26 is used by exactly one
	 * constant, so the switch cases never collide.
	 */
	private final int UPDATERECOVERY = 0;
	private final int INITRECOVERY = 1;
	private final int DOWNFAILRECOVERY = 2;
	private final int INSTALLFAILRECOVERY = 3;
	private final int SUCCRECOVERY = 4;
	private final int REBOOT = 5;
	private final int SETBUTTON = 6;
	private final int REBOOTREADY=25;

	private final int BACKUPCALL = 7;
	private final int BACKUPCALLFAIL = 8;
	private final int BACKUPCALLSUCCESS = 9;
	private final int BACKUPCALLTEXT = 10;

	private final int BACKUPSMS = 11;
	private final int BACKUPSMSFAIL = 12;
	private final int BACKUPSMSSUCCESS = 13;
	private final int BACKUPSMSTEXT = 14;

	private final int BACKUPCONTACT = 15;
	private final int BACKUPCONTACTFAIL = 16;
	private final int BACKUPCONTACTSUCCESS = 17;
	private final int BACKUPCONTACTTEXT = 18;

	private final int INITBACKUPAPP = 19;
	private final int BACKUPAPP = 20;
	private final int BACKUPAPPFAIL = 21;
	private final int BACKUPAPPSUCCESS = 22;
	private final int BACKUPAPPTEXT = 23;

	private final int NOTIFICATION = 24;
	
	private final int FINISH=26;

	/**
	 * Starts true so that a pass without the recovery step still reaches waitReboot at step 6.
	 */
	private boolean isUpdateRecovery = true;
	/**
	 * Volatile because the cancel dialog writes it on the main thread while the worker's loops
	 * read it.
	 */
	private volatile boolean isStop = false;
	/**
	 * These two are set by the warning buttons and choose which branch the next run() takes;
	 * againInstall is cleared as soon as it is read.
	 */
	private boolean againInstall = false;
	private boolean goon = false;
	private String reboot;

	/**
	 * Countdown in seconds; waitReboot lowers it once per second and the REBOOT message shows it
	 * after the reboot text.
	 */
	private int rebootTime = 6;
	/**
	 * Set once the countdown ends; from then on onKeyDown ignores the back key and offers no
	 * cancel.
	 */
	private boolean rebooting = false;

	private Recovery recovery;
	private Rom rom;

	private SmsBackup mSmsBackup;
	private CallBackup mCallBackup;
	private ContactBackup mContactBackup;
	private AppBackup mAppBackup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_startupdate);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// These keys must match the launcher's extras exactly, including the "contect" spelling
		// for contacts.
		isBackupSms = bundle.getBoolean("sms");
		isBackupContact = bundle.getBoolean("contect");
		isBackupCall = bundle.getBoolean("call");
		isBackupApp = bundle.getBoolean("app");
		isRecovery = bundle.getBoolean("recovery");
		romPath = bundle.getString("rompath");

		// All four backup objects write into the same updateBackupPath, and they must exist before
		// initUi asks them for counts.
		mSmsBackup = new SmsBackup(this, updateBackupPath);
		mCallBackup = new CallBackup(this, updateBackupPath);
		mContactBackup = new ContactBackup(this, updateBackupPath);
		mAppBackup = new AppBackup(this, updateBackupPath);

		// findView has to run first, because initUi and setListener use the views it looks up.
		findView();
		initUi();
		setListener();
		// Prefix for the countdown text; the handler appends the current rebootTime to it.
		reboot = getResources().getString(R.string.StartUpdateActivity_tv_reboot);
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);// keeps the screen on while updating
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		// Each run() acquires it, and onDestroy releases it once: so it is not reference-counted.
		mWakeLock.setReferenceCounted(false);

		// for notification
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, StartUpdateActivity.class), 0);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// 创建Notification对象
		notification = new Notification(R.drawable.logo_notify,
				getResources().getString(R.string.StartUpdateActivity_notify_text), System.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.StartUpdateActivity_notify_contenttitle),
				getResources().getString(R.string.StartUpdateActivity_notify_contentext), pendingIntent);
		// The ongoing flag keeps the notification from being swiped away; onStop posts it with id
		// 0 and onResume cancels that same id.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= Notification.DEFAULT_LIGHTS;

		recovery = new Recovery(this);
		rom = new Rom(this, romPath,updateBackupPath);

		// Spins iv_sycle once the REBOOTREADY message arrives.
		animation = AnimationUtils.loadAnimation(this, R.anim.sycle);
		animation.setInterpolator(new LinearInterpolator());

		// Started last, after every field the worker reads has been set.
		new Thread(this).start();
	}

	protected void findView() {
		ll_updateRecovery = (LinearLayout) findViewById(R.id.startupdate_ll_backupRecovery);
		ll_bottom = (LinearLayout) findViewById(R.id.startupdate_ll_bottom);
		rl_backupApp = (RelativeLayout) findViewById(R.id.startupdate_rl_backupApp);
		rl_backupCall = (RelativeLayout) findViewById(R.id.startupdate_rl_backupCall);
		rl_backupSms = (RelativeLayout) findViewById(R.id.startupdate_rl_backupSms);
		rl_backupContact = (RelativeLayout) findViewById(R.id.startupdate_rl_backupContact);
		rl_warn = (RelativeLayout) findViewById(R.id.startupdate_rl_warn);
		rl_noBackup = (RelativeLayout) findViewById(R.id.startupdate_rl_noBackup);
		pb_updateRecovery = (ProgressBar) findViewById(R.id.startupdate_pb_Recovery);
		pb_backupCall = (ProgressBar) findViewById(R.id.startupdate_pb_backupCall);
		pb_backupSms = (ProgressBar) findViewById(R.id.startupdate_pb_backupSms);
		pb_backupContact = (ProgressBar) findViewById(R.id.startupdate_pb_backupContact);
		pb_backupApp = (ProgressBar) findViewById(R.id.startupdate_pb_backupApp);
		tv_updateRecovery = (TextView) findViewById(R.id.startupdate_tv_Recovery);
		tv_backupCall = (TextView) findViewById(R.id.startupdate_tv_backupCall);
		tv_backupSms = (TextView) findViewById(R.id.startupdate_tv_backupSms);
		tv_backupContact = (TextView) findViewById(R.id.startupdate_tv_backupContact);
		tv_backupApp = (TextView) findViewById(R.id.startupdate_tv_backupApp);
		iv_updateRecovery = (ImageView) findViewById(R.id.startupdate_iv_imageRecovery);
		iv_backupCall = (ImageView) findViewById(R.id.startupdate_iv_imageCall);
		iv_backupSms = (ImageView) findViewById(R.id.startupdate_iv_imageSms);
		iv_backupContact = (ImageView) findViewById(R.id.startupdate_iv_imageContact);
		iv_backupApp = (ImageView) findViewById(R.id.startupdate_iv_imageApp);
		iv_sycle = (ImageView) findViewById(R.id.startupdate_iv_sycle);
		tv_reboot = (TextView) findViewById(R.id.startupdate_tv_reboot);
		b_goon = (Button) findViewById(R.id.startupdate_b_after);
		b_again = (Button) findViewById(R.id.startupdate_b_next);
	}

	/**
	 * Hides the rows of categories that were not chosen and shows the no-backup row when none of
	 * the four backups is chosen; the recovery choice is not counted for that. Then it loads the
	 * item totals.
	 */
	protected void initUi() {
		if (!isBackupCall)
			rl_backupCall.setVisibility(View.GONE);
		if (!isBackupSms)
			rl_backupSms.setVisibility(View.GONE);
		if (!isBackupContact)
			rl_backupContact.setVisibility(View.GONE);
		if (!isBackupApp)
			rl_backupApp.setVisibility(View.GONE);
		if (!isRecovery)
			ll_updateRecovery.setVisibility(View.GONE);
		if (!isBackupCall && !isBackupSms && !isBackupContact && !isBackupApp) {// nobody select
			rl_noBackup.setVisibility(View.VISIBLE);
		}

		smsCount = mSmsBackup.getCount();
		callCount = mCallBackup.getCount();
		contactCount = mContactBackup.getCount();
		appCount = mAppBackup.getCount();// zero counts are raised to one, they are used as divisors for the percentages
		// Example: with no call entries callCount becomes 1, so a BACKUPCALL with arg1 0 shows 0%
		// and the divide never sees zero.
		if (callCount == 0){
			pb_backupCall.setMax(1);
			callCount=1;
		}else{
			pb_backupCall.setMax(callCount);
		}
		
		if (smsCount == 0){
			smsCount=1;
			pb_backupSms.setMax(1);
		}else{
			pb_backupSms.setMax(smsCount);
		}
			
		if (contactCount == 0){
			contactCount=1;
			pb_backupContact.setMax(1);
		}else{
			pb_backupContact.setMax(contactCount);
		}
		
		if (appCount == 0){
			appCount=1;
			pb_backupApp.setMax(1);
		}else{
			pb_backupApp.setMax(appCount);
		}
			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is always consumed; the cancel dialog opens only before the reboot starts and while
		// no stop is pending. Other keys get the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 监听手机‘返回键’
			if (!rebooting) {
				if (!isStop) {
					dialogCancleBackup();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void setListener() {
		b_goon.setOnClickListener(this);
		b_again.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Removes the notification that onStop posted while the screen was away.
		manager.cancel(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Posted through the handler only while work is still going; after a stop, no notification
		// is shown.
		if (!isStop) {
			sendMsg(NOTIFICATION);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// stopDownFile is a static call, so any download in progress stops; because the lock is
		// not reference-counted, this single release drops it however many passes acquired it.
		DownFile.stopDownFile();
		mWakeLock.release();
	}
	

	@Override
	public void onClick(View v) {
		// Both buttons appear only after a recovery download or install failure. Each hides the
		// panel and starts a new pass: goon goes straight to the countdown, and againInstall
		// retries the recovery step.
		int id = v.getId();
		switch (id) {
		case R.id.startupdate_b_after:
			goon = true;
			rl_warn.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
			new Thread(this).start();
			break;
		case R.id.startupdate_b_next:
			againInstall = true;
			rl_warn.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
			new Thread(this).start();
			break;
		}

	}

	/**
	 * Sends a bare code with no arguments; progress updates build their own Message so they can
	 * carry arg1.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there; every view change from the worker goes through this switch.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case UPDATERECOVERY:
				// arg1 is already a percentage from 0 to 100, computed in the download listener.
				pb_updateRecovery.setProgress(msg.arg1);
				tv_updateRecovery.setText(msg.arg1 + "%");
				break;
			case INITRECOVERY:
				pb_updateRecovery.setMax(100);
				tv_updateRecovery.setText("0%");
				break;
			case DOWNFAILRECOVERY:
				tv_updateRecovery.setText(R.string.StartUpdateActivity_tv_downFail);
				rl_warn.setVisibility(View.VISIBLE);
				ll_bottom.setVisibility(View.VISIBLE);
				break;
			case INSTALLFAILRECOVERY:
				tv_updateRecovery.setText(R.string.StartUpdateActivity_tv_installFail);
				rl_warn.setVisibility(View.VISIBLE);
				ll_bottom.setVisibility(View.VISIBLE);
				break;
			case SUCCRECOVERY:
				tv_updateRecovery.setText(R.string.StartUpdateActivity_tv_installSucc);
				iv_updateRecovery.setVisibility(View.VISIBLE);
				break;
			case REBOOT:
				tv_reboot.setText(reboot + rebootTime);
				break;
			case SETBUTTON:
				tv_reboot.setVisibility(View.VISIBLE);
				break;
			case REBOOTREADY:
				tv_reboot.setText(R.string.startupdate_tv_reboot);
				iv_sycle.setVisibility(View.VISIBLE);
				iv_sycle.startAnimation(animation);
				break;
			case BACKUPCALL:
				pb_backupCall.setProgress(msg.arg1);
				// arg1 is the number of items done, so the percentage uses integer division; for
				// example 30 of 120 shows 25%.
				tv_backupCall.setText(msg.arg1*100/callCount + "%");
				break;
			case BACKUPCALLFAIL:
				iv_backupCall.setVisibility(View.VISIBLE);
				break;
			case BACKUPCALLSUCCESS:
				// Setting max and progress both to 1 fills the bar, whatever the real count was.
				pb_backupCall.setMax(1);
				pb_backupCall.setProgress(1);
				tv_backupCall.setText("100%");
				iv_backupCall.setVisibility(View.VISIBLE);
				break;
			case BACKUPCALLTEXT:
				tv_backupCall.setText("0%");
				break;
			case BACKUPSMS:
				pb_backupSms.setProgress(msg.arg1);
				tv_backupSms.setText(msg.arg1*100/smsCount + "%");
				break;
			case BACKUPSMSFAIL:
				iv_backupSms.setVisibility(View.VISIBLE);
				break;
			case BACKUPSMSSUCCESS:
				pb_backupSms.setMax(1);
				pb_backupSms.setProgress(1);
				tv_backupSms.setText("100%");
				iv_backupSms.setVisibility(View.VISIBLE);
				break;
			case BACKUPSMSTEXT:
				tv_backupSms.setText("0%");
				break;
			case BACKUPCONTACT:
				pb_backupContact.setProgress(msg.arg1);
				tv_backupContact.setText(msg.arg1*100/contactCount + "%");
				break;
			case BACKUPCONTACTFAIL:
				iv_backupContact.setVisibility(View.VISIBLE);
				break;
			case BACKUPCONTACTSUCCESS:
				pb_backupContact.setMax(1);
				pb_backupContact.setProgress(1);
				tv_backupContact.setText("100%");
				iv_backupContact.setVisibility(View.VISIBLE);
				break;
			case BACKUPCONTACTTEXT:
				tv_backupContact.setText("0%");
				break;
			case INITBACKUPAPP:
				pb_backupApp.setMax(msg.arg1);
				break;
			case BACKUPAPP:
				pb_backupApp.setProgress(msg.arg1);
				tv_backupApp.setText(msg.arg1*100/appCount + "%");
				break;
			case BACKUPAPPFAIL:
				iv_backupApp.setVisibility(View.VISIBLE);
				break;
			case BACKUPAPPSUCCESS:
				pb_backupApp.setMax(1);
				pb_backupApp.setProgress(1);
				tv_backupApp.setText("100%");
				iv_backupApp.setVisibility(View.VISIBLE);
				break;
			case BACKUPAPPTEXT:
				tv_backupApp.setText("0%");
				break;
			case NOTIFICATION:
				// Uses id 0, which matches the cancel in onResume.
				manager.notify(0, notification);
				break;
			case FINISH:
				finish();
				break;
			}

		};
	};

	@Override
	public void run() {
		// The wakelock is taken on every pass. There are three paths: retry the recovery, run a
		// fresh backup pass, or, when goon is set, go straight to the countdown.
		MobclickAgent.onEventBegin(this, "update");// 友盟统计
		mWakeLock.acquire();
		if (againInstall) {
			// Cleared first, so a later pass does not retry again.
			againInstall = false;
			isUpdateRecovery = updateRecovery();
			// A stop during the download finishes the activity; a failure leaves the warning panel
			// from updateRecovery waiting for another button press.
			if(isStop){
				sendMsg(FINISH);
			}else if (isUpdateRecovery) {
				waitReboot();
			}
		} else {
			if (!goon) {
				// backup dir
				File backupFile = new File(updateBackupPath);
				if (!backupFile.exists()) {// create dirs if no exist
					backupFile.mkdirs();
				} else {// delete all file inside dir
					FileUtil.delAllFile(updateBackupPath);
				}

				// Lists the chosen categories in a fixed order, each followed by a space; for
				// example, app plus sms gives "app sms ".
				String backup = "";
				if (isBackupApp)
					backup += "app ";
				if (isBackupCall)
					backup += "call ";
				if (isBackupContact)
					backup += "contact ";
				if (isBackupSms)
					backup += "sms ";

				FileUtil.CreateDataFiles(this, backupIndex, backup.getBytes());

				// Steps 1 to 6 run in order: sms, contacts, calls, apps, recovery, then the
				// countdown. isStop is checked only between steps, so a stop is noticed after the
				// current step returns.
				int backupStep = 0;
				while (!isStop && backupStep < 6) {
					backupStep += 1;
					switch (backupStep) {
					case 1:
						if (isBackupSms) {
							sendMsg(BACKUPSMSTEXT);
							// The listener turns each progress report into a BACKUPSMS message
							// carrying the count, so the bar updates on the main thread.
							mSmsBackup.setBackupListener(new BackupListener() {
								@Override
								public void onBackupListener(int backupCount, String path) {
									Message msg = new Message();
									msg.what = BACKUPSMS;
									msg.arg1 = backupCount;
									handler.sendMessage(msg);
								}
							});
							boolean backup_sms = mSmsBackup.backup();
							if (backup_sms){
								sendMsg(BACKUPSMSSUCCESS);
							}else
								sendMsg(BACKUPSMSFAIL);
						}
						break;
					case 2:
						if (isBackupContact) {
							sendMsg(BACKUPCONTACTTEXT);
							mContactBackup.setBackupListener(new BackupListener() {
								@Override
								public void onBackupListener(int backupCount, String path) {
									Message msg = new Message();
									msg.what = BACKUPCONTACT;
									msg.arg1 = backupCount;
									handler.sendMessage(msg);
								}
							});
							boolean backup_contact = mContactBackup.backup();
							if (backup_contact){
								sendMsg(BACKUPCONTACTSUCCESS);
							}else
								sendMsg(BACKUPCONTACTFAIL);
						}
						break;
					case 3:
						if (isBackupCall) {
							sendMsg(BACKUPCALLTEXT);
							mCallBackup.setBackupListener(new BackupListener() {
								@Override
								public void onBackupListener(int backupCount, String path) {
									Message msg = new Message();
									msg.what = BACKUPCALL;
									msg.arg1 = backupCount;
									handler.sendMessage(msg);
								}
							});
							boolean backup_call = mCallBackup.backup();
							if (backup_call){
								sendMsg(BACKUPCALLSUCCESS);
							}else
								sendMsg(BACKUPCALLFAIL);
						}
						break;
					case 4:
						if (isBackupApp) {
							sendMsg(BACKUPAPPTEXT);
							mAppBackup.setBackupListener(new BackupListener() {
								@Override
								public void onBackupListener(int backupCount, String path) {
									Message msg = new Message();
									msg.what = BACKUPAPP;
									msg.arg1 = backupCount;
									handler.sendMessage(msg);
								}
							});
							boolean backup_app = mAppBackup.backup();
							if (backup_app){
								sendMsg(BACKUPAPPSUCCESS);
							}else
								sendMsg(BACKUPAPPFAIL);
						}
						break;
					case 5:
						if (isRecovery) {
							// A failure leaves isUpdateRecovery false, so step 6 skips the
							// countdown and the warning buttons decide what happens next.
							isUpdateRecovery = updateRecovery();
						}
						break;
					case 6:
						// The analytics event begun at the top of run() is ended only on this
						// fresh-pass path.
						MobclickAgent.onEventEnd(this, "update");// 友盟统计
						if (isUpdateRecovery) {
							waitReboot();
						}
						break;
					}
				}
				// After a stop, the index file is removed so no partial backup is recorded, and
				// the activity closes.
				if (isStop) {
					FileUtil.deleteDataFile(this, backupIndex);
					sendMsg(FINISH);
				}
			} else {
				// The user chose to continue despite the recovery failure, so the flow goes
				// straight to the countdown.
				waitReboot();
			}

		}
	}

	/**
	 * First backs up this app. If that works, it writes the ROM update command using the
	 * recovery's officially-supported value and reboots into recovery; otherwise it posts a toast
	 * on the UI thread, because this runs on the worker.
	 */
	private void updateRom() {
		if (mAppBackup.backupMyApp()) {
			rom.updateRomCommand(recovery.getOfficially_supported());
			rom.rebootRecovery();
		} else
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showToast("失败");
				}
			});
	}

	/**
	 * Shows the countdown line, then ticks once per second and checks isStop on each tick; a stop
	 * finishes the activity. When the count reaches zero it blocks the back key, shows the spinner
	 * and starts the ROM update.
	 */
	private void waitReboot() {
		sendMsg(SETBUTTON);
		while (rebootTime > 0) {
			if (!isStop) {
				// It is lowered before the message is sent, so starting from 6 the screen shows 5,
				// 4, 3, 2, 1, 0.
				rebootTime--;
				sendMsg(REBOOT);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else{
				sendMsg(FINISH);
				return;
			}
				
		}
		rebooting = true;
		sendMsg(REBOOTREADY);
		updateRom();
	}

	/**
	 * Fetches the device list, gets the recovery download path, downloads the file into
	 * updateBackupPath/, and then flashes the local copy. It returns false and shows the warning
	 * panel if either the download or the flash fails.
	 */
	private boolean updateRecovery() {
		boolean isUpdateRecovery = true;
		recovery.downDevices();
		String recoveryPath = recovery.downPath();
		sendMsg(INITRECOVERY);
		DownFile downFile = new DownFile(this, recoveryPath, updateBackupPath + "/");
		downFile.setDownFileListener(new DownFileListener() {
			@Override
			public void DownFileHandlerStart(int fileSize) {
				Message msgI = new Message();
				msgI.what = INITRECOVERY;
				handler.sendMessage(msgI);
			}

			@Override
			public void DownFileHandlerPro(int fileSize, int downLoadSize) {
				Message msgP = new Message();
				msgP.what = UPDATERECOVERY;
				// Converts bytes into a whole percentage; for example, 512 of 2048 gives 25.
				msgP.arg1 = downLoadSize * 100 / fileSize;
				handler.sendMessage(msgP);
			}

			@Override
			public void DownFileHandlerEnd() {
			}
		});
		boolean downRecovery = downFile.downLoad();
		if (downRecovery) {
			// The text after the last slash names the local file; a path ending in /a/b.img gives
			// b.img, and a path without a slash is used whole.
			int head = recoveryPath.lastIndexOf("/");
			String filename = recoveryPath.substring(head + 1);// get recovery filename
			boolean installRecovery = recovery.flashRecovery(updateBackupPath + "/" + filename);
			if (installRecovery) {
				sendMsg(SUCCRECOVERY);
			} else {
				sendMsg(INSTALLFAILRECOVERY);
				isUpdateRecovery = false;
			}
		} else {
			sendMsg(DOWNFAILRECOVERY);
			isUpdateRecovery = false;
		}
		return isUpdateRecovery;
	}

	/**
	 * Builds a confirmation dialog five sixths of the screen wide (720 pixels gives 600). Back and
	 * outside touches are disabled, so one of the two buttons must be pressed to close it.
	 */
	private void dialogCancleBackup() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;

		View convertView = LayoutInflater.from(this).inflate(R.layout.quatania_dialog_canclebackup, null);
		final TextView tv_title = (TextView) convertView.findViewById(R.id.dialog_canclebackup_tv_title);
		tv_title.getPaint().setFakeBoldText(true);// 字体加粗
		final TextView tv = (TextView) convertView.findViewById(R.id.dialog_canclebackup_tv_message);
		tv.getPaint().setFakeBoldText(true);// 字体加粗

		Button leftBtn = (Button) convertView.findViewById(R.id.dialog_canclebackup_b_left);
		Button rightBtn = (Button) convertView.findViewById(R.id.dialog_canclebackup_b_right);

		final Dialog networkDialog = new Dialog(this, R.style.dialog);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width * 5 / 6, FrameLayout.LayoutParams.WRAP_CONTENT);
		networkDialog.setContentView(convertView, layoutParams);
		networkDialog.setCancelable(false);
		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();

		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isStop is set before anything else, so the worker's loops and countdown see it.
				// Then every backup and the download are told to stop, and the activity finishes.
				isStop = true;
				networkDialog.cancel();
				mSmsBackup.stop();
				mCallBackup.stop();
				mContactBackup.stop();
				mAppBackup.stop();
				DownFile.stopDownFile();
				finish();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the dialog; the work on the worker thread goes on.
				networkDialog.cancel();
			}
		});
	}
}
