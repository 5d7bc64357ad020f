package com.quatania.updatetool.userweight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Gallery;

/**
 * ROM详情页的截图轮播
 */
public class MyGallery extends Gallery {
	private int clickPosition;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		clickPosition = position;
		return super.performItemClick(view, position, id);
	}

	/**
	 * The picture that was tapped. A tap on a picture beside the middle one is reported before
	 * the gallery selects it.
	 */
	public int position() {
		return clickPosition;
	}
}
