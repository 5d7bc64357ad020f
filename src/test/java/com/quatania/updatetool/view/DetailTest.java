/*
 * Drives the app under Robolectric from the catalog list to a ROM's detail page and on to the
 * full-size picture page, checking what each page shows. tap() is the shared entry point: it waits
 * for the catalog adapter, clicks a row and waits until the detail page hides its waiting layout,
 * so the text checks run on loaded data. DownloadTest reuses tap() and text().
 */
package com.quatania.updatetool.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatania.updatetool.R;
import com.quatania.updatetool.StartApp;

import org.junit.Test;

/** ROMDetailActivity from a catalog row, and PictureActivity from its gallery. */
public class DetailTest extends Online {

	@Test
	public void detailShowsIntroductionPicturesCommentsAndOpensThePictureTapped() throws Exception {
		MainActivity main = StartApp.launch();
		ROMDetailActivity detail = tap(main, 0);
		assertEquals("CyanogenMod 10.1 Nightly", text(detail, R.id.romdetail_tv_title));
		assertEquals("Jelly Bean nightly build with the newest CyanogenMod features.",
				text(detail, R.id.romdetail_tv_introduction));
		AdapterView<?> gallery = (AdapterView<?>) detail.findViewById(R.id.romdetail_g_picture);
		assertEquals(3, gallery.getAdapter().getCount());
		// The gallery adapter gives null for a picture that has not loaded yet, so item 2 is
		// polled before its width is read.
		await("pictures", () -> gallery.getAdapter().getItem(2) != null);
		// The thumbnail is 62 pixels wide, while the picture page's item below is 241, so the two
		// pages load different images.
		assertEquals(62, ((Bitmap) gallery.getAdapter().getItem(2)).getWidth());
		ListView comments = (ListView) detail.findViewById(R.id.romdetail_lv_comments);
		assertEquals(2, comments.getAdapter().getCount());
		View row = comments.getAdapter().getView(1, null, comments);
		assertEquals("wang", ((TextView) row.findViewById(R.id.commentsitem_tv_name)).getText().toString());
		assertEquals("Camera is slow.", ((TextView) row.findViewById(R.id.commentsitem_tv_comments)).getText().toString());
		// The no-comments layout stays hidden while the comment list has rows; row 3's ROM has
		// none and shows it at the end.
		assertEquals(View.GONE, detail.findViewById(R.id.romdetail_rl_noDiscuss).getVisibility());

		// A Gallery reports a tap on a picture beside the middle one before it selects it.
		gallery.performItemClick(gallery.getChildAt(1), 1, 0);
		PictureActivity picture = open(PictureActivity.class);
		AdapterView<?> pictures = (AdapterView<?>) picture.findViewById(R.id.picture_g_icon);
		// The picture page opens on the tapped position 1, and the page dot at index 1 carries the
		// focused drawable.
		assertEquals(1, pictures.getSelectedItemPosition());
		ImageView dot = (ImageView) ((ViewGroup) picture.findViewById(R.id.picture_ll_tab)).getChildAt(1);
		assertEquals(R.drawable.page_indicator_focused, shadowOf(dot.getDrawable()).getCreatedFromResId());
		await("full picture", () -> pictures.getAdapter().getItem(1) != null);
		assertEquals(241, ((Bitmap) pictures.getAdapter().getItem(1)).getWidth());

		ROMDetailActivity noComments = tap(main, 3);
		assertEquals("Official 2.3.6 Rooted", text(noComments, R.id.romdetail_tv_title));
		assertEquals(View.VISIBLE, noComments.findViewById(R.id.romdetail_rl_noDiscuss).getVisibility());
	}

	/** Taps a row of the catalog list and waits for the details that it opens. */
	static ROMDetailActivity tap(MainActivity main, int position) throws InterruptedException {
		ListView list = (ListView) main.findViewById(R.id.romdown_lv_romlist);
		await("list", () -> list.getAdapter() != null);
		// The row view comes fresh from getView rather than from the list's children, so the click
		// works even before the list has laid that row out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		ROMDetailActivity detail = open(ROMDetailActivity.class);
		// The wait layout turning GONE marks the details as loaded; without this wait, title and
		// introduction could still be empty.
		await("details", () -> detail.findViewById(R.id.romdetail_rl_wait).getVisibility() == View.GONE);
		return detail;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
