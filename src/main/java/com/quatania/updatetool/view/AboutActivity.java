/*
 * Shows an about screen whose version label holds the app's version name.
 */
package com.quatania.updatetool.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.util.QuataNiaUtil;

/**
 * 关于Romhui刷机工具<br/>
 */
public class AboutActivity extends Activity{
	
	
	TextView tvVersion;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quatania_activity_about);
		init();
	}

	private void init() {
		tvVersion = (TextView) findViewById(R.id.app_version);
	}
	
	
	/**
	 * The text is set on every resume, after init has found the view in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		tvVersion.setText(getString(R.string.act_about_tv_version, QuataNiaUtil.getVersionName(this)));
	}
}
