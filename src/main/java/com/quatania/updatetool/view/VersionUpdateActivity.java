/*
 * Shows an available update's details and, when the user confirms, downloads the new apk on a
 * background thread while a status-bar notification reports progress. init reads the update bean
 * from the launching intent. onResume turns the update button on or off from a status kept in
 * shared preferences: 0 means idle, 1 means a download is running and 2 means the file is
 * downloaded. onClick calls update and then closes the screen. update checks connectivity, posts
 * the notification and starts the thread. downLoad writes the file, refreshes the notification and
 * finally points it at the saved apk.
 */
package com.quatania.updatetool.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.quatania.updatetool.R;
import com.quatania.updatetool.beans.BeanVersionUpdate;
import com.quatania.updatetool.util.QuataNiaUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VersionUpdateActivity extends Activity implements OnClickListener{
	private final int STATUS_BAR_NOTIFICATION = 1;
	private NotificationManager nm;
	private Notification noti;
	NetworkInfo info;
	
	SharedPreferences preferences;
	Editor editor;
	
	/**
	 * Converts byte counts to mebibytes for display, so 5,242,880 bytes divided by 1,048,576 gives
	 * 5.0.
	 */
	private final float DIVISOR = 1024f*1024f;
	
	BeanVersionUpdate beanUpdate;
	Button btnUpdate , btnCancel;
	TextView detail;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_activity_version_update);
		init();
	}
	
	private void init(){
		preferences = this.getSharedPreferences("quatania", Context.MODE_PRIVATE);
		editor = preferences.edit();
		// The launching intent must carry extras holding this key, because getExtras() returns
		// null when there are none and init would then throw.
		beanUpdate = (BeanVersionUpdate)this.getIntent().getExtras().get("key_version_update_parcelable");
		detail = (TextView)findViewById(R.id.detail);
		
		btnUpdate = (Button)findViewById(R.id.btn_update);
		btnCancel = (Button)findViewById(R.id.btn_cancel);
		btnUpdate.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onResume() {
		super.onResume();
		detail.setText(beanUpdate.getDetail());
		// status 1: a download is in progress
		if (preferences.getInt("version_update_status", 0) == 1){
			btnUpdate.setEnabled(false);
			btnUpdate.setTextColor(this.getResources().getColor(R.color.gray));
		}else{
			btnUpdate.setEnabled(true);
			btnUpdate.setTextColor(this.getResources().getColor(R.color.white));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			update();
			// The screen closes as soon as update returns, while the download thread started there
			// keeps running and keeps using this activity's notification, manager and editor.
			this.finish();
			break;
		case R.id.btn_cancel:
			this.finish();
			break;
		default:
			break;
		}
		
	}
	
	private void update(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		info = cm.getActiveNetworkInfo();
		// With no active connection only a toast is shown, and no notification or thread is
		// started.
		if(!QuataNiaUtil.isNetConnected(info))
			Toast.makeText(this, R.string.toast_submit_check_no_network, Toast.LENGTH_SHORT).show();
		else {
			nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			long when = System.currentTimeMillis();
			noti = new Notification(R.drawable.logo,
					getString(R.string.noti_start_download_text), when);

			Intent notiIntent = new Intent(getApplicationContext(),
					MainActivity.class);
			// Tapping the notification while the download runs opens MainActivity.
			PendingIntent pi = PendingIntent.getActivity(
					getApplicationContext(), 0, notiIntent, 0);

			noti.flags |= Notification.FLAG_AUTO_CANCEL;

			// 配置自定义视图
			RemoteViews contentView = new RemoteViews(getPackageName(),
					R.layout.quatania_version_update_noti_layout);
			// The custom layout supplies the download_size text and the status_progress bar that
			// downLoad updates.
			noti.contentView = contentView;
			noti.contentIntent = pi;
			nm.notify(STATUS_BAR_NOTIFICATION, noti);
			new Thread(new Runnable() {

				public void run() {
					// downLoad clears mRun in its finally block, so this loop makes exactly one
					// download attempt.
					mRun = true;
					while (mRun)
						downLoad();
				}
			}).start();
		}
		
	}
	
	private boolean mRun;
	private void downLoad() {
		try {
			URL url = new URL(beanUpdate.getDownPath());
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.connect();

			// In the app's own files: the installer may read the apk, no other app may replace it.
			File file = getFileStreamPath("quatania.apk");
			FileOutputStream fos = openFileOutput("quatania.apk", Context.MODE_WORLD_READABLE);
			InputStream is = c.getInputStream();

			// This is -1 when the server sends no length, and the progress bar below is then shown
			// as indeterminate.
			int sum_size = c.getContentLength();
			float sum_size_M = sum_size / DIVISOR;

			int cur_size = 0;
			float cur_size_M;

			byte[] buffer = new byte[1024];
			int k = 0;
			int len = 0;
			// Status 1 is stored only after the connection and the output file are open, so from
			// this point onResume disables the update button.
			editor.putInt("version_update_status", 1);
			editor.commit();
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
				cur_size = cur_size + len;
				int SHOW_STEP = 111;
				// The notification is refreshed on the first read, on every 111th read and when
				// the byte count reaches the total. With full 1024-byte reads that is about every
				// 113,664 bytes.
				if (k % SHOW_STEP == 0 || cur_size == sum_size) {
					cur_size_M = cur_size / DIVISOR;
					CharSequence downdetail = getString(R.string.download_size,
							cur_size_M, sum_size_M);
					noti.contentView.setTextViewText(R.id.download_size,
							downdetail);
					// This is the percentage done, for example 2,621,440 of 5,242,880 bytes gives
					// 50.
					noti.contentView.setProgressBar(R.id.status_progress, 100,
							(int) (cur_size * 100f / sum_size), sum_size < 0);
					nm.notify(STATUS_BAR_NOTIFICATION, noti);
				}
				k++;
			}
			fos.close();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + file.toString()),
					"application/vnd.android.package-archive");
			PendingIntent pIntent = PendingIntent.getActivity(this, 0,
					intent, 0);
			// Replaces the notification's text and its tap action, so that tapping it now opens
			// the saved apk for installation.
			noti.setLatestEventInfo(this,
					getString(R.string.noti_finish_download_title),
					getString(R.string.noti_finish_download_status), pIntent);
			nm.notify(STATUS_BAR_NOTIFICATION, noti);
			// status 2: downloaded, waiting to be installed
			editor.putInt("version_update_status", 2);
			editor.commit();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Not downloading any more: the update button works again.
			editor.putInt("version_update_status", 0);
			editor.commit();
			nm.cancel(STATUS_BAR_NOTIFICATION);
		} finally {
			mRun = false;
			// The button is a view, so it is changed on the UI thread because this code runs on
			// the download thread.
			runOnUiThread(new Runnable() {
				public void run() {
					btnUpdate.setEnabled(true);
				}
			});
		}
	}
}
