/*
 * Checks the query string that Report builds for the ROM report from an AppInfo carrying a
 * channel. The device model and IMEI are set through Robolectric shadows before each test, and the
 * tests then vary the channel and the IMEI to see which parts are left out.
 */
package com.quatania.updatetool.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The expected leading parameters; the device name "my phone" appears form-encoded as
	 * "my+phone".
	 */
	private static final String BASE = "mt=4&qt=601&chl=c7&pid=52&ver=1.0&sbxh=my+phone&gjbb=35";

	@Before
	public void phone() {
		ShadowBuild.setDevice("my phone");
		imei("356938035643809");
	}

	private void imei(String imei) {
		// The shadow TelephonyManager's device id is the IMEI the report reads.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	@Test
	public void romReportQuerySignsImeiWithKey() {
		Report report = new Report(new AppInfo(app, "c7"));
		// sign = MD5("356938035643809" + "SIGN_KEY_PLACEHOLDER")
		assertEquals(BASE + "&mobilekey=356938035643809&sign=fa863f4c41768c71f2b47b6b256fc70c",
				report.buildReportRom());
		assertEquals("http://stats.example/StatNdChannel.aspx", report.getReportHost());
	}

	@Test
	public void emptyChannelOrMissingImeiLeavesItsPartOut() {
		// With an empty channel the chl parameter is left out entirely, not sent empty.
		assertTrue(new Report(new AppInfo(app, "")).buildReportRom()
				.startsWith("mt=4&qt=601&pid=52&ver=1.0&sbxh=my+phone&gjbb=35&mobilekey=356938035643809&sign="));
		imei(null);
		String query = new Report(new AppInfo(app, "c7")).buildReportRom();
		// With no IMEI the mobilekey part disappears but sign stays; only the text up to "&sign="
		// is compared.
		assertEquals(BASE + "&sign=", query.substring(0, query.indexOf("&sign=") + 6));
	}
}
