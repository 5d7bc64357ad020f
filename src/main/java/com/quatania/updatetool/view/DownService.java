/*
 * Downloads ROM files one at a time in a background service. It keeps each ROM's state in a DBFile
 * database under savePath and announces every change by broadcasting the RomInfo with the action
 * string. Commands arrive through onStart as a "rominfo" parcel plus a "state" code, and downStop
 * applies stop, delete and queue requests and decides whether a new download must begin. A single
 * DownThread holds the current RomInfo and DownLoader, and when a download ends its run method
 * takes the first waiting ROM from the database and starts again. Worker-thread code posts
 * notification changes through mHandler rather than calling NotificationManager itself.
 */
package com.quatania.updatetool.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.romdown.DownLoadListener;
import com.quatania.updatetool.common.romdown.DownLoader;
import com.quatania.updatetool.common.romdown.RomInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class DownService extends Service {
	public DownService() {

	}

	/**
	 * Intent action of every RomInfo broadcast sent by sendBroadcast(RomInfo); receivers read the
	 * "rominfo" parcel extra.
	 */
	public static final String action = "com.quatania.updatetool.view.service";
	private DownThread downThread;
	private Notification notification;
	private Notification notificationFinish;
	private NotificationManager manager;
	/**
	 * Message codes for mHandler; NOTIFY also serves as the id of the ongoing download
	 * notification.
	 */
	private final int NOTIFY = 0;
	private final int CANCLE = 1;
	private final int FINISH = 2;
	private String savePath;
	/**
	 * Id for the next completion notification; it is incremented before each use, so the first
	 * finish uses id 1, the second id 2, and none replaces the ongoing notification with id 0.
	 */
	private int addNotify = 0;
	DBFile dbFile;
	PendingIntent pendingIntent;

	@Override
	public void onCreate() {
		super.onCreate();
		// Downloads and their database live in this folder under the stored SD card path; the
		// trailing slash lets file names be appended directly, as deletFile does.
		savePath = sdcardPath() + "/quatania/romdown/";
		dbFile = new DBFile(DownService.this, savePath);
		pendingIntent = PendingIntent.getActivity(DownService.this, 0,
				new Intent(DownService.this, DownMessageActivity.class), 0);
		downThread = new DownThread();
		manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(
				android.R.drawable.stat_sys_download, getResources()
						.getString(R.string.notify_text), System
						.currentTimeMillis());
		notification.setLatestEventInfo(getApplicationContext(), getResources()
				.getString(R.string.notify_contenttitle), getResources()
				.getString(R.string.notify_contentext), pendingIntent);
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		// Clears any ongoing-download notification left from before the service was created.
		mHandler.sendEmptyMessage(CANCLE);

		// Resume a download saved in state 0, otherwise the first one queued in state 4
		List<RomInfo> romInfoWait = dbFile.getRomInfo(RomInfo.STATE_DOWNING);
		// Either branch starts the thread first, then saves and broadcasts the ROM as downloading.
		if (romInfoWait != null && romInfoWait.size() > 0) {
			RomInfo rom = romInfoWait.get(0);
			downThread.setRomInfo(rom);
			downThread.start();
			rom.setState(RomInfo.STATE_DOWNING);
			dbFile.saveRomInfo(rom);
			sendBroadcast(rom);
		} else {
			romInfoWait = dbFile.getRomInfo(RomInfo.STATE_WAIT);
			if (romInfoWait != null && romInfoWait.size() > 0) {
				RomInfo rom = romInfoWait.get(0);
				downThread.setRomInfo(rom);
				downThread.start();
				rom.setState(RomInfo.STATE_DOWNING);
				dbFile.saveRomInfo(rom);
				sendBroadcast(rom);
			}
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				RomInfo romInfo = (RomInfo) bundle.getParcelable("rominfo");
				if (romInfo != null) {
					int state = bundle.getInt("state");
					if (downStop(romInfo, state)) {
						return;
					}
					if (romInfo.getState() == RomInfo.STATE_DOWNING) {
						downThread.setRomInfo(romInfo);
						downThread.start();
					}
				}
			}
		}
	}

	/**
	 * Created with the service on the thread that runs onCreate, so the notify and cancel requests
	 * queued from DownThread run on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case NOTIFY:
				manager.notify(NOTIFY, notification);
				break;
			case CANCLE:
				manager.cancel(NOTIFY);
				break;
			case FINISH:
				// Each finished download gets its own id from addNotify, so earlier completion
				// notifications stay visible.
				manager.notify(addNotify, notificationFinish);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Returns true when onStart must not start a download. Code 0 queues the ROM as waiting if a
	 * different ROM is downloading, ignores it if the same ROM is, and otherwise marks it
	 * downloading and returns false. Code 1 stops it, code 2 does nothing, code 3 deletes its
	 * record and file, and any other code returns false.
	 */
	private boolean downStop(RomInfo romInfo, int state) {
		boolean isback = false;
		if (downThread == null) {
			downThread = new DownThread();
		} else {
			switch (state) {
			case 0:
				if (downThread.isDowning()) {
					// Another rom is downloading: queue this one
					if (downThread.romInfo.getRomid() != romInfo.getRomid()) {
						romInfo.setState(RomInfo.STATE_WAIT);
						dbFile.saveRomInfo(romInfo);
						sendBroadcast(romInfo);
					}
					isback = true;
				} else {
					romInfo.setState(RomInfo.STATE_DOWNING);
					dbFile.saveRomInfo(romInfo);
					sendBroadcast(romInfo);
				}
				break;
			case 1:
				romInfo.setState(RomInfo.STATE_STOP);
				// Only the state column is updated here, whereas code 0 saves the whole record.
				dbFile.updateState(romInfo.getRomid(), romInfo.getState());
				sendBroadcast(romInfo);
				// Stops the running downloader only if it belongs to this ROM; a ROM that is
				// merely queued just loses its waiting state in the database, so run will not pick
				// it next.
				if (downThread.isDowning() && downThread.romInfo.getRomid() == romInfo.getRomid()) {
					isback = true;
					downThread.stop();
				} else {
					isback = true;
				}
				break;
			case 2:
				isback = true;
				break;
			case 3:
				// The record and the file are removed first, so the ROM is gone even if it was
				// only queued or already finished; if it is the one downloading, its DownLoader is
				// also told to delete the download.
				dbFile.delete(romInfo.getRomid());
				deletFile(romInfo.getDownpath());
				romInfo.setDownSize(0);
				romInfo.setState(RomInfo.STATE_NODOWN);
				sendBroadcast(romInfo);
				if (downThread.isDowning() && downThread.romInfo.getRomid() == romInfo.getRomid()) {
					isback = true;
					downThread.downLoader.deleteDown();
				} else {
					isback = true;
				}
				break;
			default:
				break;
			}
		}
		return isback;

	}

	/**
	 * Called from both the main thread and the download worker, including every progress callback;
	 * synchronized so those calls do not interleave.
	 */
	private synchronized void sendBroadcast(RomInfo romInfo) {
		Intent intent = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putParcelable("rominfo", romInfo);
		intent.putExtras(mBundle);
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Runs each download on a new Thread per start(). downing stays true from the first start()
	 * until run finds no waiting ROM, so chained downloads never show the service as idle.
	 */
	class DownThread implements Runnable {
		private RomInfo romInfo;
		private boolean downing = false;
		private DownLoader downLoader;

		public DownThread() {
		}

		public void setRomInfo(RomInfo romInfo) {
			this.romInfo = romInfo;
		}

		public boolean isDowning() {
			return downing;
		}

		public void stop() {
			// Requires start() to have run, since downLoader is only created there.
			downLoader.stopDown();
		}

		public void start() {
			// Set before the thread exists, so isDowning() is already true when start() returns and
			// stop() finds this rom's downloader.
			downing = true;
			downLoader = new DownLoader(DownService.this, savePath, romInfo);
			new Thread(this).start();
		}

		@Override
		public void run() {
			downing = true;
			downLoader.setDownLoadListener(new DownLoadListener() {
				@Override
				public void onDownloadSize(long downSize, long allSize,
						int parcent) {
					// Progress arriving after a stop or delete request is dropped, so it cannot
					// overwrite the stopped or not-downloaded state already broadcast.
					if (downLoader.isDeleteDown() || downLoader.isStopDown()) {
						return;
					}
					romInfo.setDownSize(downSize);
					romInfo.setSize(allSize);
					sendBroadcast(romInfo);
				}
			});
			mHandler.sendEmptyMessage(NOTIFY);
			// Blocks this worker thread until the download ends and returns how it ended;
			// DOWN_FINISH, DOWN_STOP and DOWN_DELETE are handled below.
			int down_state = downLoader.download();
			mHandler.sendEmptyMessage(CANCLE);
			// The next queued rom is stored as downloading before the broadcast that ends this one,
			// so the count of downloading roms that this broadcast triggers already holds it.
			List<RomInfo> romInfoWait = dbFile.getRomInfo(RomInfo.STATE_WAIT);
			if (romInfoWait != null && romInfoWait.size() > 0) {
				dbFile.updateState(romInfoWait.get(0).getRomid(), RomInfo.STATE_DOWNING);
			}
			if (down_state == DownLoader.DOWN_FINISH) {
				// The partial file has the download name without its extension. For example,
				// downpath .../abc.zip gives savePath/abc, which is renamed to savePath/abc.zip
				// once complete.
				File file = new File(savePath, getFileName(romInfo.getDownpath()));
				File newFile = new File(savePath, getFileNameFinish(romInfo.getDownpath()));
				file.renameTo(newFile);
				dbFile.updateState(romInfo.getRomid(), RomInfo.STATE_FINISH);
				romInfo.setState(RomInfo.STATE_FINISH);
				sendBroadcast(romInfo);
				notificationFinish = new Notification(
						android.R.drawable.stat_sys_download_done, getResources()
								.getString(R.string.notify_text), System.currentTimeMillis());
				notificationFinish.setLatestEventInfo(
						getApplicationContext(),
						getResources().getString(R.string.notify_finishtitle),
						getResources().getString(R.string.notify_finishtext),
						pendingIntent);
				notificationFinish.flags |= Notification.FLAG_AUTO_CANCEL;
				notificationFinish.defaults |= Notification.DEFAULT_LIGHTS;
				addNotify++;
				mHandler.sendEmptyMessage(FINISH);
			} else {
				if (down_state == DownLoader.DOWN_STOP) {
					romInfo.setState(RomInfo.STATE_STOP);
				} else if (down_state == DownLoader.DOWN_DELETE) {
					romInfo.setState(RomInfo.STATE_NODOWN);
				}
				// For any other result the state is left as it was, but is still saved and
				// broadcast.
				dbFile.updateState(romInfo.getRomid(), romInfo.getState());
				sendBroadcast(romInfo);
			}
			// Continue with the next queued rom, if any
			if (romInfoWait != null && romInfoWait.size() > 0) {
				// rom is the waiting entry read before this download ended. start() runs it on a
				// fresh thread and this thread then finishes, leaving downing true.
				RomInfo rom = romInfoWait.get(0);
				rom.setState(RomInfo.STATE_DOWNING);
				setRomInfo(rom);
				sendBroadcast(romInfo);
				start();
			} else {
				downing = false;
			}
		}

	}

	/**
	 * Takes the name after the last '/' up to the last '.'. The path must contain a '.' after its
	 * last '/', or substring throws.
	 */
	private String getFileName(String fileName) {
		return fileName.substring(fileName.lastIndexOf('/') + 1,
				fileName.lastIndexOf("."));
	}

	private String getFileNameFinish(String fileName) {
		return fileName.substring(fileName.lastIndexOf('/') + 1);
	}

	/**
	 * Deletes the partial file if it exists, otherwise the finished file with its extension;
	 * either path must resolve inside savePath.
	 */
	private void deletFile(String url) {
		String filePath = savePath + getFileName(url);
		File file = new File(filePath);
		if (file.exists()) {
			if (isInSaveFolder(filePath)) {
				FileUtil.deletefile(filePath);
			}
		} else {
			String finishPath = savePath + getFileNameFinish(url);
			if (isInSaveFolder(finishPath)) {
				FileUtil.deletefile(finishPath);
			}
		}
	}

	private boolean isInSaveFolder(String filePath) {
		try {
			// The separator is appended so a sibling folder such as romdown2 does not pass the
			// prefix test, and canonical paths also resolve '..' segments. If either path cannot
			// be resolved the answer is false and nothing is deleted.
			String base = new File(savePath).getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public String sdcardPath() {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"sdcardPath", MODE_WORLD_READABLE);
		// Returns null when no path has been stored under "path".
		return sharedPreferences.getString("path", null);
	}
}
