package com.welderel.selrino.android.reader.adapter;

import android.widget.BaseAdapter;

import com.welderel.selrino.android.reader.view.HorizontalListView;

/**
 * Base class for all HorizontalListView adapters
 */
public abstract class HorizontalBaseAdapter extends BaseAdapter {

    /**
     * Set by each subclass constructor to tell the list view which kind of adapter it holds.
     */
    public HorizontalListView.AdapterType mAdapterType;

    /**
     * 
     * This method sets the item as highlighted.
     * 
     * @param position
     *            index of the item to be highlighted
     */
    public abstract void setItemHighlighted(int position);

}
