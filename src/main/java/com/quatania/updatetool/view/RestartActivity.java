/*
 * Restores backed-up SMS, contacts, call log and apps after an update, showing per-kind progress
 * in a bottom dialog. onCreate reads the backupIndex file to choose which rows to show, then
 * starts this object as a worker thread. The worker's run waits for external storage, reads
 * updateinfo to decide success, restores each listed kind and posts codes to the main-thread
 * handler, which alone updates views after the dialog is shown. Counts and flags are written by
 * the worker and read by the handler, with the posted messages as the only hand-off. While work is
 * ongoing, leaving the screen posts an ongoing notification that reopens it.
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
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.backuprecovery.RecoveryListener;
import com.quatania.updatetool.common.backuprecovery.app.AppRecovery;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallRecovery;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactRecovery;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsRecovery;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Implements Runnable so that run, started from onCreate, does the restore off the main thread.
 */
public class RestartActivity extends BaseActivity implements Runnable {
	File backup, backupIndexFile;
	View convertView;
	private ImageView iv_backupSms, iv_backupApp, iv_backupCall, iv_backupContact;
	private ProgressBar pb_backupSms, pb_backupApp, pb_backupCall, pb_backupContact;
	private TextView tv_backupSms, tv_backupApp, tv_backupCall, tv_backupContact, tv_title, tv_prompt;
	private RelativeLayout rl_backupSms, rl_backupApp, rl_backupCall, rl_backupContact, rl_prompt, rl_noBackup;
	Button btn;
	private String dataPath;
	private AppRecovery mAppRecovery;
	private CallRecovery mCallRecovery;
	private ContactRecovery mContactRecovery;
	private SmsRecovery mSmsRecovery;

	/**
	 * Names of files kept under getFilesDir(), and the text prefix in updateinfo that marks a
	 * successful update.
	 */
	private final String updateinfo = "updateinfo";
	private final String success = "success";
	private final String backupIndex = "backupIndex";
	/**
	 * Message codes handled by the handler switch, so each value must stay distinct; the NULL
	 * codes (14 to 17) mark a kind whose backup holds no records.
	 */
	private final int INIT = 0;
	private final int UPDATESMS  = 1;
	private final int UPDATESMSSUCC = 2;
	private final int UPDATESMSNULL = 14;
	private final int UPDATECONTACT = 3;
	private final int UPDATECONTACTSUCC = 4;
	private final int UPDATECONTACTNULL = 15;
	private final int UPDATECALL  = 5;
	private final int UPDATECALLSUCC  = 6;
	private final int UPDATECALLNULL  = 16;
	private final int UPDATEAPP = 7;
	private final int UPDATEAPPSUCC = 8;
	private final int UPDATEAPPNULL = 17;
	private final int SUCCESSFINISH = 9;
	private final int FAILFINISH = 10;
	private final int FAIL = 11;
	private final int FAILNOWIPEDATA = 12;
	private final int NOTIFICATION = 13;
	PowerManager.WakeLock mWakeLock;
	private NotificationManager manager;
	private Notification notification;
	PendingIntent pendingIntent;
	
	/**
	 * Record counts per kind, set by backupInit on the worker thread; the handler uses them as
	 * progress maxima and as percent divisors.
	 */
	private int callCount = 0;
	private int smsCount = 0;
	private int contactCount = 0;
	private int appCount = 0;
	
	/**
	 * Set from the kinds named in backupIndex; Init clears all four when the data was not wiped,
	 * so recovery and the final FAILFINISH are skipped.
	 */
	private boolean backupCall = false;
	private boolean backupSms = false;
	private boolean backupContact = false;
	private boolean backupApp = false;
	/**
	 * True when updateinfo starts with the success prefix, or when the index names no kind; it
	 * also picks what the dialog button does.
	 */
	private boolean isSuccess = false;
	
	private boolean isCallNull = false;
	private boolean isSmsNull = false;
	private boolean isContactNull = false;
	private boolean isAppNull = false;
	
	/**
	 * destroy is set when the button is tapped after success, so onStop posts no notification;
	 * finish is set at the end of run, so the next onStop closes the activity.
	 */
	private boolean destroy = false;
	private boolean finish = false;

	protected void findView() {

	}

	protected void initUi() {

	}

