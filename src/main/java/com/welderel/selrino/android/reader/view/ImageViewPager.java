/*
 * ViewPager whose swipe paging can be turned off; while it is off, it neither takes nor intercepts
 * touches, so they go to its children.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off (while an image is zoomed).
 */
public class ImageViewPager extends ViewPager {

	/**
	 * On by default.
	 */
	private boolean mPagingEnabled = true;

	public ImageViewPager(Context context) {
		super(context);
	}

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is off, false is returned before super runs, so the pager does not track the
		// touch at all.
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
