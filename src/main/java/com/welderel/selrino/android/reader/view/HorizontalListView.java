package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.welderel.selrino.android.reader.adapter.HorizontalBaseAdapter;

// SKELETON: to be written for real
public class HorizontalListView extends AdapterView<HorizontalBaseAdapter> {

	public enum AdapterType { PAGE, BOOKMARK, IMAGEBOARD, SEARCH }

	public int mScrollToPosition;
	private HorizontalBaseAdapter mAdapter;

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public HorizontalBaseAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(HorizontalBaseAdapter adapter) {
		mAdapter = adapter;
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public void setItemHighlighted(int position, boolean scroll) {
	}

	public void scrollToPosition(int position, boolean animate) {
	}
}