	protected void setListener() {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Inflated with no parent because alert places this view into a Dialog, not the activity
		// window.
		convertView = LayoutInflater.from(this).inflate(R.layout.quatania_restart, null);
		rl_backupCall = (RelativeLayout) convertView.findViewById(R.id.restart_rl_backupCall);
		rl_backupSms = (RelativeLayout) convertView.findViewById(R.id.restart_rl_backupSms);
		rl_backupContact = (RelativeLayout) convertView.findViewById(R.id.restart_rl_backupContact);
		rl_backupApp = (RelativeLayout) convertView.findViewById(R.id.restart_rl_backupApp);
		rl_prompt = (RelativeLayout) convertView.findViewById(R.id.restart_rl_prompt);
		rl_noBackup = (RelativeLayout) convertView.findViewById(R.id.restart_rl_noBackup);
		pb_backupCall = (ProgressBar) convertView.findViewById(R.id.restart_pb_backupCall);
		pb_backupSms = (ProgressBar) convertView.findViewById(R.id.restart_pb_backupSms);
		pb_backupContact = (ProgressBar) convertView.findViewById(R.id.restart_pb_backupContact);
		pb_backupApp = (ProgressBar) convertView.findViewById(R.id.restart_pb_backupApp);
		tv_backupCall = (TextView) convertView.findViewById(R.id.restart_tv_backupCall);
		tv_backupSms = (TextView) convertView.findViewById(R.id.restart_tv_backupSms);
		tv_backupContact = (TextView) convertView.findViewById(R.id.restart_tv_backupContact);
		tv_backupApp = (TextView) convertView.findViewById(R.id.restart_tv_backupApp);
		tv_title = (TextView) convertView.findViewById(R.id.restart_tv_title);
		tv_prompt = (TextView) convertView.findViewById(R.id.restart_tv_prompt);
		iv_backupCall = (ImageView) convertView.findViewById(R.id.restart_iv_imageCall);
		iv_backupSms = (ImageView) convertView.findViewById(R.id.restart_iv_imageSms);
		iv_backupContact = (ImageView) convertView.findViewById(R.id.restart_iv_imageContact);
		iv_backupApp = (ImageView) convertView.findViewById(R.id.restart_iv_imageApp);
		btn = (Button) convertView.findViewById(R.id.restart_b_yes);
		// Enabled only when the work ends (SUCCESSFINISH, FAILFINISH, FAILNOWIPEDATA) or when no
		// kind is listed, since the dialog cannot be cancelled any other way.
		btn.setEnabled(false);
		TextPaint tp = tv_prompt.getPaint();
		tp.setFakeBoldText(true);
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Keeps the screen dim but awake during the restore. It is released in onDestroy. run()
		// acquires it again, so it is not reference-counted: the one release frees it.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
		
		// Tapping the notification reopens this activity, and onResume then cancels notification
		// id 0.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, RestartActivity.class), 0);
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.logo_notify, getResources().getString(R.string.StartUpdateActivity_notify_text), System.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.StartUpdateActivity_notify_contenttitle),
				getResources().getString(R.string.StartUpdateActivity_notify_contentext), pendingIntent);
		// Ongoing flag keeps the notification from being swiped away; it is posted only through
		// the NOTIFICATION message sent from onStop.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		try {
			backupIndexFile = new File(getFilesDir(), backupIndex);
			if (backupIndexFile.exists()) {
				MobclickAgent.onEventEnd(this, "restart");
				InputStream isIndex = new FileInputStream(backupIndexFile);
				// The buffer is sized by available() and filled with one read; the text is then
				// only searched for kind keywords.
				byte[] bufferisIndex = new byte[isIndex.available()];
				isIndex.read(bufferisIndex, 0, bufferisIndex.length);
				isIndex.close();
				String strIndex = new String(bufferisIndex);
				// Plain substring match: for index text "sms call", backupSms and backupCall
				// become true and the contact and app rows are hidden.
				if (strIndex.indexOf("call") != -1) {
					backupCall = true;
				} else {
					rl_backupCall.setVisibility(View.GONE);
				}
				if (strIndex.indexOf("contact") != -1) {
					backupContact = true;
				} else {
					rl_backupContact.setVisibility(View.GONE);
				}
				if (strIndex.indexOf("sms") != -1) {
					backupSms = true;
				} else {
					rl_backupSms.setVisibility(View.GONE);
				}
				if (strIndex.indexOf("app") != -1) {
					backupApp = true;
				} else {
					rl_backupApp.setVisibility(View.GONE);
				}
				// The dialog is shown before the worker starts, so hidden rows already apply and
				// the progress messages have visible views.
				alert();
				// With no kind listed nothing is restored: the button is enabled at once, the
				// index is deleted, and isSuccess makes the button just close.
				if (!backupCall && !backupSms && !backupContact && !backupApp) {
					rl_noBackup.setVisibility(View.VISIBLE);
					btn.setEnabled(true);
					backupIndexFile.delete();
					isSuccess = true;
				} else {
					// Counts are still 0 here, so INIT sets zero maxima; backupInit sends INIT
					// again once real counts are read.
					sendMsg(INIT);
					new Thread(this).start();
				}
			} else {
				// No index means no pending restore, so the activity closes immediately.
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Once run has ended, leaving the screen closes it; while work is ongoing and the button
		// was not used, an ongoing notification is posted instead.
		if (finish) {
			finish();
		} else {
			//为通知栏发通知
			if (!destroy) {
				sendMsg(NOTIFICATION);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen is visible again, so the notification id 0 posted from onStop is removed.
		manager.cancel(0);
	}

	@Override
	protected void onDestroy() {
		try {
			mWakeLock.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	
	//此函数在还原前调用，用于初始化数据
	private void backupInit(){
		try {
			// Counts come from the recovery objects that Init builds over dataPath; a zero count
			// marks that kind empty, so recovery sends its NULL code and the handler never divides
			// by that zero.
			callCount = mCallRecovery.getCount();
			smsCount = mSmsRecovery.getCount();
			appCount = mAppRecovery.getCount();
			contactCount = mContactRecovery.getCount();
			if (callCount == 0) {
				isCallNull = true;
			}
			if (smsCount == 0) {
				isSmsNull = true;
			}
			if (contactCount == 0) {
				isContactNull = true;
			}
			if (appCount == 0) {
				isAppNull = true;
			}
			// Sent again so the progress bars take the real counts as their maxima.
			sendMsg(INIT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Created with no looper argument during activity construction on the main thread, so messages
     * posted by the worker are handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case INIT:
            	pb_backupSms.setMax(smsCount);
            	pb_backupCall.setMax(callCount);
            	pb_backupContact.setMax(contactCount);
            	pb_backupApp.setMax(appCount);
            	break;
            case UPDATESMS:
            	pb_backupSms.setProgress(msg.arg1);
                // Percent uses integer division: progress 30 of smsCount 120 gives 30*100/120 =
                // 25%.
                tv_backupSms.setText(msg.arg1 * 100 / smsCount + "%");
                break;
            case UPDATESMSSUCC:
            	iv_backupSms.setVisibility(View.VISIBLE);
            	break;
            case UPDATECONTACT:
            	pb_backupContact.setProgress(msg.arg1);
                tv_backupContact.setText(msg.arg1 * 100 / contactCount + "%");
                break;
            case UPDATECONTACTSUCC:
            	iv_backupContact.setVisibility(View.VISIBLE);
            	break;
            case UPDATECALL:
            	pb_backupCall.setProgress(msg.arg1);
                tv_backupCall.setText(msg.arg1 * 100 / callCount + "%");
                break;
            case UPDATECALLSUCC:
            	iv_backupCall.setVisibility(View.VISIBLE);
            	break;
            case UPDATEAPP:
            	pb_backupApp.setProgress(msg.arg1);
                // Guards the division: a zero appCount shows 100% instead.
                if (appCount != 0) {
					tv_backupApp.setText(msg.arg1 * 100 / appCount + "%");
				} else {
					tv_backupApp.setText("100%");
				}
                break;
            case UPDATEAPPSUCC:
            	iv_backupApp.setVisibility(View.VISIBLE);
            	break;
            case SUCCESSFINISH:
            	tv_title.setText(R.string.restart_tv_success);
            	btn.setEnabled(true);
            	break;
            case FAILFINISH:
            	tv_title.setText(R.string.restart_tv_fail);
            	btn.setEnabled(true);
            	break;
            // Sent when the update failed but the device data was wiped, so the restore still goes
            // on; the second setText replaces the first, and the button is enabled later by
            // FAILFINISH.
            case FAIL:
            	tv_title.setText(R.string.restart_tv_titleFail);
            	btn.setText(R.string.restart_b_fail);
            	rl_prompt.setVisibility(View.VISIBLE);
            	tv_title.setText(R.string.restart_tv_backuping);
            	break;
            // The data was not wiped, so nothing is restored: every row is hidden and the button
            // is enabled at once, because run sends no later code.
            case FAILNOWIPEDATA:
            	tv_title.setText(R.string.restart_tv_titleFail);
            	btn.setText(R.string.restart_b_fail);
            	rl_prompt.setVisibility(View.VISIBLE);
            	rl_backupContact.setVisibility(View.GONE);
            	rl_backupApp.setVisibility(View.GONE);
            	rl_backupSms.setVisibility(View.GONE);
            	rl_backupCall.setVisibility(View.GONE);
            	tv_title.setText(R.string.restart_tv_noClean);
            	btn.setEnabled(true);
            	break;
			case NOTIFICATION:
				// Id 0 matches the cancel in onResume.
				manager.notify(0, notification);
				break;
			// An empty kind gets max 1 and progress 1, drawing a full bar with no count to divide
			// by.
			case UPDATESMSNULL:
				pb_backupSms.setMax(1);
            	pb_backupSms.setProgress(1);
            	tv_backupSms.setText("100%");
            	iv_backupSms.setVisibility(View.VISIBLE);
            	break;
			case UPDATECONTACTNULL:
				pb_backupContact.setMax(1);
            	pb_backupContact.setProgress(1);
            	tv_backupContact.setText("100%");
            	iv_backupContact.setVisibility(View.VISIBLE);
            	break;
			case UPDATECALLNULL:
				pb_backupCall.setMax(1);
            	pb_backupCall.setProgress(1);
            	tv_backupCall.setText("100%");
            	iv_backupCall.setVisibility(View.VISIBLE);
            	break;
			case UPDATEAPPNULL:
				pb_backupApp.setMax(1);
            	pb_backupApp.setProgress(1);
            	tv_backupApp.setText("100%");
            	iv_backupApp.setVisibility(View.VISIBLE);
            	break;
            default:
                break;
            }
        }
    };
    
	/**
	 * Shows convertView in a non-cancellable dialog at the bottom-left, as wide as the screen, so
	 * the button is the only way out.
	 */
	private void alert() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		final int width = dm.widthPixels;
		final Dialog networkDialog = new Dialog(this, R.style.dialog);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		networkDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.LEFT);
		networkDialog.setContentView(convertView, layoutParams);
		networkDialog.setCancelable(false);
		networkDialog.show();
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After success the tap only marks destroy; after a failure it first opens the
				// feedback screen, and both cases then close the dialog and the activity.
				if(isSuccess){
					destroy = true;
				} else {
					UMFeedbackService.openUmengFeedbackSDK(RestartActivity.this);
				}
				networkDialog.dismiss();
				finish();
			}
		});
	}
    
    /**
     * Runs on the worker thread and restores the kinds in a fixed order: SMS, contacts, calls,
     * apps; each SUCC code is posted as soon as its recovery call returns.
     */
    private void recovery() {
    	if (backupSms) {//有备份短信
    		//判断是否为空
			if (isSmsNull || smsCount == 0) {
				sendMsg(UPDATESMSNULL);
			} else {
				//短信还原
				mSmsRecovery.setRecoveryListener(new RecoveryListener() {
					@Override
					public void onRecoveryListener(int size, String name) {
						Message msg = new Message();
						msg.what = UPDATESMS;
						msg.arg1 = size;
						handler.sendMessage(msg);
					}
				});
				mSmsRecovery.recovery();
				sendMsg(UPDATESMSSUCC);
			}
		}
    	
		if (backupContact) {
			//判断是否为空
			if (isContactNull) {
				sendMsg(UPDATECONTACTNULL);
			} else {
				//联系人还原
				mContactRecovery.setRecoveryListener(new RecoveryListener() {
					@Override
					public void onRecoveryListener(int size, String name) {
						Message msg = new Message();
						msg.what = UPDATECONTACT;
						msg.arg1 = size;
						handler.sendMessage(msg);
					}
				});
				mContactRecovery.recovery(this);
				sendMsg(UPDATECONTACTSUCC);
			}
		}
		
		if (backupCall) {
			//判断是否为空
			if (isCallNull || callCount == 0) {
				sendMsg(UPDATECALLNULL);
			} else {
				//通话记录还原
				mCallRecovery.setRecoveryListener(new RecoveryListener() {
					@Override
					public void onRecoveryListener(int size, String name) {
						Message msg = new Message();
						msg.what = UPDATECALL;
						msg.arg1 = size;
						handler.sendMessage(msg);
					}
				});
				mCallRecovery.recovery();
				sendMsg(UPDATECALLSUCC);
			}
		}
		
		if (backupApp) {
			//判断是否为空
			if (isAppNull) {
				sendMsg(UPDATEAPPNULL);
			} else {
				//应用安装
				mAppRecovery.setRecoveryListener(new RecoveryListener() {
					@Override
					public void onRecoveryListener(int size, String name) {
						Message msg = new Message();
						msg.what = UPDATEAPP;
						msg.arg1 = size;
						handler.sendMessage(msg);
					}
				});
				mAppRecovery.recovery();
			}
			// Unlike the other kinds, the app SUCC code is sent in both branches, right after
			// UPDATEAPPNULL when the app backup is empty.
			sendMsg(UPDATEAPPSUCC);
		}
		
	}
    
    private void Init() {
    	try {
			//没有SD卡时等待SD卡挂载
			// RestartReceiver calls notify on this same object when media is mounted. The check is
			// made under the lock, so a mount between the check and the wait is not missed.
			synchronized(RestartReceiver.lock) {
				if(!FileUtil.haveSDcard()) {
					RestartReceiver.lock.wait();
				}
			}
			// Read after the wait: with no card at onCreate, BaseActivity left updateBackupPath null.
			dataPath = sdcardPath() + "/quatania/backup/update";
			backup = new File(dataPath);
			// updateinfo is read once and deleted below, so a later run finds it missing and
			// closes the activity.
			File file = new File(getFilesDir(), updateinfo);
			if (file.exists()) {
				//赋初值
				mSmsRecovery = new SmsRecovery(this, dataPath);
				mCallRecovery = new CallRecovery(this, dataPath);
				mContactRecovery = new ContactRecovery(this, dataPath);
				mAppRecovery = new AppRecovery(this, dataPath);
				//判断更新是否成功
				InputStream is = new FileInputStream(file);
				byte[] buffer = new byte[is.available()];
				is.read(buffer, 0, buffer.length);
				// Success only when the file text begins with "success".
				isSuccess = new String(buffer).startsWith(success);
				if (isSuccess) {
					backupInit();
				} else {
					//联系人、短信、通话记录是否都已清空
					if (new ContactBackup(this).getCount() == 0 && new SmsBackup(this).getCount() == 0
							&& new CallBackup(this).getCount() == 0) {
						backupInit();
						sendMsg(FAIL);
					} else {
						// Data not wiped: nothing is restored, and run() sends no FAILFINISH after it.
						backupSms = backupContact = backupCall = backupApp = false;
						sendMsg(FAILNOWIPEDATA);
					}
				}
				is.close();
				file.delete();
			} else {
				finish();
			}
			// Deleting the index makes the next onCreate finish at once instead of restoring
			// again. An exception from this method closes the activity, as a missing updateinfo does.
			backupIndexFile.delete();
		} catch (Exception e) {
			finish();
		}
    }
    
	@Override
	public void run() {
		mWakeLock.acquire();
		// Starts the "recovery" timed analytics event that the last line of run ends; onCreate
		// already ended the "restart" event.
		MobclickAgent.onEventBegin(this, "recovery");
		Init();
		// Init closes the activity when updateinfo is missing or cannot be read: nothing is restored.
		if (!isFinishing()) {
			recovery();
		}
		// Success shows the success title; otherwise FAILFINISH is sent only if some kind is still
		// flagged, which rules out the not-wiped case that cleared the flags.
		if (isSuccess) {
			sendMsg(SUCCESSFINISH);
		} else if (backupSms || backupContact || backupCall || backupApp) {
			sendMsg(FAILFINISH);
		}
		// Set last so that an onStop after the work closes the activity instead of posting the
		// notification.
		finish = true;
		MobclickAgent.onEventEnd(this, "recovery");
	}
	
	/**
	 * Posts a bare code to the main-thread handler; it is called from both the main and worker
	 * threads.
	 */
	private void sendMsg(int flag){
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }
}
