/*
 * Drives MainActivity's ROM catalog page against the server and await inherited from Online.
 * search opens the drawer, types words, taps choice views, presses search and waits until the list
 * gets a new adapter object. The tests check the listed titles and their order, the no-network and
 * none-found panels, and the request URLs the server records in seen.
 */
package com.quatania.updatetool.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;
import com.quatania.updatetool.common.romdown.ListRomInfo;
import com.quatania.updatetool.common.romdown.RomInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** The ROM catalog page of MainActivity, its search drawer, and the query it sends. */
public class CatalogTest extends Online {
	/**
	 * The four titles, declared in the order the first listing shows them.
	 */
	static final String CM10 = "CyanogenMod 10.1 Nightly", MIUI = "MIUI 3.3.1 Stable",
			CM7 = "CyanogenMod 7.2 Stable", OFFICIAL = "Official 2.3.6 Rooted";

	@Test
	public void catalogListsThisPhonesRomsWithLogosAndTheDrawerNarrowsAndOrders() throws Exception {
		MainActivity main = StartApp.launch();
		ListView list = (ListView) main.findViewById(R.id.romdown_lv_romlist);
		// The list gets its adapter only once the catalog has loaded.
		await("list", () -> list.getAdapter() != null);
		assertEquals(asList(CM10, MIUI, CM7, OFFICIAL), titles(list));
		// Polls until every row's logo is a bitmap at least 72 px wide. Each row is built fresh
		// through getView, so the check reads the adapter's current state.
		await("logos", () -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				ImageView logo = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.romitem_iv_logo);
				if (((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() < 72) {
					return false;
				}
			}
			return true;
		});

		// The words together with the second version and first type choices leave one ROM. The
		// summary line then joins the words and the chosen labels with "/".
		search(main, "cyanogenmod", R.id.select_tv_version2, R.id.select_tv_type1);
		assertEquals(asList(CM7), titles(list));
		assertEquals("cyanogenmod /最新/2.3/CM", ((TextView) main.findViewById(R.id.romdown_tv_select)).getText().toString());
		// Resetting version and type while ordering by popularity lists all four ROMs again in
		// another order. Score and time at 638 and 640 reorder them once more.
		search(main, "", R.id.select_tv_hot, R.id.select_tv_allversion, R.id.select_tv_alltype);
		assertEquals(asList(MIUI, CM10, CM7, OFFICIAL), titles(list));
		search(main, "", R.id.select_tv_score);
		assertEquals(asList(CM10, CM7, MIUI, OFFICIAL), titles(list));
		search(main, "", R.id.select_tv_time);
		assertEquals(asList(CM10, MIUI, CM7, OFFICIAL), titles(list));

		// No match gives zero rows and shows the none-found panel.
		search(main, "no such rom");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.romdown_ll_noFind).getVisibility());
	}

	/** "No network" is the phone's state; a server that does not answer gives an empty list. */
	@Test
	public void noNetworkPanelRetriesAndAServerDownShowsNoneFound() throws Exception {
		// Offline before launch, so the first load shows the no-network panel.
		StartApp.phone(false);
		MainActivity main = StartApp.launch();
		View panel = main.findViewById(R.id.romdown_ll_noNetwork);
		await("no network panel", () -> panel.getVisibility() == View.VISIBLE);
		StartApp.phone(true);
		// Once the network is back, a click on the panel retries the load.
		panel.performClick();
		ListView list = (ListView) main.findViewById(R.id.romdown_lv_romlist);
		await("list", () -> list.getAdapter() != null);
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(View.GONE, panel.getVisibility());

		// The phone is still connected, so a dead server shows the none-found panel with an empty
		// list instead of the no-network panel.
		server.stop();
		search(main, "");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.romdown_ll_noFind).getVisibility());
	}

	@Test
	public void listQueryCarriesWordsVersionTypeOrderAndThePhoneKey() throws Exception {
		// Robolectric's default device is "robolectric", which is sent as phonemodelkey.
		String list = "GET http://catalog.example/IRomData/FilterRomListByPhoneModel.aspx?phonemodelkey=";
		assertEquals(1, query(" cyanogenmod 7 ", 2, 1, 3).length);
		// Words are form-encoded with their outer spaces kept ("+cyanogenmod+7+"). Version 2 and
		// type 1 pass through as numbers, and order 3 becomes orderby=grade.
		assertEquals(list + "robolectric&searchtxt=+cyanogenmod+7+&androidversion=2&romtype=1&orderby=grade", last());
		assertEquals(4, query(" ", 0, 0, 0).length);
		// Whitespace-only words and zero choices add no parameters at all.
		assertEquals(list + "robolectric", last());
		query(null, 0, 0, 1);
		assertEquals(list + "robolectric&orderby=newest", last());
		query(null, 4, 0, 2);
		// Order 1 is sent as newest and 2 as popular, and version 4 as androidversion=4.
		assertEquals(list + "robolectric&androidversion=4&orderby=popular", last());
		ShadowBuild.setDevice("GT-I9100");
		// For the model "GT-I9100" the key sent is "i9100", and the server answers with that
		// phone's list.
		assertEquals("CyanogenMod 10 for I9100", query(null, 0, 0, 0)[0].getTitle());
		assertEquals(list + "i9100", last());
	}

	private RomInfo[] query(String words, int version, int type, int order) {
		// The ROMs are read back as soon as the constructor returns, and last() then sees that
		// request.
		return new ListRomInfo(RuntimeEnvironment.getApplication(), null, words, version, type, order).getRomInfos();
	}

	private String last() {
		// The most recent request line the server recorded.
		return server.seen.get(server.seen.size() - 1);
	}

	/** Opens the drawer, types the words, taps the choices and the search button. */
	static void search(MainActivity main, String words, int... choices) throws InterruptedException {
		main.findViewById(R.id.handle).performClick();
		((EditText) main.findViewById(R.id.select_et_words)).setText(words);
		for (int id : choices) {
			main.findViewById(id).performClick();
		}
		ListView list = (ListView) main.findViewById(R.id.romdown_lv_romlist);
		// Each search installs a new adapter, so identity with the old one marks when the results
		// have arrived.
		Object before = list.getAdapter();
		main.findViewById(R.id.select_b_search).performClick();
		await("search", () -> list.getAdapter() != before);
		// By the time the new adapter is in, the waiting panel is no longer visible.
		assertTrue(main.findViewById(R.id.romdown_ll_wait).getVisibility() != View.VISIBLE);
	}

	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes each row inflate fresh, so rows that are off screen can be
			// read too.
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.romitem_tv_title)).getText().toString());
		}
		return titles;
	}
}
