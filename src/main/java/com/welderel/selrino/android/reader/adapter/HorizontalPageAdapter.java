/*
 * Shows page thumbnails in a horizontal list, one item per entry that the database adapter returns
 * for the document root. The constructor and both notify methods reload mPages, so the count and
 * items follow the database. getView reuses item views through a ViewHolder tag and pads the inner
 * pages in pairs. It loads each thumbnail from the "generated/" folder under the document root and
 * draws an overlay on the selected page or pages. setItemHighlighted only stores the selected
 * positions in mSelectedPages, so an overlay changes only when getView runs again for that item.
 */
package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.util.BitmapLoader;

/**
 * Items are page entries from mPages, and the adapter type is set to PAGE so the list view can
 * tell which kind of adapter it holds.
 */
public class HorizontalPageAdapter extends HorizontalBaseAdapter {

	// *********************************************************************************************
	// inner class
	// *********************************************************************************************	
	
	/**
	 * Hold reference to layout's sub elements.
	 */
	private class ViewHolder {
		RelativeLayout mContainer;
		ImageView mPageImage;
		ImageView mPageOverlay;
	}
	
	// *********************************************************************************************
	// constants
	// *********************************************************************************************
	
	/**
	 * The maximum width of an item.
	 */
	private static final int MAX_ITEM_WITH = 172;
	
	// *********************************************************************************************
	// variables
	// *********************************************************************************************
	
	/**
	 * The default display.
	 */
	private final Display mDefaultDisplay;
	
	/**
	 * The system layout inflater.
	 */
	private final LayoutInflater mInflater;

	/**
	 * The details of all pages.
	 */
	public Pair<String, Integer>[] mPages;
	
	/**
	 * The highlighted view.
	 */
	private View mHighlightedView;
	
	/**
	 * View holder for different view configurations.
	 */
	private ViewHolder mViewHolder;
	
	/**
	 * Pair of page indices to be highlighted. In portrait mode, the first is the position, the second is -1.
	 */
	private Pair<Integer, Integer> mSelectedPages;
	
	/**
	 * Document path of the parent emag.
	 */
	private final String mDocumentRoot;
	
	/**
	 * The Context of this adapter.
	 */
	private final Context mContext;

	/**
	 * Screen density used to turn the padding sizes in getView into pixels.
	 */
	private final DisplayMetrics mDisplayMetrics;
	
	// *********************************************************************************************
	// constructors
	// *********************************************************************************************

	/**
	 * Default constructor.
	 *
	 * @param 	context 				The application's context
	 * @param	documentRoot 			The emag's updated document path to fetch pages
	 */
	public HorizontalPageAdapter(Context context, String documentRoot) {
		super();
		// Until setItemHighlighted is called, this pair selects only position 0.
		mSelectedPages = new Pair<Integer, Integer>(0, 0);
		mContext = context;
		mDefaultDisplay = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mAdapterType = HorizontalListView.AdapterType.PAGE;
		mDocumentRoot = documentRoot;
		mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
		// Initialize the system layout inflater to inflate the item layouts
		mInflater = (LayoutInflater)SelriNoApplication.getApplicationInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDisplayMetrics = SelriNoApplication.getDisplayMetrics();
	}
	
	// *********************************************************************************************
	// getters/setters
	// *********************************************************************************************
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Remember the view
		if (convertView != null
				&& convertView.getTag() instanceof ViewHolder) {
			
			// A recycled view is reused only when its tag is this class's ViewHolder; any other
			// view is replaced by a new inflation. mViewHolder is one shared field that is
			// overwritten on each call.
			mViewHolder = (ViewHolder) convertView.getTag();
		} else {
		
			// Initialize a new view
			convertView = mInflater.inflate(R.layout.activity_gallery_item, null);
			mViewHolder = new ViewHolder();
			mViewHolder.mContainer = (RelativeLayout) convertView;
			mViewHolder.mPageImage = (ImageView) convertView.findViewById(R.id.activity_gallery_item_image);
			mViewHolder.mPageOverlay = (ImageView) convertView.findViewById(R.id.activity_gallery_item_overlay);
			convertView.setTag(mViewHolder);
		} 
		
