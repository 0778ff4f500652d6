/*
 * Keeps the list of page paths for one book, read from the database for its root folder, and a
 * 1-based current page number that the navigation methods move. Call open before any page lookup;
 * it loads once, and later calls do nothing. getPage turns a 1-based number into a Page built from
 * mPages[number-1], so page 1 is the first array entry.
 */
package com.welderel.selrino.android.dom;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;

import java.io.IOException;

/**
 * @description The Document holds the page URIs of a book.
 * 
 */

public class Document {
	private static final String LOG_TAG = "Document"; 	
	/**
	 * Set by open after _open returns. getContent catches its own errors, so this becomes true
	 * even when mPages ended up null.
	 */
	private boolean mOpen = false;
	public  String[] mPages;
	public	String mRootFolder;
	public 	long mId;
	/**
	 * Starts at 0, which is outside the 1-based range, so getCurrentPage returns null until
	 * setCurrentPageNumber or increasePageNumerBy moves it.
	 */
	private int mCurrentPageNumber = 0;
	

	protected void _open(SQLiteDatabase db) throws IOException {
		getContent(db);
	}
	
	
	/**
	 * Get all content (pictures) from the document
	 * 
	 * @param db
	 */
	private void getContent(SQLiteDatabase db) {
		try {

			mPages = SelriNoApplication.getDatabaseAdapter().getPagesUri(db,
					mRootFolder);
		} catch (Exception e) {
			// With a null array, getPage returns null, pageExists returns false and getPagePath
			// throws.
			mPages = null;
			Log.e(LOG_TAG, "[Error in getContent()]", e);
		}
	}

	/**
	 * Get the page with a desired number
	 * 
	 * @param number
	 * @param isPrefetch
	 */
	public Page getPage(int number, boolean isPrefetch) throws IndexOutOfBoundsException
	{
	
		Page resPage;
		
		// Accepts 1..mPages.length; with 10 pages, 10 maps to mPages[9], while 0 or 11 gives null.
		if( (mPages != null)  && (mPages.length >= number) && (number >= 1)){
			resPage = new Page(number, mPages[number-1], isPrefetch);
		}
		else {
			Log.e(LOG_TAG, "PageNumber " + number + " doesn't exists.");
			resPage = null;
		}
		return resPage;
	}
	
	/**
	 * Get the page with a desired number
	 * 
	 * @param number
	 */
	public Page getPage(int number) throws IndexOutOfBoundsException
	{
		// Defaults to asynchronous loading, so the Page queues its bitmap with LoadBitmapManager
		// instead of decoding it during this call.
		return getPage(number, true);
	}
	
	/**
	 * Get the current page
	 */
	public Page getCurrentPage() throws IndexOutOfBoundsException
	{	
		return getPage(mCurrentPageNumber);
	}

	
	/**
	 * @param nro
	 * @throws IndexOutOfBoundsException
	 */
	public String getPagePath(int nro) throws IndexOutOfBoundsException
	{

		if((mPages == null) || (mPages.length < nro) || (nro < 1) )
			throw new IndexOutOfBoundsException();
		else
			return mPages[nro - 1];
		
	}
	
	public void open(SQLiteDatabase db) throws IOException{
		if (!mOpen) {
			_open(db);
			mOpen = true;
		}
	}
	
	
	public boolean isFirstPage(){
		if ( mCurrentPageNumber <= 1 ) return true;
		else return false;
		
	}
	
	public boolean isLastPage(){
		if ( mCurrentPageNumber >= mPages.length ) return true;
		else return false;
	}

	/**
	 * @param targetPageNumber - the page to check
	 * @return true if 1 <= targetPageNumber <= mPages.length; false otherwise
	 */
	public boolean pageExists(int targetPageNumber) {
		return (mPages != null ? (targetPageNumber >= 1 && targetPageNumber <= mPages.length) : false);
		
	}

	public void setCurrentPageNumber(int newPageNumber) {
		// Numbers outside 1..mPages.length are ignored, and so is the current number, so nothing
		// is logged for them.
		if (pageExists(newPageNumber) && (mCurrentPageNumber != newPageNumber)) {
			Log.w(LOG_TAG,"Setting new page#: " + newPageNumber + " [old was: " + mCurrentPageNumber + "]");
			mCurrentPageNumber = newPageNumber;
		}
		
	}

	public int getCurrentPageNumber() {
		return mCurrentPageNumber;
	}

	/**
	 * Unlike setCurrentPageNumber, the result is not checked with pageExists; 9 plus 2 gives 11 in
	 * a 10-page book.
	 */
	public void increasePageNumerBy(int incrementBy) {
		Log.w(LOG_TAG,"Increasing to new page#: " + (mCurrentPageNumber + incrementBy) + " [old was: " + mCurrentPageNumber + "]");
		mCurrentPageNumber += incrementBy;
		
	}

	public void decreasePageNumberBy(int decrementBy) {
		Log.w(LOG_TAG,"Decreasing to new page#: " + (mCurrentPageNumber - decrementBy) + " [old was: " + mCurrentPageNumber + "]");
		mCurrentPageNumber -= decrementBy;
		
	}
	
	
}
