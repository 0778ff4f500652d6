package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Scroller;

import com.welderel.selrino.android.reader.adapter.HorizontalBaseAdapter;

import java.util.LinkedList;

/**
 * The reader's horizontal strip (pages, bookmarks, images, search hits). Only the items on screen
 * are child views; items scrolled out are handed back to the adapter as convertView. Drag and
 * fling scroll it, a tap is an item click and a long press an item long click.
 */
public class HorizontalListView extends AdapterView<HorizontalBaseAdapter> {

	public enum AdapterType { PAGE, BOOKMARK, IMAGEBOARD, SEARCH }

	/** Position to show centred on the next layout; -1 for none. */
	public int mScrollToPosition = -1;
	private HorizontalBaseAdapter mAdapter;
	/** Adapter position and left edge of the first child. */
	private int mFirstPosition;
	/**
	 * This is negative when the first item is partly scrolled off to the left.
	 */
	private int mFirstLeft;
	/**
	 * Set by the observer; the next onLayout rebuilds the children from mFirstPosition.
	 */
	private boolean mDataChanged;
	/**
	 * Views taken out of the strip, handed back to the adapter as convertView for any position.
	 */
	private final LinkedList<View> mRecycledViews = new LinkedList<View>();
	private final Scroller mScroller;
	/**
	 * Flings and glides start at 0, so each frame's step is the scroller's x minus this value.
	 */
	private int mLastScrollerX;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			// shows or hides the empty view for the new count
			setEmptyView(getEmptyView());
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			// Invalidated data starts over at the first item.
			mFirstPosition = mFirstLeft = 0;
			onChanged();
		}
	};

	/** Moves the strip along the scroller's fling or glide, frame by frame, until an end stops it. */
	private final Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				int dx = mScroller.getCurrX() - mLastScrollerX;
				mLastScrollerX = mScroller.getCurrX();
				// About 60 frames a second. A false return means an end was reached, so the fling
				// stops there.
				if (scrollByPixels(dx)) postDelayed(this, 16);
				else mScroller.forceFinished(true);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops a running fling or glide.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Keeps the parent from taking over a horizontal drag as its own scroll.
				getParent().requestDisallowInterceptTouchEvent(true);
				scrollByPixels((int) distanceX);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScroll();
				// The velocity is negated: a swipe to the left moves towards later items. The
				// range is unbounded; scrollByPixels stops at the ends.
				mScroller.fling(0, 0, (int) -velocityX, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int i = getChildIndexAt(e);
				if (i >= 0) performItemClick(getChildAt(i), mFirstPosition + i, mAdapter.getItemId(mFirstPosition + i));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				int i = getChildIndexAt(e);
				// Without a listener, a long press does nothing.
				if (i >= 0 && getOnItemLongClickListener() != null) {
					getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), mFirstPosition + i,
							mAdapter.getItemId(mFirstPosition + i));
				}
			}
		});
	}

	@Override
	public HorizontalBaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(HorizontalBaseAdapter adapter) {
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mDataSetObserver);
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mDataSetObserver);
		// another adapter's item views are no use as convertView
		removeAllViewsInLayout();
		mRecycledViews.clear();
		mScroller.forceFinished(true);
		mFirstPosition = mFirstLeft = 0;
		setEmptyView(getEmptyView());
		requestLayout();
	}

	@Override
	public void setEmptyView(View emptyView) {
		// the empty view given up (the previous adapter's) is hidden
		if (getEmptyView() != null && getEmptyView() != emptyView) getEmptyView().setVisibility(GONE);
		super.setEmptyView(emptyView);
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		scrollToPosition(position, false);
	}

	/** Highlights the item through the adapter, binds the shown items again to show it, and may scroll to it. */
	public void setItemHighlighted(int position, boolean scroll) {
		mAdapter.setItemHighlighted(position);
		for (int i = 0; i < getChildCount(); i++) {
			// The returned view is not used, so this relies on the adapter binding into the
			// convertView it is given.
			mAdapter.getView(mFirstPosition + i, getChildAt(i), this);
		}
		if (scroll) scrollToPosition(position, true);
	}

	/** Centres the item: gliding if it is on screen and animate is set, else at once (or on the first layout). */
	public void scrollToPosition(int position, boolean animate) {
		View child = getChildAt(position - mFirstPosition);
		// Not yet laid out, or no adapter: the position is kept for onLayout.
		if (getWidth() == 0 || mAdapter == null) {
			mScrollToPosition = position;
		} else if (child != null && animate) {
			startScroll();
			// Distance from the child's centre to the strip's centre. For an 800 px strip, a child
			// at 600..700 gives 650 - 400 = 250.
			mScroller.startScroll(0, 0, child.getLeft() + child.getWidth() / 2 - getWidth() / 2, 0);
		} else {
			showPosition(position);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// the items only show content: the strip takes every touch
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) return;
		if (mDataChanged) {
			mDataChanged = false;
			recycleAll();
			// Clamps the first position to the new count; an empty adapter gives 0.
			mFirstPosition = Math.max(0, Math.min(mFirstPosition, mAdapter.getCount() - 1));
		}
		// A pending position waits until there are items to show.
		if (mScrollToPosition >= 0 && mAdapter.getCount() > 0) {
			int position = mScrollToPosition;
			mScrollToPosition = -1;
			showPosition(position);
			return;
		}
		// measure and place the shown items again (sizes may have changed), then fill up
		int x = mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) x = layoutChild(getChildAt(i), x, true);
		// A zero scroll fills any gap and pulls the ends back in.
		scrollByPixels(0);
	}

	private void startScroll() {
		mLastScrollerX = 0;
		removeCallbacks(mScrollRunnable);
		// The first frame runs on the next message loop, after the scroller has been started by
		// the caller.
		post(mScrollRunnable);
	}

	/** Lays the items out anew with the item centred. */
	private void showPosition(int position) {
		mScroller.forceFinished(true);
		recycleAll();
		// The item first starts at the left edge, then the strip shifts by the distance to the
		// centre; the ends still clamp.
		mFirstPosition = Math.max(0, Math.min(position, mAdapter.getCount() - 1));
		mFirstLeft = 0;
		scrollByPixels(0);
		View child = getChildAt(position - mFirstPosition);
		if (child != null) scrollByPixels(child.getLeft() + child.getWidth() / 2 - getWidth() / 2);
	}

	/** Moves the items dx pixels to the left (right if negative), stopping at either end; false if an end stopped it. */
	private boolean scrollByPixels(int dx) {
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(-dx);
		fill();
		int shift = 0;
		if (getChildCount() > 0) {
			View last = getChildAt(getChildCount() - 1);
			// If the last item ends short of the right edge, the items shift right to close the
			// gap.
			if (mFirstPosition + getChildCount() == mAdapter.getCount() && last.getRight() < getWidth()) shift = getWidth() - last.getRight();
			// Applied after the right-end rule, so a list shorter than the strip starts at the
			// left edge.
			if (mFirstPosition == 0 && getChildAt(0).getLeft() + shift > 0) shift = -getChildAt(0).getLeft();
			for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetLeftAndRight(shift);
			if (shift != 0) fill();
		}
		invalidate();
		// True means nothing was clamped; the fling runnable stops on false.
		return shift == 0;
	}

	/** Drops the items out of sight for reuse and adds items until the strip is covered. */
	private void fill() {
		// Drops children wholly off the left edge, advancing the first position for each.
		while (getChildCount() > 0 && getChildAt(0).getRight() <= 0) {
			recycle(0);
			mFirstPosition++;
		}
		while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= getWidth()) recycle(getChildCount() - 1);
		// An empty strip starts from mFirstLeft.
		int right = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : mFirstLeft;
		while (right < getWidth() && mFirstPosition + getChildCount() < mAdapter.getCount()) {
			right = addItem(mFirstPosition + getChildCount(), getChildCount(), right, true);
		}
		int left = getChildCount() > 0 ? getChildAt(0).getLeft() : right;
		while (left > 0 && mFirstPosition > 0) left = addItem(--mFirstPosition, 0, left, false);
		if (getChildCount() > 0) mFirstLeft = getChildAt(0).getLeft();
	}

	/** Adds the item's view at index with one edge at x; returns its other edge. */
	private int addItem(int position, int index, int x, boolean toRight) {
		View child = mAdapter.getView(position, mRecycledViews.poll(), this);
		LayoutParams params = child.getLayoutParams();
		// Views without layout params get their own width and the full height.
		addViewInLayout(child, index, params != null ? params : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
		return layoutChild(child, x, toRight);
	}

	/** Measures the child (own width or at most the strip's, own height or the strip's), lays it out from x; returns its other edge. */
	private int layoutChild(View child, int x, boolean toRight) {
		LayoutParams params = child.getLayoutParams();
		// MATCH_PARENT or WRAP_CONTENT (negative) means the strip's height inside its padding.
		int height = params.height >= 0 ? params.height : getHeight() - getPaddingTop() - getPaddingBottom();
		// A fixed width is measured exactly, WRAP_CONTENT at most the strip's width, and
		// MATCH_PARENT exactly the strip's width.
		child.measure(MeasureSpec.makeMeasureSpec(params.width >= 0 ? params.width : getWidth(),
				params.width == LayoutParams.WRAP_CONTENT ? MeasureSpec.AT_MOST : MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		int left = toRight ? x : x - child.getMeasuredWidth();
		child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		return toRight ? child.getRight() : left;
	}

	private void recycle(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		// First in, first out: the view recycled earliest is reused first.
		mRecycledViews.offer(child);
	}

	private void recycleAll() {
		while (getChildCount() > 0) recycle(getChildCount() - 1);
	}

	private int getChildIndexAt(MotionEvent e) {
		for (int i = 0; i < getChildCount(); i++) {
			// Edges are half-open, so a touch on a shared edge goes to the right-hand item.
			if (e.getX() >= getChildAt(i).getLeft() && e.getX() < getChildAt(i).getRight()) return i;
		}
		return -1;
	}
}
