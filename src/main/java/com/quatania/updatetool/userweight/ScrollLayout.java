package com.quatania.updatetool.userweight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动切换的页面容器，每个子View占一屏
 */
public class ScrollLayout extends ViewGroup {

	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private ScrollLayoutListener listener;
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX, mLastMotionY;
	private boolean mDragging;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setScrollLayoutListener(ScrollLayoutListener listener) {
		this.listener = listener;
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	/**
	 * True while the finger drags the pages or the time of their move to a screen runs.
	 */
	public boolean isScroll() {
		return mDragging || !mScroller.isFinished() && mScroller.timePassed() < mScroller.getDuration();
	}

	/**
	 * Scrolls to the screen, taking 2 ms for each pixel of the way.
	 */
	public void setToScreen(int whichScreen) {
		snapToScreen(whichScreen, Math.abs(whichScreen * getWidth() - getScrollX()) * 2);
	}

	public void snapToScreen(int whichScreen, int duration) {
		mCurScreen = whichScreen;
		mScroller.startScroll(getScrollX(), 0, whichScreen * getWidth() - getScrollX(), 0, duration);
		invalidate();
		if (listener != null)
			listener.changeCurScreen(whichScreen, duration);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * w, 0, i * w + w, b - t);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// A screen chosen before the first layout (width 0) is shown once the width is known.
		mScroller.forceFinished(true);
		scrollTo(mCurScreen * w, 0);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	/**
	 * Takes the touch from the children once the finger moves sideways more than the slop.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX(), y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(x - mLastMotionX);
			if (dx > mTouchSlop && dx > Math.abs(y - mLastMotionY)) {
				mDragging = true;
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			mLastMotionX -= deltaX;
			// The pages follow the finger, but not past the first or the last screen.
			int scrollX = Math.max(0, Math.min(getScrollX() + deltaX, (getChildCount() - 1) * getWidth()));
			deltaX = scrollX - getScrollX();
			scrollBy(deltaX, 0);
			if (listener != null)
				listener.touchMove(deltaX);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A fling goes on to the next screen in its direction, else the nearest screen is taken.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			int w = getWidth(), sx = getScrollX();
			int screen = velocityX > SNAP_VELOCITY ? sx / w
					: velocityX < -SNAP_VELOCITY ? sx / w + 1 : (sx + w / 2) / w;
			setToScreen(Math.min(screen, getChildCount() - 1));
		}
		return true;
	}
}
