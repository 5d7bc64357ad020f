/*
 * Drives the tool's main screen, where three horizontally scrolled pages are tracked by a sliding
 * tab indicator and a custom popup menu. onCreate sizes everything from the screen width,
 * registers a broadcast receiver and wires the flash-setup page, the searchable ROM list page and
 * the tool grid. It then copies the bundled assets into data files and calls start(). start() runs
 * the ROM query on a worker thread. That thread only posts message codes to the main-thread
 * handler, which rebuilds the list, refreshes loaded icons, updates the download-count badge or
 * shows the no-network panel. The filter indexes, listRomInfo, exitTime and the static curScreen
 * are shared between the click handlers, the worker thread and the handler.
 */
package com.quatania.updatetool.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatania.updatetool.R;
import com.quatania.updatetool.beans.BeanVersionUpdate;
import com.quatania.updatetool.common.backuprecovery.app.AppBackup;
import com.quatania.updatetool.common.backuprecovery.call.CallBackup;
import com.quatania.updatetool.common.backuprecovery.contact.ContactBackup;
import com.quatania.updatetool.common.backuprecovery.sms.SmsBackup;
import com.quatania.updatetool.common.content.Connect;
import com.quatania.updatetool.common.database.DBFile;
import com.quatania.updatetool.common.filemanager.util.FileUtil;
import com.quatania.updatetool.common.romdown.ListRomInfo;
import com.quatania.updatetool.common.romdown.ListRomInfo.OnNetImageListener;
import com.quatania.updatetool.common.romdown.RomInfo;
import com.quatania.updatetool.common.shellcmd.ShellExecute;
import com.quatania.updatetool.userweight.MySlidingDrawer;
import com.quatania.updatetool.userweight.ScrollLayout;
import com.quatania.updatetool.userweight.ScrollLayoutListener;
import com.quatania.updatetool.userweight.ToolAdapter;
import com.quatania.updatetool.util.ParseJsonVersionUpdate;
import com.quatania.updatetool.util.QuataNiaUtil;
import com.umeng.fb.UMFeedbackService;

import java.util.List;

/**
 * Acts as its own click listener, list item listener and the Runnable that start() hands to each
 * new worker thread.
 */
