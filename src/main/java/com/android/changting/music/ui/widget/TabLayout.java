/*
 * Horizontal pager that lays every child side by side at full width and scrolls to show one at a
 * time. A drag past the touch slop is intercepted. On release, a swipe longer than a quarter of
 * the width moves one screen through setToScreen, which clamps the index and notifies the
 * listener.
 */
package com.android.changting.music.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 左右并排的多屏布局，横向滑动切换到上一屏或下一屏
 */
public class TabLayout extends ViewGroup {

	private int mCurScreen = 0;

	private float mDownX;

	private int mTouchSlop;

	private OnViewChangeListener mListener;

	public TabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 每个子屏都占满整个宽度
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			// Children get an exact full width but keep the parent's own height spec.
			getChildAt(i).measure(width, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
		// Reapplies the scroll so the current screen stays in view when the width changes.
		scrollTo(mCurScreen * width, 0);
	}

	/**
	 * 切换到第 whichScreen 屏
	 */
	public void setToScreen(int whichScreen) {
		// Clamps the index: with 3 children, 5 becomes 2 and -1 becomes 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		scrollTo(whichScreen * getWidth(), 0);
		if (whichScreen != mCurScreen) {
			mCurScreen = whichScreen;
			if (mListener != null) {
				// The listener fires only on a real change. The scroll happens either way and
				// jumps without animation.
				mListener.OnViewChange(mCurScreen);
			}
		}
	}

	public int getCurScreen() {
		return mCurScreen;
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向移动超过 touchSlop 时由本布局接管
			return Math.abs(ev.getX() - mDownX) > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// 滑动距离超过四分之一屏宽才翻屏
			float dx = event.getX() - mDownX;
			if (dx < -getWidth() / 4f) {
				// A width of 1080 gives a 270 threshold: dx -300 moves to the next screen, +300 to
				// the previous one, and anything between stays.
				setToScreen(mCurScreen + 1);
			} else if (dx > getWidth() / 4f) {
				setToScreen(mCurScreen - 1);
			}
			break;
		}
		return true;
	}

	public interface OnViewChangeListener {
		void OnViewChange(int view);
	}
}
