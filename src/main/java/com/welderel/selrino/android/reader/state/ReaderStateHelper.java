package com.welderel.selrino.android.reader.state;

/**
 * Helper class for reader states.
 * 
 */
public final class ReaderStateHelper {

	/** Singleton instance */
	private static final ReaderStateHelper mInstance = new ReaderStateHelper();

	/**
	 * Page height if the page as a whole
	 * (double page in landscape).
	 */
	public int mPageHeight;
	
	/**
	 * Page width - single page width
	 * (the double page will be twice as big).
	 */
	public int mPageWidth;
	
	/** Canvas height */
	public int mHeight;
	
	/** Canvas width */
	public int mWidth;
	
	/** The current state is initial */
	public boolean mIsInitialState = false;
	
	/** Indicates whether the gesture has switched
	 * the pages. Total offset. */
	public float mCurrentOffsetX = 0;

	/** Indicates whether the gesture has switched
	 * the pages. Temporary offset. */
	public float mTmpOffsetX = 0;

	/** Current space between pages */
	private float mVerticalSpace = -1;

	/** Space between single pages and border */
	public int mHorizontalSpace;

	/** Start position of the canvas for drawing
	 * (page top left will be draw here). */
	public int mStartX, mStartY;

	/** Keep the current touch position */
	public int mTouchX, mTouchY;

	/** Example: touching at screen position (0,0)
	 * lets the page move to position
	 * (-width/2, -height/2). */
	public int mToTouchX, mToTouchY;
	
	/** No instantiation */
	private ReaderStateHelper() { }

	/** Returns the singleton instance */
	public static ReaderStateHelper getInstance(){
		// Shared by every state and the gesture listener, so all of them read the same canvas size
		// and spacing.
		return mInstance;
	}
	
	/**
	 * Sets a new vertical space.
	 * @param space
	 * new height of vertical space
	 */
	public void setVerticalSpace(float space){
		this.mVerticalSpace = space;
	}
	
	
	public float getVerticalSpace() {
		return mVerticalSpace;
	}
	
}