public class MainActivity extends BaseActivity implements OnClickListener,
		OnItemClickListener, Runnable {
	/**
	 * Bundle key for the RomInfo passed to the detail screen; MyReceiver reads the same "rominfo"
	 * key from service broadcasts.
	 */
	public static final String SER_KEY = "rominfo";
	/**
	 * Static, so the chosen page survives a new instance of this screen within the same process;
	 * onResume snaps back to it.
	 */
	public static int curScreen = 1;
	private String[] menu_name_array;
	private GridView gv_tool;
	private ScrollLayout sl_tab;
	private RelativeLayout rl_chooseRom, rl_backup, rl_contact, rl_call, rl_sms,
			rl_app, rl_recoveryUpdate;
	private ImageButton ib_romManage, ib_set;
	private TextView tv_select, tv_title, tv_time, tv_hot, tv_score,
			tv_allversion, tv_version1, tv_version2, tv_version3, tv_version4,
			tv_rom, tv_appCount, tv_callCount, tv_contactCount, tv_smsCount,
			tv_model, tv_version, tv_alltype, tv_type1, tv_type2, tv_type3,
			tv_tab1, tv_tab2, tv_tab3, tv_romManage;
	private EditText et_search;
	private Button b_start, b_search, b_handle;
	private CheckBox cb_contact, cb_sms, cb_call, cb_app, cb_recovery;
	private MySlidingDrawer sd_search;
	private ListView lv_romList;
	private LinearLayout ll_noNetwork, ll_noFind, ll_wait;
	private ImageView iv_tab;
	private PopupWindow pw_tab;
	private ListRomInfo listRomInfo;
	private RomListAdapter romListAdapter;
	/**
	 * Handler message codes; together with UPDATEVIEW and UPDATEIMAGE below they make four
	 * distinct values, 0 to 3.
	 */
	private final int UPDATEROMMANAGE = 2;
	private final int NONETWORK = 3;
	/**
	 * The three indexes hold the current order, version and type filter picks, and getSearch and
	 * run both read them; startLeft is the indicator's current x offset in pixels, carried between
	 * animations.
	 */
	private int orderIndex, versionIndex, typeIndex, startLeft = 0;
	private String select_title;
	private AppBackup mAppBackup;
	private CallBackup mCallBackup;
	private ContactBackup mContactBackup;
	private SmsBackup mSmsBackup;
	/**
	 * Time of the last back press that showed the exit toast; every click resets it to 0, so the
	 * next back press asks again.
	 */
	private long exitTime = 0;
	/**
	 * True while the ROM list is flinging or being dragged; the handler skips icon refreshes then
	 * to keep scrolling smooth.
	 */
	private boolean isScroll = false;
	private boolean isRomMatching;
	/**
	 * Screen width in pixels, set in onCreate before any init method uses it for the indicator,
	 * popup and dialog sizes.
	 */
	int width;
	MyReceiver receiver;

	/**
	 * Order matters here: width must be known before initTab, and start() must come after
	 * initRomDown because it touches ll_wait, ll_noNetwork and et_search.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_main);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		receiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this action reach MyReceiver, which refreshes the downloading-count
		// badge.
		filter.addAction("com.quatania.updatetool.view.service");
		registerReceiver(receiver, filter);
		initTab();
		initRecovery();
		initRomDown();
		initTool();

		AssetManager assets = getAssets();
		// One try covers the whole copy loop and the uid write, so a failure on any asset skips
		// the remaining assets and the uid file.
		try {
			String src[] = assets.list("");
			for (String aSrc : src) {
				FileUtil.AssetsToDatafiles(this, aSrc);
			}
			// Writes this package's Linux uid as decimal text into a data file named "uid".
			String uid = String.valueOf(getPackageManager().getApplicationInfo(
					"com.quatania.updatetool", PackageManager.GET_ACTIVITIES).uid);
			FileUtil.CreateDataFiles(this, "uid", uid.getBytes());

		} catch (Exception e) {
			e.printStackTrace();
		}
		start();
	}

	private void initTab() {
		sl_tab = (ScrollLayout) findViewById(R.id.main_userwidget_scrolllayout);
		tv_tab1 = (TextView) findViewById(R.id.main_tv_tab1);
		tv_tab2 = (TextView) findViewById(R.id.main_tv_tab2);
		tv_tab3 = (TextView) findViewById(R.id.main_tv_tab3);
		ib_set = (ImageButton) findViewById(R.id.main_b_set);
		ib_romManage = (ImageButton) findViewById(R.id.main_ib_romManage);
		iv_tab = (ImageView) findViewById(R.id.main_iv__cub);
		tv_romManage = (TextView) findViewById(R.id.main_tv_romManage);

		// Indicator is one third of the width minus 10 px, so at 720 px it is 230 px wide.
		iv_tab.setMaxWidth(width / 3 - 10);
		iv_tab.setMinimumWidth(width / 3 - 10);
		
		// Without a network the screen opens on page 0 instead of the default page 1.
		if (!Connect.isNetworkAvailable(this)){
			curScreen = 0;
		}
		sl_tab.setToScreen(curScreen);
		sl_tab.setScrollLayoutListener(new ScrollLayoutListener() {
			@Override
			public void changeCurScreen(int mCurScreen, int duration) {
				curScreen = mCurScreen;
				TranslateAnimation animation = new TranslateAnimation(
						startLeft, width * mCurScreen / 3, 0f, 0f);
				startLeft = (width * mCurScreen / 3);
				animation.setDuration(duration);
				animation.setFillAfter(true);
				iv_tab.startAnimation(animation);

				// All three labels are reset to gray first, so only the current page's label ends
				// up blue.
				tv_tab1.setTextColor(getResources()
						.getColor(R.color.gray1));
				tv_tab2.setTextColor(getResources()
						.getColor(R.color.gray1));
				tv_tab3.setTextColor(getResources()
						.getColor(R.color.gray1));
				switch (mCurScreen) {
				case 0:
					tv_tab1.setTextColor(getResources().getColor(
							R.color.blue2));
					break;
				case 1:
					tv_tab2.setTextColor(getResources().getColor(
							R.color.blue2));
					break;
				case 2:
					tv_tab3.setTextColor(getResources().getColor(
							R.color.blue2));
					break;
				}
			}

			@Override
			public void touchMove(int deltaX) {
				// The indicator moves a third of the finger's travel because three pages map onto
				// one bar; a drag of 90 px moves it 30 px, with zero duration so it follows the
				// finger.
				TranslateAnimation animation = new TranslateAnimation(
						startLeft, startLeft + (deltaX / 3), 0f, 0f);
				startLeft = startLeft + (deltaX / 3);
				animation.setDuration(0);
				animation.setFillAfter(true);
				iv_tab.bringToFront();
				iv_tab.startAnimation(animation);
			}
		});

		tv_tab1.setOnClickListener(this);
		tv_tab2.setOnClickListener(this);
		tv_tab3.setOnClickListener(this);
		ib_set.setOnClickListener(this);
		ib_romManage.setOnClickListener(this);

		menu_name_array = getResources().getStringArray(R.array.menuNames);
		// The popup is half the screen wide. It is focusable so it receives keys, and a background
		// is set with outside-touchable so that taps outside close it.
		MenuAdapter adapter = new MenuAdapter(this, menu_name_array);
		View menu = LayoutInflater.from(this).inflate(R.layout.quatania_menu,
				null);
		ListView mListView = (ListView) menu.findViewById(R.id.menu_lv_menu);
		mListView.setAdapter(adapter);
		pw_tab = new PopupWindow(menu, width / 2,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		pw_tab.setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		pw_tab.setBackgroundDrawable(dw);
		pw_tab.setOutsideTouchable(true);

		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				pw_tab.dismiss();

				// Positions follow the order of the menuNames array: 0 opens feedback, 1 checks
				// for an update and 2 opens the about screen.
				switch (position) {
				case 0:
					UMFeedbackService.openUmengFeedbackSDK(MainActivity.this);
					break;
				case 1:
					Toast.makeText(MainActivity.this,
							R.string.toast_submit_check_update,
							Toast.LENGTH_SHORT).show();
					// Relative path that CheckUpdateAysn appends to its base address.
					String path = "recoveries/VersionUpdate/VersionUpdate.json";
					new CheckUpdateAysn().execute(path);
					break;
				case 2:
					startActivity(new Intent(MainActivity.this,
							AboutActivity.class));
					break;
				}
			}
		});

		// Because the popup holds focus, the menu key arrives here rather than at the activity;
		// returning false leaves the event unconsumed.
		mListView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_MENU)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					pw_tab.dismiss();
				}
				return false;
			}
		});
	}

	private void initRecovery() {
		rl_chooseRom = (RelativeLayout) findViewById(R.id.recovery_rl_chooseRom);
		b_start = (Button) findViewById(R.id.recovery_b_start);
		rl_backup = (RelativeLayout) findViewById(R.id.recovery_rl_backup);
		cb_contact = (CheckBox) findViewById(R.id.recovery_cb_contact);
		cb_sms = (CheckBox) findViewById(R.id.recovery_cb_sms);
		cb_call = (CheckBox) findViewById(R.id.recovery_cb_call);
		cb_app = (CheckBox) findViewById(R.id.recovery_cb_app);
		cb_recovery = (CheckBox) findViewById(R.id.recovery_cb_recovery);
		tv_rom = (TextView) findViewById(R.id.recovery_tv_rom);
		tv_appCount = (TextView) findViewById(R.id.recovery_tv_appCount);
		tv_callCount = (TextView) findViewById(R.id.recovery_tv_callCount);
		tv_contactCount = (TextView) findViewById(R.id.recovery_tv_contactCount);
		tv_smsCount = (TextView) findViewById(R.id.recovery_tv_smsCount);
		tv_model = (TextView) findViewById(R.id.recovery_tv_model);
		tv_version = (TextView) findViewById(R.id.recovery_tv_version);
		rl_contact = (RelativeLayout) findViewById(R.id.recovery_rl_contact);
		rl_call = (RelativeLayout) findViewById(R.id.recovery_rl_call);
		rl_sms = (RelativeLayout) findViewById(R.id.recovery_rl_sms);
		rl_app = (RelativeLayout) findViewById(R.id.recovery_rl_app);
		rl_recoveryUpdate = (RelativeLayout) findViewById(R.id.recovery_rl_recoveryUpdate);

		// Fills the placeholders of the format resources with the device model and Android
		// release.
		String str = getResources().getString(R.string.recovery_tv_model);
		str = String.format(str, Build.MODEL);
		tv_model.setText(str);
		str = getResources().getString(R.string.recovery_tv_version);
		str = String.format(str, Build.VERSION.RELEASE);
		tv_version.setText(str);

		// Whole rows are clickable; onClick toggles the matching checkbox, so a tap on a row works
		// like a tap on its box.
		rl_chooseRom.setOnClickListener(this);
		b_start.setOnClickListener(this);
		rl_contact.setOnClickListener(this);
		rl_call.setOnClickListener(this);
		rl_sms.setOnClickListener(this);
		rl_app.setOnClickListener(this);
		rl_recoveryUpdate.setOnClickListener(this);
	}

	private void initRomDown() {
		b_search = (Button) findViewById(R.id.select_b_search);
		b_handle = (Button) findViewById(R.id.handle);
		sd_search = (MySlidingDrawer) findViewById(R.id.romdown_p_panel);
		lv_romList = (ListView) findViewById(R.id.romdown_lv_romlist);
		et_search = (EditText) findViewById(R.id.select_et_words);
		tv_select = (TextView) findViewById(R.id.romdown_tv_select);
		tv_title = (TextView) findViewById(R.id.select_tv_title);
		tv_time = (TextView) findViewById(R.id.select_tv_time);
		tv_hot = (TextView) findViewById(R.id.select_tv_hot);
		tv_score = (TextView) findViewById(R.id.select_tv_score);
		tv_allversion = (TextView) findViewById(R.id.select_tv_allversion);
		tv_version1 = (TextView) findViewById(R.id.select_tv_version1);
		tv_version2 = (TextView) findViewById(R.id.select_tv_version2);
		tv_version3 = (TextView) findViewById(R.id.select_tv_version3);
		tv_version4 = (TextView) findViewById(R.id.select_tv_version4);
		tv_alltype = (TextView) findViewById(R.id.select_tv_alltype);
		tv_type1 = (TextView) findViewById(R.id.select_tv_type1);
		tv_type2 = (TextView) findViewById(R.id.select_tv_type2);
		tv_type3 = (TextView) findViewById(R.id.select_tv_type3);
		ll_noNetwork = (LinearLayout) findViewById(R.id.romdown_ll_noNetwork);
		ll_noFind = (LinearLayout) findViewById(R.id.romdown_ll_noFind);
		ll_wait = (LinearLayout) findViewById(R.id.romdown_ll_wait);

		// The search panel title embeds the device model through the resource's format
		// placeholder.
		select_title = getResources().getString(R.string.select_tv_title);
		select_title = String.format(select_title, Build.MODEL);

		tv_title.setText(select_title);
		// Shows the filter summary built from the current text and indexes before any search has
		// run.
		tv_select.setText(getSearch());

		lv_romList.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fling and touch-scroll set isScroll and idle clears it, so UPDATEIMAGE refreshes
				// only while the list is at rest.
				switch (scrollState) {
				case OnScrollListener.SCROLL_STATE_FLING:
					isScroll = true;
					break;
				case OnScrollListener.SCROLL_STATE_IDLE:
					isScroll = false;
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					isScroll = true;
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {

			}
		});

		// While the search drawer is open the list behind it is disabled, and the handle image
		// switches between its close and search drawables.
		sd_search
				.setOnDrawerOpenListener(new MySlidingDrawer.OnDrawerOpenListener() {
					@Override
					public void onDrawerOpened() {
						lv_romList.setEnabled(false);
						b_handle.setBackgroundResource(R.drawable.handle_close);
					}
				});
		sd_search
				.setOnDrawerCloseListener(new MySlidingDrawer.OnDrawerCloseListener() {
					@Override
					public void onDrawerClosed() {
						lv_romList.setEnabled(true);
						b_handle.setBackgroundResource(R.drawable.search);
					}
				});

		// Caps the search text at about 20 characters: when the text is over that length after an
		// edit, the character before the cursor is deleted and the cursor is put back at its
		// earlier index.
		et_search.addTextChangedListener(new TextWatcher() {
			private CharSequence temp;
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				temp = s;
			}

			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = et_search.getSelectionStart();
				selectionEnd = et_search.getSelectionEnd();
				if (temp.length() > 20) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					et_search.setText(s);
					et_search.setSelection(tempSelection);
				}
			}
		});

		// Every filter label routes through onClick, which highlights it and records its index;
		// the query only reruns when the search button is pressed.
		ll_noNetwork.setOnClickListener(this);
		b_search.setOnClickListener(this);
		tv_time.setOnClickListener(this);
		tv_hot.setOnClickListener(this);
		tv_score.setOnClickListener(this);
		tv_allversion.setOnClickListener(this);
		tv_version1.setOnClickListener(this);
		tv_version2.setOnClickListener(this);
		tv_version3.setOnClickListener(this);
		tv_version4.setOnClickListener(this);
		tv_alltype.setOnClickListener(this);
		tv_type1.setOnClickListener(this);
		tv_type2.setOnClickListener(this);
		tv_type3.setOnClickListener(this);
		lv_romList.setOnItemClickListener(this);

	}

	private void initTool() {
		gv_tool = (GridView) findViewById(R.id.tool_gv);
		ToolAdapter toolAdapter = new ToolAdapter(this);
		gv_tool.setAdapter(toolAdapter);
		gv_tool.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Positions are assumed to match the item order of ToolAdapter: backup, restore,
				// download manager, then the reboot-to-recovery dialog.
				switch (position) {
				case 0:
					startActivity(new Intent(MainActivity.this,
							BackupDataActivity.class));
					break;
				case 1:
					startActivity(new Intent(MainActivity.this,
							RecoveryDataActivity.class));
					break;
				case 2:
					startActivity(new Intent(MainActivity.this,
							DownMessageActivity.class));
					break;
				case 3:
					dialogRecovery();
					break;
				}
			}
		});
	}

	/**
	 * On page 1 with the search drawer open, back only closes the drawer. Otherwise back stops any
	 * running ROM load and calls ExitApp, which needs two presses within 5 s. Back and menu are
	 * consumed; other keys go to the superclass.
	 */
	public boolean onKeyDown(int key, KeyEvent keyEvent) {

		switch (key) {
			case KeyEvent.KEYCODE_BACK:
				if ((sl_tab.getCurScreen() == 1) && sd_search.isOpened()) {
					sd_search.toggle();
				} else {
					if (listRomInfo != null) {
						listRomInfo.stop();
					}
					ExitApp();
				}
				break;
			case KeyEvent.KEYCODE_MENU:
				showMenuWindow();
				break;
			default:
				return super.onKeyDown(key, keyEvent);
		}
		return true;
	}

	@Override
	public void onClick(View view) {
		// Any tap cancels a pending exit confirmation.
		exitTime = 0;
		Intent intent = new Intent();
		int id = view.getId();
		switch (id) {
			case R.id.main_b_set:
				showMenuWindow();
				break;
			case R.id.main_ib_romManage:
				startActivity(new Intent(this, DownMessageActivity.class));
				break;
			case R.id.main_tv_tab1:
				sl_tab.setToScreen(0);
				break;
			case R.id.main_tv_tab2:
				sl_tab.setToScreen(1);
				break;
			case R.id.main_tv_tab3:
				sl_tab.setToScreen(2);
				break;

			case R.id.recovery_rl_chooseRom:
				intent.setClass(this, ChooseROMActivity.class);
				startActivity(intent);

				break;
			case R.id.recovery_rl_contact:
				cb_contact.toggle();
				break;
			case R.id.recovery_rl_call:
				cb_call.toggle();
				break;
			case R.id.recovery_rl_sms:
				cb_sms.toggle();
				break;
			case R.id.recovery_rl_app:
				cb_app.toggle();
				break;
			// Checking is immediate, but unchecking goes through dialogRecoveryHint, whose confirm
			// button does the toggle.
			case R.id.recovery_rl_recoveryUpdate:
				if (cb_recovery.isChecked()) {
					dialogRecoveryHint();
				} else {
					cb_recovery.toggle();
				}
				break;
			// Checks run in order: a package must be chosen, a network is needed if the recovery
			// update is ticked, and root is needed. Only then are the checkbox states and path
			// bundled for StartUpdateActivity; each failed check shows a toast instead.
			case R.id.recovery_b_start:
				if (null == romPath) {
					showToast("请选择包");
				} else if (!Connect.isNetworkAvailable(MainActivity.this)
						&& cb_recovery.isChecked()) {
					showToast(R.string.romdown_Toast_network);
				} else {
					if (ShellExecute.haveRoot()) {

						Intent mIntent = new Intent(MainActivity.this,
								StartUpdateActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putBoolean("contect", cb_contact.isChecked());
						mBundle.putBoolean("sms", cb_sms.isChecked());
						mBundle.putBoolean("call", cb_call.isChecked());
						mBundle.putBoolean("app", cb_app.isChecked());
						mBundle.putBoolean("recovery", cb_recovery.isChecked());
						mBundle.putString("rompath", romPath);
						mIntent.putExtras(mBundle);

						startActivity(mIntent);
					} else {
						showToast("请root");
					}
				}
				break;
			case R.id.romdown_ll_noNetwork:
				// Tapping the no-network panel retries the query.
				start();
				break;
			case R.id.select_tv_time:
			case R.id.select_tv_hot:
			case R.id.select_tv_score:
				// Each filter group does the same steps: hide the keyboard, clear the group's
				// highlights, highlight the tapped label and store its index.
				InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				tv_time.setBackgroundDrawable(null);
				tv_hot.setBackgroundDrawable(null);
				tv_score.setBackgroundDrawable(null);
				view.setBackgroundResource(R.drawable.pre_bg);
				setSearchOrderIndex(id);
				break;
			case R.id.select_tv_allversion:
			case R.id.select_tv_version1:
			case R.id.select_tv_version2:
			case R.id.select_tv_version3:
			case R.id.select_tv_version4:
				InputMethodManager immV = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
				immV.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				tv_allversion.setBackgroundDrawable(null);
				tv_version1.setBackgroundDrawable(null);
				tv_version2.setBackgroundDrawable(null);
				tv_version3.setBackgroundDrawable(null);
				tv_version4.setBackgroundDrawable(null);
				view.setBackgroundResource(R.drawable.pre_bg);
				setSearchVersionIndex(id);
				break;
			case R.id.select_tv_alltype:
			case R.id.select_tv_type1:
			case R.id.select_tv_type2:
			case R.id.select_tv_type3:
				InputMethodManager immT = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
				immT.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
				tv_alltype.setBackgroundDrawable(null);
				tv_type1.setBackgroundDrawable(null);
				tv_type2.setBackgroundDrawable(null);
				tv_type3.setBackgroundDrawable(null);
				view.setBackgroundResource(R.drawable.pre_bg);
				setSearchTypeIndex(id);
				break;
			case R.id.select_b_search:
				// Closes the drawer, stops the previous loader so it stops feeding icons, updates
				// the summary line and starts a fresh query with the new filters.
				sd_search.toggle();
				if (listRomInfo != null) {
					listRomInfo.stop();
				}
				tv_select.setText(getSearch());
				start();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		// The position matches listRomInfo's array because the adapter was built from
		// listRomInfo.getRomInfos() in UPDATEVIEW.
		exitTime = 0;
		Intent mIntent = new Intent(MainActivity.this, ROMDetailActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putParcelable(SER_KEY, listRomInfo.getRomInfo(position));
		mIntent.putExtras(mBundle);
		startActivity(mIntent);
	}

	private final int UPDATEVIEW = 0;
	private final int UPDATEIMAGE = 1;

	/**
	 * Created on the main thread, so every case here runs on the UI thread even when the worker
	 * thread or the loader's callbacks send the message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case UPDATEVIEW:
					// Rebuilds the adapter from the finished results, shows the "nothing found"
					// panel for an empty array and hides the wait spinner either way.
					romListAdapter = new RomListAdapter(MainActivity.this,
							listRomInfo.getRomInfos());
					lv_romList.setAdapter(romListAdapter);
					if (listRomInfo.getRomInfos().length == 0) {
						ll_noFind.setVisibility(View.VISIBLE);
					} else {
						ll_noFind.setVisibility(View.GONE);
					}
					ll_wait.setVisibility(View.GONE);
					break;
				case UPDATEIMAGE:
					// Icon updates are dropped while either the pages or the list are scrolling; a
					// later message or onResume's invalidate redraws them.
					if (!sl_tab.isScroll() && !isScroll) {
						romListAdapter.notifyDataSetChanged();
					}
					break;
				case UPDATEROMMANAGE:
					// Counts the saved entries in STATE_DOWNING and shows that number on the
					// download-manager badge.
					DBFile dbFile = new DBFile(MainActivity.this, savePath);
					List<RomInfo> romInfoList = dbFile.getRomInfo(RomInfo.STATE_DOWNING);
					tv_romManage.setText(String.valueOf(romInfoList.size()));
					break;
				case NONETWORK:
					ll_noNetwork.setVisibility(View.VISIBLE);
					ll_wait.setVisibility(View.GONE);
					break;
			}
		};
	};

	/**
	 * Shows the wait spinner and runs run() on a new thread; each call spawns another thread.
	 */
	public void start() {
		ll_noNetwork.setVisibility(View.GONE);
		ll_wait.setVisibility(View.VISIBLE);
		new Thread(this).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		exitTime = 0;
		// Once a package is chosen, the backup section appears with just the file name, for
		// example "/sdcard/rom.zip" becomes "rom.zip", and fresh backup helpers supply the counts
		// for each checkbox label.
		if (null != romPath) {
			rl_backup.setVisibility(View.VISIBLE);
			tv_rom.setText(romPath.substring(romPath.lastIndexOf("/") + 1));
			mAppBackup = new AppBackup(this, savePath);
			mCallBackup = new CallBackup(this, savePath);
			mContactBackup = new ContactBackup(this, savePath);
			mSmsBackup = new SmsBackup(this, savePath);

			String str = getResources().getString(R.string.recovery_cb_appCount);
			str = String.format(str, mAppBackup.getCount());
			tv_appCount.setText(str);
			str = getResources().getString(R.string.recovery_cb_callCount);
			str = String.format(str, mCallBackup.getCount());
			tv_callCount.setText(str);
			str = getResources().getString(R.string.recovery_cb_contactCount);
			str = String.format(str, mContactBackup.getCount());
			tv_contactCount.setText(str);
			str = getResources().getString(R.string.recovery_cb_smsCount);
			str = String.format(str, mSmsBackup.getCount());
			tv_smsCount.setText(str);

		} else {
			rl_backup.setVisibility(View.GONE);
		}

		// Returns instantly (duration 0) to the page recorded in curScreen, then redraws the list
		// and refreshes the badge.
		sl_tab.snapToScreen(curScreen, 0);
		if (romListAdapter != null)
			romListAdapter.notifyDataSetInvalidated();
		handler.sendEmptyMessage(UPDATEROMMANAGE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver registered in onCreate is released before the process is ended.
		unregisterReceiver(receiver);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Returning false stops the system options menu from appearing; the custom popup is shown
	 * instead.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		showMenuWindow();
		return false;
	}

	public void showMenuWindow() {
		if (pw_tab.isShowing() && pw_tab != null) {
			pw_tab.dismiss();
		} else {
			// The x offset lines the popup's right side up with the button's; with width 720 and a
			// button 80 px wide it is -360 + 80 - 10 = -290.
			pw_tab.showAsDropDown(ib_set, -width / 2 + ib_set.getWidth() - 10,
					-10);
		}
	}

	/**
	 * Maps the order labels to 0 to 2; an unknown id leaves the index unchanged.
	 */
	private void setSearchOrderIndex(int id) {
		switch (id) {
			case R.id.select_tv_time:
				orderIndex = 0;
				break;
			case R.id.select_tv_hot:
				orderIndex = 1;
				break;
			case R.id.select_tv_score:
				orderIndex = 2;
				break;
		}
	}

	/**
	 * Maps the version labels to 0 to 4, where 0 means all versions.
	 */
	private void setSearchVersionIndex(int id) {
		switch (id) {
			case R.id.select_tv_allversion:
				versionIndex = 0;
				break;
			case R.id.select_tv_version1:
				versionIndex = 1;
				break;
			case R.id.select_tv_version2:
				versionIndex = 2;
				break;
			case R.id.select_tv_version3:
				versionIndex = 3;
				break;
			case R.id.select_tv_version4:
				versionIndex = 4;
				break;
		}
	}

	/**
	 * Maps the type labels to 0 to 3, where 0 means all types.
	 */
	private void setSearchTypeIndex(int id) {
		switch (id) {
			case R.id.select_tv_alltype:
				typeIndex = 0;
				break;
			case R.id.select_tv_type1:
				typeIndex = 1;
				break;
			case R.id.select_tv_type2:
				typeIndex = 2;
				break;
			case R.id.select_tv_type3:
				typeIndex = 3;
				break;
		}
	}

	/**
	 * Builds "text /order/version/type" from resource labels; with empty text and all indexes 0 it
	 * gives " /" + time label + "/" + all label + "/" + all label.
	 */
	private String getSearch() {
		Resources res = getResources();
		StringBuffer search = new StringBuffer();
		if (et_search.getText().toString() != null) {
			search.append(et_search.getText().toString());
			search.append(" /");
		}
		switch (orderIndex) {
			case 0:
				search.append(res.getString(R.string.select_tv_time));
				break;
			case 1:
				search.append(res.getString(R.string.select_tv_hot));
				break;
			case 2:
				search.append(res.getString(R.string.select_tv_score));
				break;
		}
		search.append("/");
		switch (versionIndex) {
			case 0:
				search.append(res.getString(R.string.select_tv_all));
				break;
			case 1:
				search.append(res.getString(R.string.select_tv_version1));
				break;
			case 2:
				search.append(res.getString(R.string.select_tv_version2));
				break;
			case 3:
				search.append(res.getString(R.string.select_tv_version3));
				break;
			case 4:
				search.append(res.getString(R.string.select_tv_version4));
				break;
		}
		search.append("/");
		switch (typeIndex) {
			case 0:
				search.append(res.getString(R.string.select_tv_all));
				break;
			case 1:
				search.append(res.getString(R.string.select_tv_CM));
				break;
			case 2:
				search.append(res.getString(R.string.select_tv_official));
				break;
			case 3:
				search.append(res.getString(R.string.select_tv_other));
				break;
		}
		return search.toString();
	}

	/**
	 * Synchronized on the activity, so threads from repeated start() calls run one at a time
	 * rather than overlapping.
	 */
	@Override
	public synchronized void run() {
		if (!Connect.isNetworkAvailable(this)) {
			// Without a network the retry panel appears after a one-second delay.
			handler.sendEmptyMessageDelayed(NONETWORK, 1000);
		} else {
			// The order index is shifted by one, so picks 0 to 2 reach ListRomInfo as 1 to 3.
			listRomInfo = new ListRomInfo(this, savePath, et_search.getText()
					.toString(), versionIndex, typeIndex, orderIndex + 1);
			listRomInfo.getRomInfos();

			// The list is shown first; the icon listener is registered afterwards and getNetImage
			// posts UPDATEIMAGE for each image it reports.
			handler.sendEmptyMessage(UPDATEVIEW);

			listRomInfo.setOnNetImageListener(new OnNetImageListener() {

				@Override
				public void onImage(int postion) {
					handler.sendEmptyMessage(UPDATEIMAGE);
				}
			});
			listRomInfo.getNetImage(saveIcon);
		}
	}

	/**
	 * Binds a fixed RomInfo array to the list rows; getItem and getItemId are unused placeholders,
	 * and clicks go through listRomInfo instead.
	 */
	public class RomListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		RomInfo[] romInfos;

		public RomListAdapter(Context context, RomInfo[] romInfos) {

			inflater = LayoutInflater.from(context);
			this.romInfos = romInfos;
		}

		/**
		 * Caches the row's child views in the row tag so findViewById runs once per recycled row.
		 */
		class ViewHolder {
			ImageView logo;
			TextView title;
			RatingBar star;
			TextView version;
			TextView fileSize;
			TextView downCount;
			TextView time;
		}

		@Override
		public int getCount() {
			return romInfos.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycled rows reuse their tagged holder; a row without one gets a new holder.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final RomInfo romInfo = romInfos[position];
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quatania_romitem, null);
			}
			viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.logo = (ImageView) convertView
						.findViewById(R.id.romitem_iv_logo);
				viewHolder.title = (TextView) convertView
						.findViewById(R.id.romitem_tv_title);
				viewHolder.star = (RatingBar) convertView
						.findViewById(R.id.romitem_rb_star);
				viewHolder.version = (TextView) convertView
						.findViewById(R.id.romitem_tv_version);
				viewHolder.fileSize = (TextView) convertView
						.findViewById(R.id.romitem_tv_fileSize);
				viewHolder.downCount = (TextView) convertView
						.findViewById(R.id.romitem_tv_downCount);
				viewHolder.time = (TextView) convertView
						.findViewById(R.id.romitem_tv_time);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Until an icon is fetched the placeholder drawable shows; the UPDATEIMAGE refresh
			// rebinds the row once getLogo returns a bitmap.
			if (romInfo.getLogo() != null) {
				viewHolder.logo.setImageBitmap(romInfo.getLogo());
			} else {
				viewHolder.logo.setImageResource(R.drawable.lazyload);
			}
			viewHolder.title.setText(romInfo.getTitle());
			viewHolder.star.setRating(romInfo.getStar());
			viewHolder.version.setText(romInfo.getVersion());
			viewHolder.fileSize.setText(romInfo.getFileSize());
			viewHolder.downCount
					.setText(String.valueOf(romInfo.getDownCount()));
			viewHolder.time.setText(romInfo.getDate());
			return convertView;
		}

	}

	/**
	 * A press more than 5000 ms after the last one shows the toast and records the time; a press
	 * within 5 s finishes the screen. A press at 10000 ms followed by one at 13000 ms exits, but
	 * one at 16000 ms only shows the toast again.
	 */
	public void ExitApp() {
		if ((System.currentTimeMillis() - exitTime) > 5000) {
			showToast(R.string.WellcomeActivity_toast_exit);
			exitTime = System.currentTimeMillis();
		} else {
			MainActivity.this.finish();
		}
	}

	/**
	 * Supplies the popup menu rows from the menuNames strings, using the same holder-in-tag reuse
	 * as the ROM list.
	 */
	public class MenuAdapter extends BaseAdapter {
		LayoutInflater inflater;
		String[] name;

		public MenuAdapter(Context context, String[] name) {
			inflater = LayoutInflater.from(context);
			this.name = name;
		}

		class ViewHolder {
			TextView name;
		}

		@Override
		public int getCount() {
			return name.length;
		}

		@Override
		public String getItem(int position) {
			return name[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.quatania_menuitem, null);
			}
			viewHolder = (ViewHolder) convertView.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView) convertView
						.findViewById(R.id.menuitem_tv_name);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.name.setText(getItem(position));
			return convertView;
		}

	}

	// 注册广播,接收Service广播
	public class MyReceiver extends BroadcastReceiver {
		/**
		 * Reads the RomInfo sent by the service and refreshes the badge only when its state is no
		 * longer STATE_DOWNING.
		 */
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			RomInfo mRomInfo = bundle.getParcelable("rominfo");
			if (mRomInfo.getState() != RomInfo.STATE_DOWNING) {
				handler.sendEmptyMessage(UPDATEROMMANAGE);
			}
		}
	}

	// 重启dialog
	private void dialogRecovery() {
		// Shows a non-cancelable dialog 5/6 of the screen wide; the left button dismisses it and
		// reboots into recovery through ShellExecute, and the right button only dismisses it.
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.quatania_dialog_reboot, null);
		TextView tv = (TextView) convertView.findViewById(R.id.dialog_tv_title);
		tv.getPaint().setFakeBoldText(true);
		Button b_left = (Button) convertView.findViewById(R.id.dialog_b_left);
		Button b_right = (Button) convertView.findViewById(R.id.dialog_b_right);
		final Dialog networkDialog = new Dialog(this, R.style.dialog);
		LayoutParams layoutParams = new LayoutParams(width * 5 / 6,
				LayoutParams.WRAP_CONTENT);
		networkDialog.setContentView(convertView, layoutParams);
		networkDialog.setCancelable(false);
		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();
		b_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
				ShellExecute.rebootRecovery();
			}
		});
		b_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
			}
		});
	}

	/**
	 * Same dialog setup as dialogRecovery; it is reached only while cb_recovery is checked, so the
	 * confirm toggle unchecks it.
	 */
	private void dialogRecoveryHint() {
		View convertView = LayoutInflater.from(this).inflate(
				R.layout.quatania_dialog_recoveryhint, null);
		TextView tv = (TextView) convertView.findViewById(R.id.dialog_tv_title);
		tv.getPaint().setFakeBoldText(true);
		Button b_left = (Button) convertView.findViewById(R.id.dialog_b_left);
		Button b_right = (Button) convertView.findViewById(R.id.dialog_b_right);
		final Dialog networkDialog = new Dialog(this, R.style.dialog);
		LayoutParams layoutParams = new LayoutParams(width * 5 / 6,
				LayoutParams.WRAP_CONTENT);
		networkDialog.setContentView(convertView, layoutParams);
		networkDialog.setCancelable(false);
		networkDialog.setCanceledOnTouchOutside(false);
		networkDialog.show();
		b_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
				cb_recovery.toggle();
			}
		});
		b_right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				networkDialog.dismiss();
			}
		});
	}

	/**
	 * Strictly greater, so a server code of 12 against an installed 12 means no update.
	 */
	private boolean isUpdate(BeanVersionUpdate bvu) {
		long vCode = bvu.getvCode();
		return vCode > QuataNiaUtil.getVersionCode(this);
	}

	/**
	 * Fetches the version file on a worker thread into content, then on the main thread parses it
	 * and either opens VersionUpdateActivity or shows a toast.
	 */
	class CheckUpdateAysn extends AsyncTask<String, Void, Void> {

		String content = null;

		@Override
		protected Void doInBackground(String... params) {
			String path = params[0];
			String url = "http://downloads.example/" + path;
			// The fetched text is kept in a field because doInBackground returns nothing to
			// onPostExecute.
			content = QuataNiaUtil.fetchContentFromUrl(MainActivity.this, url);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			BeanVersionUpdate bvu = ParseJsonVersionUpdate.parse(content);
			// A parse result of null is reported as a network failure toast.
			if (bvu == null) {
				Toast.makeText(MainActivity.this,
						R.string.toast_submit_check_no_network,
						Toast.LENGTH_SHORT).show();

			} else {
				if (isUpdate(bvu)) {
					Intent intent = new Intent(MainActivity.this,
							VersionUpdateActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("key_version_update_parcelable", bvu);
					intent.putExtras(bundle);
					MainActivity.this.startActivity(intent);
				} else {
					Toast.makeText(MainActivity.this,
							R.string.toast_submit_check_newest_ver,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