		// Odd inner positions get left padding and even ones get right padding, so pages 1+2 and
		// 3+4 touch with no gap between them. With density 2, position 3 gets left 12, top 30,
		// right 0 and bottom 20 pixels. The int cast truncates, so density 1.5 gives a top of 22.
		if(position > 0 && position < getCount()-1) {
			mViewHolder.mContainer.setPadding((position % 2 == 1)
			 ? (int) (mDisplayMetrics.density * 6f) : 0, (int) (mDisplayMetrics.density * 15f),
			 (position % 2 == 0) ? (int) (mDisplayMetrics.density * 6f) : 0,
			   (int) (mDisplayMetrics.density * 10f));
		} else {
	
			// The first item gets extra left padding and the last item gets extra right padding.
			// With a single page, position 0 is both first and last and gets both.
			mViewHolder.mContainer.setPadding((position == 0) ?
					  (int) (mDisplayMetrics.density * 7f) : 0,  (int) (mDisplayMetrics.density * 15f), (position == getCount()-1) ?
							  (int) (mDisplayMetrics.density * 7f) : 0,
					    (int) (mDisplayMetrics.density * 10f));
		}
		// Keeps only the file name after the last '/' of the page path. For example,
		// "pages/p1.jpg" becomes documentRoot + "generated/p1.jpg". A path without '/' gives
		// lastIndexOf -1, so the whole string is used.
		String path = mDocumentRoot + "generated/" + mPages[position].first.substring(mPages[position].first.lastIndexOf("/") + 1);
		mViewHolder.mPageImage.setImageBitmap(BitmapLoader.getDecryptedBitmap(path));
		// The second index is -1 in portrait and for position 0, so it matches no item. The
		// overlay tag holds the drawable id, or 0 when the item is not selected, so the overlay's
		// state can be read back from the view.
		if(position == mSelectedPages.first || position == mSelectedPages.second) {
			mHighlightedView = convertView;
			mViewHolder.mPageOverlay.setImageResource(highlightView(position));
			mViewHolder.mPageOverlay.setTag(highlightView(position));
		} else {
			mViewHolder.mPageOverlay.setImageResource(0);
			mViewHolder.mPageOverlay.setTag(0);
		}
		return convertView;
	}
	
	/**
	 * In landscape, position 0 and an odd last position get the plain selected drawable. Other odd
	 * positions get the left variant and even positions the right variant. With 6 pages, 3 gives
	 * left, 4 gives right and 5 gives plain. Portrait always gives the plain drawable.
	 */
	private int highlightView(int position) {
		return  (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ? ((position == 0) ? R.drawable.reader_navigation_selectedpage
								  	 			: (position == getCount()-1) && (position % 2 == 1) ? R.drawable.reader_navigation_selectedpage
								  	 					: (position % 2 == 1) ? R.drawable.reader_navigation_selectedpage_left
			  	 									: (position % 2 == 0) ? R.drawable.reader_navigation_selectedpage_right
			  											: R.drawable.reader_navigation_selectedpage) : R.drawable.reader_navigation_selectedpage;
	}
	
	@Override
	public long getItemId(int position) {
		// Not needed.
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// The item is the page path string, the first element of the page's Pair.
		return mPages[position].first;
	}

	@Override
	public int getCount() {
		return mPages.length;
	}

	@Override
	public boolean isEmpty() {
		return mPages.length == 0;
	}

	@Override
	public void setItemHighlighted(int position) {
		// In landscape, odd p pairs with p+1 and even p pairs with p-1, so selecting 3 or 4
		// highlights the same two pages. If p is the last position, p+1 matches no item and only p
		// is marked.
		mSelectedPages = new Pair<Integer, Integer>(0, 0);
		if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(position == 0) {
				mSelectedPages = new Pair<Integer, Integer>(position, -1);
			} else if(position % 2 == 1){
				mSelectedPages = new Pair<Integer, Integer>(position, position + 1);
			} else if(position % 2 == 0){
				mSelectedPages = new Pair<Integer, Integer>(position, position - 1);
			}
		} else {
			mSelectedPages = new Pair<Integer, Integer>(position, -1);
		}
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Reloads before notifying, so getCount and getView already see the new rows when the list
		// asks for them.
		mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
		super.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetInvalidated() {
		mPages = SelriNoApplication.getDatabaseAdapter().getPageDetails(mDocumentRoot);
		super.notifyDataSetInvalidated();
	}
}
