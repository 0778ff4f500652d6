/*
 * Shows one horizontal row of fixed-size image cells and decodes images only when they come near
 * the visible area. The constructor adds one empty ImageView per list entry and queues decodes for
 * the first mNumberOfViewedItems + 1 cells. onScrollChanged queues cells that enter a window
 * around the scroll position and frees the bitmaps of cells that leave it. Each DecodeImageTask
 * reads a cached copy if there is one, or else decodes the source, center-crops it to the cell
 * size and writes it to the cache. Its onPostExecute then calls setImageAtIndex or
 * dontRetryImageAtIndex. Tasks are keyed "row-index" in TicAsyncTaskManager, so recycling a cell
 * can cancel its pending task.
 */
package com.welderel.selrino.android.reader.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welderel.selrino.android.reader.activity.ImageBoardActivity;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.TicAsyncTask;
import com.welderel.selrino.android.util.TicAsyncTaskManager;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class TicLazyHorizontalScrollView extends HorizontalScrollView {
	
    private static final String LOG_TAG = TicLazyHorizontalScrollView.class.getSimpleName();
	/**
	 * Holds one ImageView per list entry in the same order, so a child index is also a list index;
	 * each child's tag holds its decode state.
	 */
	LinearLayout mContainer;
	private final int mNumberOfViewedItems;
	private final int mImageWidth;
	private final int mImageHeight;
	private final Activity mActivity;
	private final int mRow;
	List<Pair<Integer, String>> mImageList;
	private final String mCachePath;
	/**
	 * A cell's tag holds one of these states or, once its image is shown, the entry's first value.
	 */
	private static final int DECODE_STATUS_INVALID = -1;
	private static final int DECODE_STATUS_IN_PROGRESS = -2;
	private static final int DECODE_STATUS_FILE_NOT_FOUND = -3;
	
	public TicLazyHorizontalScrollView(Context context, int row, List<Pair<Integer, String>> imageList,
			int imageWidth, int imageHeight, int numberOfViewedItems, String path) {
		super(context);
		
		// The context must be an Activity, and insertEmptyImageAtIndex further casts it to
		// ImageBoardActivity to handle clicks.
		mActivity = (Activity)context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mNumberOfViewedItems = numberOfViewedItems;
		mImageList = imageList;
		mCachePath = path;
		
		mContainer = new LinearLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mContainer.setLayoutParams(layoutParams);
		mContainer.setOrientation(LinearLayout.HORIZONTAL);
		
		setHorizontalScrollBarEnabled(false);
		
		mRow = row;
		
		initContainerWithImages();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		try {
			for(int i=0; i<mImageList.size(); i++) {
				// A cell stays loaded when its right edge is past l - width and its left edge is
				// before l + (n+1) * width. Example: with width 100, n = 3 and l = 250, cells 1 to
				// 6 are kept and cells 0 and 7 onward are recycled.
				if((i+1)*mImageWidth > l - mImageWidth && mImageWidth*i < (mNumberOfViewedItems+1)*mImageWidth + l) {
					// Only INVALID cells are queued, so cells already decoding, already shown or
					// marked file-not-found are not queued again.
					if((Integer)mContainer.getChildAt(i).getTag() == DECODE_STATUS_INVALID) {
						mContainer.getChildAt(i).setTag(DECODE_STATUS_IN_PROGRESS);
						// Uses the same key that recycleCell passes to removeTask, so a cell
						// scrolled away loses its pending task.
						DecodeImageTask task = new DecodeImageTask(this, mImageList.get(i).second, i, mRow + "-" + i);
						TicAsyncTaskManager.getInstance().addTask(mRow + "-" + i, task);
					}
				} else {
					// recycle
					recycleCell(i);
				}
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "::onScrollChanged", e);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	private void initContainerWithImages() {
		try {
			for(int i=0; i<mImageList.size(); i++) {
				insertEmptyImageAtIndex(i);
			}
			// Matches the window onScrollChanged uses at l = 0, which covers cells 0 to n.
			for(int i=0; i<Math.min(mNumberOfViewedItems+1, mImageList.size()); i++) {
				mContainer.getChildAt(i).setTag(DECODE_STATUS_IN_PROGRESS);
				DecodeImageTask task = new DecodeImageTask(this, mImageList.get(i).second, i, mRow + "-" + i);
				TicAsyncTaskManager.getInstance().addTask(mRow + "-" + i, task);
			}
			// The container is attached only after all cells exist, so the child indices match the
			// list from the start.
			addView(mContainer);
		} catch(Exception e) {
			Log.e(LOG_TAG, "::initContainerWithImages", e);
		}
	}
	
	private void insertEmptyImageAtIndex(int index) {
		try {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new Gallery.LayoutParams(mImageWidth, mImageHeight));
			iv.setTag(DECODE_STATUS_INVALID);
			iv.setOnClickListener((ImageBoardActivity) mActivity);
			mContainer.addView(iv);
		} catch(Exception e) {
			Log.e(LOG_TAG, "::insertEmptyImageAtIndex", e);
		}
	}

	/**
	 * Puts a new cell tagged FILE_NOT_FOUND in place of the cell at the given index, so that
	 * scrolling never retries it.
	 */
	private void dontRetryImageAtIndex(int index) {
		try {
			ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setLayoutParams(new Gallery.LayoutParams(mImageWidth, mImageHeight));
			iv.setTag(DECODE_STATUS_FILE_NOT_FOUND);
			iv.setOnClickListener((ImageBoardActivity) mActivity);
			mContainer.removeViewAt(index);
			mContainer.addView(iv, index);
		} catch(Exception e) {
			Log.e(LOG_TAG, "::insertEmptyImageAtIndex", e);
		}
	}

	public void setImageAtIndex(Bitmap bitmap, int index) {
		try {
			ImageView iv = (ImageView) mContainer.getChildAt(index);
			if(bitmap != null) {
				iv.setImageBitmap(bitmap);
				// Replacing the INVALID tag keeps onScrollChanged from decoding this cell again
				// until recycleCell resets it.
				iv.setTag(mImageList.get(index).first);
			} else {
				// recycle all view and try again
				System.gc();
				for(int i=0; i<mImageList.size(); i++) {
					recycleCell(i);
				}
				if (TicLazyHorizontalScrollView.this.computeHorizontalScrollOffset() == 0)
					TicLazyHorizontalScrollView.this.smoothScrollBy(1, 0);
				else 
					TicLazyHorizontalScrollView.this.smoothScrollBy(-1, 0);
			}
		} catch(Exception e) {
			Log.e(LOG_TAG, "::setImageAtIndex", e);
		}
	}
	
	/**
	 * Frees the cell's bitmap, marks the cell undecoded again (a cell whose file is missing stays
	 * so) and removes any pending task for it.
	 */
	private void recycleCell(int index) {
		try {
			ImageView iv = (ImageView)mContainer.getChildAt(index);
			// Cell images are set only through setImageBitmap; if the cast fails, the catch below
			// logs it and the tag and task are left as they are.
			BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
			if(bd != null && bd.getBitmap() != null) {
				bd.getBitmap().recycle();
				System.gc();
			}
			iv.setImageBitmap(null);
			if ((Integer) iv.getTag() != DECODE_STATUS_FILE_NOT_FOUND) {
				iv.setTag(DECODE_STATUS_INVALID);
			}
			TicAsyncTaskManager.getInstance().removeTask(mRow + "-" + index);
		} catch(Exception e) {
			Log.e(LOG_TAG, "::recycleCell", e);
		}
	}
	
	private class DecodeImageTask extends AsyncTask<Void, Void, Integer> implements TicAsyncTask {
	
		/**
		 * doInBackground returns this only when the source cannot be decoded; every other path
		 * returns 0.
		 */
		private static final int FILE_NOT_FOUND = 1;
		TicLazyHorizontalScrollView mBoard;
		Bitmap mDecodedBitmap;
		String mImagePath;
		private final String mSyncIndex;
		int mImageIndex;

		public DecodeImageTask(TicLazyHorizontalScrollView board, String imagePath, int index, String syncIndex) {
			mBoard = board;
			mDecodedBitmap = null;
			mImageIndex = index;
			mSyncIndex = syncIndex;
			mImagePath = imagePath;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// The cache file uses the last path segment, so "a/b/c.png" is cached as c.png in
				// mCachePath.
				String filename = mImagePath.substring(mImagePath.lastIndexOf("/")+1);
				// When exists returns 0, the source is decoded and cached; any other value reads
				// the cached copy.
				if (FileHelper.exists(mCachePath + "/" + filename) == 0) {					

					// decode the asset images
					Bitmap decodedBitmapOriginal = BitmapLoader.getDecryptedBitmap(mImagePath);
					if (null == decodedBitmapOriginal){
						return FILE_NOT_FOUND;
					}
					try {
						// Centers the crop. For a 400x300 source and a 200x200 cell, x = 100 and y
						// = 50 and a 200x200 region is taken; a side smaller than the cell clamps
						// its origin to 0.
						int x = Math.max(decodedBitmapOriginal.getWidth()/2-mImageWidth/2, 0);
						int y = Math.max(decodedBitmapOriginal.getHeight()/2-mImageHeight/2, 0);
						
						// Only when both sides are smaller than the cell is the source written
						// uncropped, and in that case the task returns the source itself. The
						// result is set before the cache file is written, so a failed write still
						// shows the image.
						if (decodedBitmapOriginal.getWidth()<mImageWidth && decodedBitmapOriginal.getHeight()<mImageHeight ) {
							mDecodedBitmap = decodedBitmapOriginal;

							if(FileHelper.ensureSdcardAccess()){
								FileHelper.createDirectory(mCachePath);
								if (decodedBitmapOriginal != null && !decodedBitmapOriginal.isRecycled()){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									// PNG is lossless, so the quality value has no effect; the
									// bytes are read back later through
									// BitmapLoader.getDecryptedBitmap.
									decodedBitmapOriginal.compress(Bitmap.CompressFormat.PNG, 100, baos);
									
									File bitmapFile = new File (mCachePath, filename);
									FileOutputStream fos = new FileOutputStream(bitmapFile);
									
									fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
						            fos.flush();
						            fos.close();
						            baos.close();
								}
							}
							
					        if (decodedBitmapOriginal != null && !decodedBitmapOriginal.isRecycled()){
					        	mDecodedBitmap = decodedBitmapOriginal;
					        } else {
					        	mDecodedBitmap = null;
					        	System.gc(); 
					        }									
						} else {
						    // The width and height are capped at the source size. For a 150x300
						    // source and a 200x200 cell, the crop is 150x200 starting at (0, 50).
						    Bitmap decodedBitmapCropped = Bitmap.createBitmap(decodedBitmapOriginal, x, y, Math.min(mImageWidth, decodedBitmapOriginal.getWidth()), Math.min(mImageHeight, decodedBitmapOriginal.getHeight()), null, false);
						    mDecodedBitmap = decodedBitmapCropped;
	
						    if(FileHelper.ensureSdcardAccess()){
								FileHelper.createDirectory(mCachePath);
								
							    if(decodedBitmapCropped != null && !decodedBitmapCropped.isRecycled()){
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									decodedBitmapCropped.compress(Bitmap.CompressFormat.PNG, 100, baos);	
									File bitmapFile = new File (mCachePath, filename);
									FileOutputStream fos = new FileOutputStream(bitmapFile);
									fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
						            fos.flush();
						            fos.close();
						            baos.close();
							    }							    
						    }
						    
						    if (decodedBitmapCropped != null && !decodedBitmapCropped.isRecycled()){
								mDecodedBitmap = decodedBitmapCropped;
						    } else {
						    	mDecodedBitmap = null;
						    	System.gc();
						    }							
						}
						//clear temporary bitmaps, unless the source is the result
						if (decodedBitmapOriginal != mDecodedBitmap) {
							decodedBitmapOriginal.recycle();
						}
					} catch (FileNotFoundException e) {
						Log.e(LOG_TAG, "FileNotFoundException", e);
					} catch (IOException e) {
						// A cache file cut short by the failed write would be read as a hit later.
						new File(mCachePath, filename).delete();
						Log.e(LOG_TAG, "IOException", e);
					}
				} else {
					mDecodedBitmap = BitmapLoader.getDecryptedBitmap(mCachePath + "/" + filename);
				}
			} catch(OutOfMemoryError e) {
				if(mDecodedBitmap != null) {
					mDecodedBitmap.recycle();
					mDecodedBitmap = null;
					System.gc();
				}
				Log.e(LOG_TAG, "OutOfMemoryError", e);
			}
			// Also reached after a caught I/O error; mDecodedBitmap may already be set, so the
			// image can still be shown.
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so the row's views can be changed here.
			if (result == FILE_NOT_FOUND){
				mBoard.dontRetryImageAtIndex(mImageIndex);
			} else {
				mBoard.setImageAtIndex(mDecodedBitmap, mImageIndex);
			}
			// Runs after the cell is updated in either branch and passes the same key the task was
			// queued under.
			TicAsyncTaskManager.getInstance().taskFinished(mSyncIndex, this);
		}

		@Override
		public void start() {
			// execute runs doInBackground off the UI thread and then onPostExecute on it; an
			// AsyncTask can be executed only once.
			this.execute();
		}
	}
}
