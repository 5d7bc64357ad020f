/*
 * Base for the app's screens: onCreate resolves the mounted external storage root, derives the
 * download, icon and backup folders under "quatania", and turns on feedback reply notifications,
 * while pause and resume are reported to MobclickAgent. Subclasses must call super.onCreate before
 * using the path fields, which stay null when no storage is mounted. It also holds shared toast
 * and layout helpers.
 */
package com.quatania.updatetool.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

public abstract class BaseActivity extends Activity {
	static final String TAG = "backup";
	static final boolean ISDEBUG = true;
	/**
	 * Static, so a single toast is shared by every screen; a new message replaces the text of the
	 * one on show instead of stacking another.
	 */
	static Toast mToast = null;

	public static String romPath = null;
	public String savePath = null;
	public String saveIcon = null;
	public String backupPath = null;
	public String updateBackupPath = null;

	public String sdPath = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sdPath = sdcardPath();
		// Without mounted storage, the path fields keep their null values.
		if (sdPath != null) {
			savePath = sdPath + "/quatania/romdown/";
			saveIcon = sdPath + "/quatania/romdown/icon/";
			backupPath = sdPath+"/quatania/backup/";
			updateBackupPath = sdPath+"/quatania/backup/update";
		}

		UMFeedbackService.enableNewReplyNotification(this,
				NotificationType.AlertDialog);
	}

	protected void debug(String content) {
	}

	protected void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			mToast.setText(text);
			mToast.show();
		}
	}

	protected void showToast(int id) {
		if (mToast == null) {
			mToast = Toast.makeText(this, id, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			mToast.setText(id);
			mToast.show();
		}
	}

	protected void showImgToast(Bitmap bm) {
		// Replaces the shared toast with a new one centred on screen whose view is the given
		// image.
		mToast = Toast.makeText(this, "this is pic", Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		ImageView img = new ImageView(this);
		img.setImageBitmap(bm);
		mToast.setView(img);
		mToast.show();
	}

	protected View inflateView(int resource) {
		LayoutInflater vi = LayoutInflater.from(this);
		return vi.inflate(resource, null);
	}

	protected boolean hasSDcard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	/**
	 * Returns the storage root only when it is mounted read-write, otherwise null.
	 */
	public String sdcardPath() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
