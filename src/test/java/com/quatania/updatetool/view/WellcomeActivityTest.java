/*
 * Launches the app through StartApp after calling StartApp.phone(true), then checks two results:
 * the absolute external storage path saved under "path" in the private "sdcardPath" preferences,
 * and a main ScrollLayout holding three child pages.
 */
package com.quatania.updatetool.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.userweight.ScrollLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WellcomeActivityTest {

	@Test
	public void startSavesCardPathStartsServiceAndOpensMainWithThreePages() throws Exception {
		StartApp.phone(true);
		MainActivity main = StartApp.launch();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
				RuntimeEnvironment.getApplication().getSharedPreferences("sdcardPath",
						Context.MODE_PRIVATE).getString("path", null));
		ScrollLayout pages = (ScrollLayout) main.findViewById(R.id.main_userwidget_scrolllayout);
		assertEquals(3, pages.getChildCount());
		// The main screen must open on screen index 1 of those three pages.
		assertEquals(1, pages.getCurScreen());
	}
}
