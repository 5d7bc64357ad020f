/*
 * Adds nothing to SlidingDrawer; its AttributeSet constructor is the one layout inflation calls,
 * so it can be declared in layout XML.
 */
package com.quatania.updatetool.userweight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * 搜索条件的抽屉，由系统的SlidingDrawer完成拉开和收起
 */
public class MySlidingDrawer extends SlidingDrawer {

	public MySlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
