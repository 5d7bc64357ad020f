/*
 * Splash screen that animates a loading label, records an SD card path, and then starts
 * DownService and MainActivity. onCreate starts the label animation through the handler and runs
 * this activity's run() on a new thread. run stores the path in the "sdcardPath" preferences if it
 * is missing and waits. It then starts the service and, unless onDestroy has set stop, opens the
 * main screen and finishes.
 */
package com.quatania.updatetool.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.shellcmd.ShellExecute;

import java.io.File;

public class WellcomeActivity extends Activity implements Runnable {
	private TextView tv_mount;
	private String text;
	private int textLength;

	private boolean stop = false;

	private Handler handler = new Handler() {
		int i = 0;

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			i++;
			// As i goes 1, 2, 3, 4 the shown length cycles through textLength-2, -1, full and -3,
			// so the label's last three characters appear one at a time. The string therefore
			// needs at least three characters.
			tv_mount.setText(text.substring(0, textLength - 3 + i % 4));
			if (!stop) {
				// Reschedules itself every 400 ms until onDestroy sets stop.
				handler.sendEmptyMessageDelayed(0, 400);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_wellcome);
		initUi();
		text = getResources().getString(R.string.WellcomeActivity_tv_mount);
		textLength = text.length();
		handler.sendEmptyMessage(0);
		new Thread(this).start();
	}

	protected void findView() {
		tv_mount = (TextView) findViewById(R.id.WellcomeActivity_tv_mount);

	}


	protected void initUi() {
		findView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Consumes every key, so Back cannot leave the splash screen.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.stop = true;
	}

	@Override
	public void run() {
		SharedPreferences sharedPreferences = getSharedPreferences("sdcardPath", MODE_WORLD_READABLE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		String path = sharedPreferences.getString("path", null);
		if(path == null){
			path = sdcardPath();
			// A null result is not stored, so the lookup runs again on the next launch.
			if(path != null){
				editor.putString("path", path);
				editor.commit();
			}
		}
		// 等待1.5秒
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		
		
		Intent mIntent = new Intent(this,DownService.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle mBundle  = new Bundle();
		mIntent.putExtras(mBundle);
		// The service is started even if the activity has already been destroyed. Only the move to
		// MainActivity checks stop.
		startService(mIntent);
		// 如果本界面尚未销毁，进入主界面并关闭本界面
		if (!stop) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}


	/**
	 * 该方法主要用来获取SDCard的路径
	 */
	public String sdcardPath() {
		// If external storage is mounted, its directory is returned. Otherwise the first /mnt
		// entry that ShellExecute.isSdcard accepts is used, or null if none does.
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File f = new File("/mnt");
			File[] files = f.listFiles();
			// null when /mnt cannot be listed: no card to find there
			if (files == null) {
				return null;
			}
			for (File file : files) {
				if (ShellExecute.isSdcard(file.getAbsolutePath())) {
					return file.getAbsolutePath();
				}
			}
		}else {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

}
