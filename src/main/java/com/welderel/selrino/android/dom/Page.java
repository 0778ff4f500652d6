/*
 * Holds one page's bitmap, decoded from its URI either at once in the constructor or later through
 * LoadBitmapManager's queue, with loadBitmap doing the decode. The volatile flags mIsLoading and
 * mIsReady carry the load state between the loading side and readers. isDrawable combines those
 * flags with a check that the bitmap exists and is not recycled. deinitialize takes the page off
 * the queue and recycles its bitmap, while the static freeMemory releases the neighbouring pages
 * kept in AbstractBaseState.
 */
package com.welderel.selrino.android.dom;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.LoadBitmapManager;
import com.welderel.selrino.android.util.pattern.Initializable;

public class Page implements Initializable {
	public	  volatile boolean mIsReady = false;
	public 	  volatile boolean mIsLoading = false;
	private   Bitmap mBitmap;
	private final String mUri;
	private final int mPageNumber;
	private final float[] mMatrixValues = new float[Constants.MATRIX_SIZE];
	private final StringBuilder mStringBuilder = new StringBuilder();
	
	// load page bitmaps
	public Page(int pnr, String url, boolean loadAsync) {
		// Set before fetchBitmap, so a page queued for asynchronous loading is not queued a second
		// time by getBitmap.
		mIsLoading = true;
		mUri = url;
		mPageNumber = pnr;		
		fetchBitmap(loadAsync);
	}

	public String getBitmapUri() {
		return mUri;
	}

	private void fetchBitmap(final boolean isAsync) {
		if (isAsync) {
			LoadBitmapManager.getInstance().addPage(this);
		} else {
			 // On the synchronous path mIsReady becomes true even if the decode returned null, so
			 // isDrawable still checks the bitmap itself.
			 mBitmap = BitmapLoader.getDecryptedBitmapDoubleTry(mUri);
			 mIsReady = true;
			 mIsLoading = false;
		}
	}

	public static void freeMemory() {
		
		Log.e("Page", "::freeMemory:: called");
		
		// Holds the lock on AbstractBaseState.mPages so the neighbour slots are not changed by
		// other holders of that lock while they are freed.
		synchronized (AbstractBaseState.mPages) {
					
			Resources resources = SelriNoApplication.getApplicationInstance().getResources();
			// An orientation other than portrait or landscape matches no case, so nothing is freed
			// and only the gc request runs.
			int orientation = resources.getConfiguration().orientation;
					
			// free the preloaded pages farthest from the visible ones
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				
				AbstractBaseState.freePage(AbstractBaseState.PAGE_NEXT);
				AbstractBaseState.freePage(AbstractBaseState.PAGE_NEXT_NEXT);

					
				AbstractBaseState.freePage(AbstractBaseState.PAGE_PREV);
				AbstractBaseState.freePage(AbstractBaseState.PAGE_PREV_PREV);
				
				
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				
				AbstractBaseState.freePage(AbstractBaseState.PAGE_NEXT_LEFT);
				AbstractBaseState.freePage(AbstractBaseState.PAGE_NEXT_RIGHT);
				
				
				AbstractBaseState.freePage(AbstractBaseState.PAGE_PREV_LEFT);
				AbstractBaseState.freePage(AbstractBaseState.PAGE_PREV_RIGHT);
				
				break;
			}
			
			// A call to this method is a strong indication that you'd like the VM to do it's
			// garbage collection routine. Calls to this method can be beneficial, but make sure
			// you aren't calling this method unnecessarily.
			System.gc();
			
		}	
	}

	
	@Override
	public void deinitialize() {
		mIsReady = false;
		mIsLoading = false;
    	LoadBitmapManager.getInstance().removePage(this);
    	if (mBitmap != null) {
			// recycle releases the pixel memory at once. With the field nulled and mIsLoading
			// already false, the next getBitmap queues a reload.
			mBitmap.recycle();
			mBitmap = null;
			System.gc();
		}
	}

	public Bitmap getBitmap() {
		Bitmap res = null;
		
		// Three cases: with no bitmap, a load is queued unless one is pending, and null is
		// returned; a live bitmap is returned; a recycled one gives null and clears both flags.
		if (mBitmap == null) {
			if (!mIsLoading)
				LoadBitmapManager.getInstance().addPage(this);
		} else if (!mBitmap.isRecycled()) {
			res = mBitmap;
		} else {
			mIsReady   = false;
			mIsLoading = false;
			
		}

		return res;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public void initialize() {
	
	}
	
	@Override
	public String toString() {
		// The builder is a field that keeps its text between calls, so it is emptied first.
		mStringBuilder.delete(0, mStringBuilder.length());
		mStringBuilder.append("Page:{ bitmap ");
		
		if (mBitmap != null) mStringBuilder.append(mBitmap.toString());
		else mStringBuilder.append("null");
		
		mStringBuilder.append("} PageNr: ");
		mStringBuilder.append(mPageNumber);
	
		return mStringBuilder.toString();
	}

	public void loadBitmap() {
		// If decoding returns null, both flags keep their values, so mIsLoading may stay true and
		// getBitmap will not queue the page again.
		mBitmap = BitmapLoader.getDecryptedBitmapDoubleTry(mUri);
		if (mBitmap != null) {
			mIsReady = true;
			mIsLoading = false;
		}
	}
	
	public boolean isDrawable() {
		return  mIsReady && mBitmap != null && (!mBitmap.isRecycled());
	}
}
