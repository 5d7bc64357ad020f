/*
 * Lets the user browse storage and pick a ROM zip for the update flow. getFiles fills the one
 * currentFiles list that FileListAdapter also displays, so each navigation step (folder tap, back,
 * directory button) refills that list and then notifies the adapter. The selection is a position
 * index kept in the adapter. confirmRom reads that index, replaces spaces in the file name, and
 * checks size and ROM properties through FileUtil and ZipUtil. On success it stores the path in
 * romPath and sets MainActivity.curScreen before finishing.
 */
package com.quatania.updatetool.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.common.filemanager.FileEntity;
import com.quatania.updatetool.common.filemanager.FileType;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.filemanager.util.ZipUtil;
import com.quatania.updatetool.userweight.FileListAdapter;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

public class ChooseROMActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageButton ib_finish, b_back;
	private Button b_directory, b_yes, b_cancle;
	private Button b_closeYellow;
	private RelativeLayout rl_yellow;
	private TextView tv_noFile;
	private ListView fileListview;
	private FileListAdapter fileAdapter;
	/**
	 * The same instance is handed to the adapter in onCreate; getFiles clears and refills it
	 * instead of replacing it, so the adapter keeps showing the current folder.
	 */
	private ArrayList<FileEntity> currentFiles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_chooserom);

		ib_finish = (ImageButton) findViewById(R.id.chooserom_ib_finish);
		b_back = (ImageButton) findViewById(R.id.chooserom_ib_back);
		b_directory = (Button) findViewById(R.id.chooserom_b_directory);
		b_yes = (Button) findViewById(R.id.chooserom_b_yes);
		b_cancle = (Button) findViewById(R.id.chooserom_b_cancle);
		fileListview = (ListView) findViewById(R.id.choose_lv_filelist);
		tv_noFile = (TextView) findViewById(R.id.chooserom_tv_noFile);
		b_closeYellow = (Button) findViewById(R.id.chooserom_b_closeYellow);
		rl_yellow = (RelativeLayout) findViewById(R.id.chooserom_rl_yellow);

		currentFiles = new ArrayList<FileEntity>();
		// Listing happens before the adapter is built, so the first draw already shows the files
		// at savePath.
		getFiles(savePath);
		fileAdapter = new FileListAdapter(this, currentFiles, fileListview);
		fileListview.setAdapter(fileAdapter);

		b_closeYellow.setOnClickListener(this);
		rl_yellow.setOnClickListener(this);
		ib_finish.setOnClickListener(this);
		b_back.setOnClickListener(this);
		b_directory.setOnClickListener(this);
		b_yes.setOnClickListener(this);
		b_cancle.setOnClickListener(this);
		fileListview.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chooserom_ib_finish:
			finish();
			break;
		case R.id.chooserom_rl_yellow:
			MainActivity.curScreen = 1;
			finish();
			break;
		case R.id.chooserom_b_closeYellow:
			rl_yellow.setVisibility(View.GONE);
			break;
		case R.id.chooserom_b_directory:
			MobclickAgent.onEvent(this, "ChooseDirectory");
			tv_noFile.setVisibility(View.INVISIBLE);
			getFiles(sdPath);
			// -1 clears the selection, since positions from the previous folder no longer point to
			// the same files.
			fileAdapter.setSelectedBg(-1);
			fileAdapter.notifyDataSetChanged();
			break;
		case R.id.chooserom_ib_back:
			MobclickAgent.onEvent(this, "ChooseBack");
			tv_noFile.setVisibility(View.INVISIBLE);
			onBackPressed();
			fileAdapter.clearSelected();
			break;
		case R.id.chooserom_b_cancle:
			finish();
			break;
		case R.id.chooserom_b_yes:
			confirmRom();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Navigation stops at sdPath, which getFiles may have moved down one level, so going back
		// never climbs above the shown root.
		if (!TextUtils.equals(savePath, sdPath)) {
			String parentPath = FileUtil.getParentPath(savePath);
			getFiles(parentPath);
			fileAdapter.notifyDataSetChanged();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only rows that are currently laid out are children, so this unchecks the visible
		// checkboxes; the adapter's selection is set below.
		int length = parent.getChildCount();
		for (int i = 0; i < length; i++) {
			((CheckBox) parent.getChildAt(i).findViewById(R.id.file_select))
					.setChecked(false);
		}
		FileEntity fileEntity = currentFiles.get(position);
		if (fileEntity.isDirectory()) {
			getFiles(fileEntity.getPath());
			fileAdapter.setSelectedBg(-1);
			fileAdapter.notifyDataSetChanged();
		} else {
			// Tapping the selected file again deselects it; tapping another file moves the
			// selection there.
			if (fileAdapter.getSelected() != position) {
				fileAdapter.setSelectedBg(position);
			} else {
				fileAdapter.clearSelected();
			}
		}
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Makes path the current folder and rebuilds currentFiles from it. Plain files, and entries
	 * whose name starts with a dot, are kept only when their extension is .zip. Other directories
	 * are kept, except at sdPath, where empty ones and paths containing asec are dropped. The
	 * result is sorted by FileEntity's natural order.
	 */
	public void getFiles(String path) {
		savePath = path;
		currentFiles.clear();
		// With no card mounted the path is null: there are no files then, and the screen says so.
		File[] files = path == null ? null : new File(path).listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isDirectory() || f.getName().startsWith(".")) {
					if (FileUtil.getExtName(f.getName()).equals(".zip")) {
						FileEntity entity = new FileEntity(FileType.ZIP,
								f.getName(), FileUtil.FormetFileSize(f.length()),
								f.getPath(), FileUtil.getStandardData(f.lastModified()),
								FileUtil.getStandardTime(f.lastModified()), false, false,
								R.drawable.zip);
						currentFiles.add(entity);
					}

				} else {
					FileEntity entity = new FileEntity(FileType.DIRECTORY, f.getName(),
							FileUtil.FormetFileSize(f.length()), f.getPath(),
							FileUtil.getStandardData(f.lastModified()),
							FileUtil.getStandardTime(f.lastModified()), true, false,
							R.drawable.folder);
					if (!(path.equals(sdPath))
							|| (!(isEmptyFold(entity.getPath())) && (entity
									.getPath().indexOf("asec") == -1))) {
						currentFiles.add(entity);
					}
				}
			}
			Collections.sort(currentFiles);
		}
		// When the root holds exactly one entry, the root moves into it. For example, a single
		// folder at sdPath becomes the new sdPath and its contents are listed, so back navigation
		// later stops there.
		if (TextUtils.equals(path, sdPath) && currentFiles.size() == 1) {
			sdPath = currentFiles.get(0).getPath();
			getFiles(currentFiles.get(0).getPath());
		}
		if (currentFiles.size() == 0) {
			tv_noFile.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also returns true when listFiles returns null, as it does for a plain file or an unreadable
	 * folder.
	 */
	private boolean isEmptyFold(String file) {
		File f = new File(file);
		File[] files = f.listFiles();
		if (files == null || files.length == 0) {
			return true;
		}
		return false;
	}

	public void confirmRom() {
		int selected = fileAdapter.getSelected();
		if (selected == -1) {
			showToast(R.string.chooserom_toast_noselect);
		} else if (haveChinese(currentFiles.get(selected).getName())) {
			showToast(R.string.chooserom_toast_noChinese);
		} else {
			String path = currentFiles.get(selected).getPath();
			// Spaces are tolerated only in the file name, which is renamed on disk with
			// underscores, e.g. /sdcard/my rom.zip becomes /sdcard/my_rom.zip. A space in the
			// parent folder path is refused.
			if (haveSpace(path)) {
				String filename = path.substring(path.lastIndexOf('/') + 1);
				String parentname = path.substring(0, path.lastIndexOf('/'));
				if(haveSpace(parentname)){
					showToast(R.string.chooserom_toast_noSpace);
					return;
				}
				filename = filename.replaceAll(" ", "_");
				File file = new File(path);
				File newFile = new File(parentname, filename);
				if (!file.renameTo(newFile)) {
					showToast(R.string.chooserom_toast_noSpace);
					return;
				}
				path = newFile.getAbsolutePath();
			}

			// The size of the archive's system folder is compared with the total space of the
			// /system partition before the ROM properties are read.
			if (FileUtil.getZipFolderSize(path, "system") > FileUtil
					.getTotalStore("/system")) {
				showToast(R.string.chooserom_toast_tooBig);
			} else {
				int result;
				result = ZipUtil.checkRomProp(path);
				switch (result) {
				case -1:
					showToast(R.string.chooserom_toast_noROM);
					break;
				case 0:
					showToast(R.string.chooserom_toast_noSupport);
					break;
				case 1:
					// The path is handed to the main screen only when RomReboot returns false;
					// true shows the no-backup toast and the user stays here.
					if (!ZipUtil.RomReboot(path)) {
						romPath = path;
						MainActivity.curScreen = 0;
						finish();
					} else {
						showToast(R.string.chooserom_toast_noBackup);
					}
					break;
				}
			}
		}
	}

	/**
	 * Tests one character at a time and returns at the first match; an empty string gives false.
	 */
	private boolean haveChinese(String str) {
		boolean flag = false;
		int length = str.length();
		for (int i = 0; i < length; i++) {
			String subStr = str.substring(i, i + 1);
			flag = Pattern.matches("[\u4e00-\u9fa5]", subStr);
			if (flag) {
				return true;
			}
		}
		return flag;
	}

	private boolean haveSpace(String str) {
		if (str.indexOf(" ") != -1) {
			return true;
		}
		return false;
	}
}
