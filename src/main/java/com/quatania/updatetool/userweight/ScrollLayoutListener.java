/*
 * Callback for screen changes and drag offsets of a scrolling layout.
 */
package com.quatania.updatetool.userweight;

/**
 * 定义接口，监听ScrollLayout的状态变化
 */
public interface ScrollLayoutListener {
	public void changeCurScreen(int whichScreen, int duration);

	public void touchMove(int offset);
}
