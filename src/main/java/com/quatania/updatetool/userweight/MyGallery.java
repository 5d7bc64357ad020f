package com.quatania.updatetool.userweight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * ROM详情页的截图轮播
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The picture shown in the middle, which is the selected one.
	 */
	public int position() {
		return getSelectedItemPosition();
	}
}
