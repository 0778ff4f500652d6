package com.welderel.selrino.android.reader.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.util.Constants;

import java.util.HashMap;

/**
 * Adapter for the image board slider, showing images of one emag loaded asynchronously at 200x200.
 */
public class HorizontalImageAdapter extends HorizontalBaseAdapter {

	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = HorizontalImageAdapter.class.getSimpleName();

	/** the images of the image board */
	private HashMap<Integer, Object[]> mImages;

	/** The view holder. */
	private ViewHolder mViewHolder;

	/** image width */
	private final int mPreviewWidth = 200;

	/** image height */
	private final int mPreviewHeight = 200;

	/** emag id */
	private final long mEmagId;

	/** The Place Holder Image */
	private final Bitmap mPlaceHolderBitmap;

	/**
	 * Instantiates a new HorizontalImageAdapter
	 */
	public HorizontalImageAdapter(long emagId) {
		super();
		mAdapterType = HorizontalListView.AdapterType.IMAGEBOARD;
		mEmagId = emagId;
		// The map is keyed by position; entries hold the id at index 1 and the image path at index
		// 2.
		mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);

		// Image for Place Holder Image
		mPlaceHolderBitmap = BitmapFactory.decodeResource(SelriNoApplication.getApplicationInstance().getResources(),
				R.drawable.poi_default_image);
	}

	/** {@inheritDoc} */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to all sub views on the horizontal list
		// view, so we don't have to call findViewById() on every re-occurring
		// call
		// to getView().

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_horizontal_image_item, null);
			// Gives each item the parent's current height, with width following the image.
			convertView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, parent.getHeight()));
			mViewHolder = new ViewHolder();
			mViewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		// Assumes a map entry exists for every position from 0 to getCount() - 1.
		loadBitmap((String) mImages.get(position)[Constants.IMAGE_PATH], mViewHolder.mImageView);

		return convertView;
	}

	/**
	 * 
	 * Load the image into the imageView
	 * 
	 * @param path
	 *            the path of the image
	 * @param imageView
	 *            the view to set the image
	 */
	private void loadBitmap(final String path, final ImageView imageView) {
		// Starts a new load only if the view is not already loading this path; an older task for
		// another path is cancelled.
		if (BitmapWorkerTask.cancelPotentialWork(path, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, mPreviewWidth, mPreviewHeight, true);
			final BitmapWorkerTask.AsyncDrawable asyncDrawable = new BitmapWorkerTask.AsyncDrawable(SelriNoApplication.getApplicationInstance()
					.getResources(), mPlaceHolderBitmap, task);
			// The placeholder drawable keeps a reference to its task so later binds can detect and
			// cancel it.
			imageView.setImageDrawable(asyncDrawable);
			imageView.measure(0, 0);
			task.execute(path);
		}
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		// Index 1 must hold a value whose text parses as a long, otherwise this throws.
		return Long.parseLong(mImages.get(position)[Constants.RESOURCE_ID].toString());
	}

	/** {@inheritDoc} */
	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public void setItemHighlighted(int position) {
	}

	/**
	 * The Class ViewHolder stores references to all views of a single list
	 * item.
	 */
	private class ViewHolder {

		/** The image view of the item */
		public ImageView mImageView;

	}

	@Override
	public void notifyDataSetChanged() {
		// Reloads the images from the database so positions match the current data before
		// notifying.
		mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);
		super.notifyDataSetChanged();

	}

	@Override
	public void notifyDataSetInvalidated() {
		mImages = SelriNoApplication.getDatabaseAdapter().getImagesForImageBoardByEmagId(mEmagId);
		super.notifyDataSetInvalidated();
	}

	@Override
	public boolean isEmpty() {
		return mImages.isEmpty();
	}

}
