package com.welderel.selrino.android.reader.state;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Base implementation of the ReaderState.
 * 
 */
public abstract class AbstractBaseState implements IReaderState {

	/** 
	 * Boolean to indicate whether to previewer started by the EditionPreviewActivity
	 * or by the ReaderActivity
	 */
	public static boolean mIsPreview = false;

	/** Paint used for drawing */
	protected static Paint mPaint = new Paint();

	/** Used for caching pages */
	public static Page[] mPages = new Page[6];

	/** Used for scaling of pages */
	public static Matrix mDrawMatrix = new Matrix();

	/** A matrix with the same values as the drawMatrix. */
	public static Matrix mModifiedDrawMatrix = new Matrix();

	/** Array with the matrix values, should always
	 * have the same values as the drawMatrix */
	public static float[] mDrawMatrixValues = new float[9];

	/** Used for shadows */
	protected static Drawable[] mShadows;

	/** Direction for turning pages */
	public static boolean mTurnForward = true;

	/** Distance of the previous fingers */
	public static float mOldDist = 1f;

	/** Point in the middle between the 2 fingers */
	public static PointF mMiddlePoint = new PointF();

	/** Point where the gesture started */
	public static PointF mStartPoint = new PointF();

	/** Matrix used for calculating the current scale and position */
	public static Matrix mCalculationMatrix = new Matrix();

	/** Saves the Matrix during certain states, to be able to come back to a zoomed state */
	public static Matrix mSavedMatrix = new Matrix();

	/** Matrix for zooming purpose */
	public static Matrix mZoomMatrix = new Matrix();

	/** Matrix values to apply the modification on the draw matrix. */
	public static final float[] mMatrixValues = new float[9];

	/** Matrix values for drawing on canvas. */
	public static final float[] mDoDrawValues = new float[9];

	/** Gesture listener */
	public static CustomGestureDetector mGestureDetector;

	/** Indices in the page cache */
	public static final int PAGE_PREV_LEFT = 0;
	public static final int PAGE_PREV_RIGHT = 1;
	public static final int PAGE_CURRENT_LEFT = 2;
	public static final int PAGE_CURRENT_RIGHT = 3;
	public static final int PAGE_NEXT_LEFT = 4;
	public static final int PAGE_NEXT_RIGHT = 5;

	/**
	 * In single page layout the same six slots are reused, so current, previous and next alias the
	 * left and right spread indices.
	 */
	public static final int PAGE_CURRENT = PAGE_CURRENT_LEFT;
	public static final int PAGE_PREV = PAGE_PREV_RIGHT;
	public static final int PAGE_NEXT = PAGE_CURRENT_RIGHT;
	public static final int PAGE_PREV_PREV = PAGE_PREV_LEFT;
	public static final int PAGE_NEXT_NEXT = PAGE_NEXT_LEFT;

	/** Used for dragging of pages */
	protected static float mLastTopLeftX = 0;
	protected static float mLastTopLeftY = 0;

	/** Maximal zoom in, calculated for fill the whole screen */
	public static float mMaximalZoomIn;

	/** Maximal zoom out scale factor in x-direction */
	public static float mMaxScaleX;

	/** Maximal zoom out scale factor in y-direction */
	public static float mMaxScaleY;

	/** Difference between the x and y scale factors */
	public static float mScaleDiff;

	/** Time of the last single tap */
	public static long mlastSingleTap = 0;

	/** Constants for indexing coordinates in the pointfloat-Array in the drag state*/
	protected static final int X_COORDS = 2;
	protected static final int Y_COORDS = 5;

	/** Constants for indexing in the zoom state */
	protected static final int X_SCALE = 0;
	protected static final int Y_SCALE = 4;

	/** Turning speed for the flip-animation */
	protected final int mTurningSpeed = 10;
	protected int mTurningAcceleration = 1;
	
	/** Reference to the parent view */
	public ReaderView mView;

	/** Reference to the state helper */
	public ReaderStateHelper mReaderStateHelper = ReaderStateHelper.getInstance();

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#getView()
	 */
	@Override
	public ReaderView getView() {
		return mView;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#setView(com.welderel.selrino.android.reader.view.ReaderView)
	 */
	@Override
	public void setView(ReaderView readerSurfaceView) {
		mView = readerSurfaceView;
	}

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#updateStatus()
	 */
	@Override
	public abstract void updateStatus();

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#init()
	 */
	@Override
	public abstract void init();

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#switchState(int)
	 */
	@Override
	public abstract void switchState(int state);

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#doDraw(android.graphics.Canvas)
	 */
	@Override
	public abstract void doDraw(Canvas canvas);

	/**
	 * Handle different touch events.
	 * 
	 * @param event
	 * MotionEvent that triggered the state change
	 * 
	 * @return
	 * Result indicating success or failing
	 */
	@Override
	public abstract boolean handleTouch(MotionEvent event);

	/*
	 * (non-Javadoc)
	 * @see com.welderel.selrino.android.reader.state.IReaderState#getNewState(int, com.welderel.selrino.android.reader.view.ReaderView)
	 */
	@Override
	public abstract IReaderState getNewState(int state, ReaderView readerSurfaceView);

	/**
	 *  Sets a new vertical space and redraws the pages.
	 *
	 * @param space
	 * new height of vertical space
	 */
	public void setVerticalSpace(float space){

		mReaderStateHelper.setVerticalSpace(space);
		// The last top offset follows the vertical space, so zooming back out in ensureZoomLevel
		// restores this offset.
		mLastTopLeftY = space;
		mView.redraw();
	}

	/**
	 * Update the matrix to prepare for drawing.
	 * 
	 * @param tmpPage
	 * the current page to draw base on
	 */
	public void updateMatrix(Page tmpPage) {

		// A missing page or bitmap raises NullPointerException, which is caught and logged,
		// leaving the matrices in their reset state.
		try {
			mZoomMatrix.reset();
			mCalculationMatrix.reset();

			// Ratios of bitmap size to canvas size. Example: a 1600 by 1200 bitmap on an 800 by
			// 600 canvas gives 2 and 2, so maxScale is 0.5 and the page fits.
			float scaleW = tmpPage.getBitmap()
					.getWidth()
					/ (1.0f * mReaderStateHelper.mWidth);
			float scaleH = tmpPage
					.getBitmap()
					.getHeight()
					/ (1.0f * mReaderStateHelper.mHeight);

			// Adjust the scale so as to have the whole image fit in the
			// window at start.
			float maxScale =
					1 / Math.max(scaleH, scaleW);

			mDrawMatrix.setScale(maxScale, maxScale);
			mDrawMatrix.getValues(mDrawMatrixValues);
			mZoomMatrix.setScale(maxScale, maxScale, 0, 0);

			mCalculationMatrix.setScale(maxScale, maxScale, 0, 0);

			// The width ratio also serves as the maximal zoom in, so scaling by it shows the
			// bitmap at its native width.
			mMaximalZoomIn = scaleW;

			if (maxScale > 1/mMaximalZoomIn) {
				maxScale = 1/mMaximalZoomIn;
			}
			// The factors to use as the initial zoom level
			// when the Activity is started.
			if (1/scaleW < maxScale) {
				mMaxScaleX = scaleW;
			} else {
				mMaxScaleX = maxScale;
			}

			if (1/scaleH < maxScale) {
				mMaxScaleY = scaleH;
			} else {
				mMaxScaleY = maxScale;
			}

			// The x scale is kept at least as large as the y scale, so mScaleDiff is never
			// negative.
			if (mMaxScaleY > mMaxScaleX) {
				float temp = mMaxScaleX;
				mMaxScaleX = mMaxScaleY;
				mMaxScaleY = temp;
			}

			mScaleDiff = mMaxScaleX - mMaxScaleY;

			reCalculateMatrix(tmpPage);
		} catch (NullPointerException e) {
			Log.e("AbstractBaseState", "Updating the Matrix failed");
		}

	}


	/**
	 * Re-calculates the matrix so that the current page
	 * keeps it's ratio during rotation, dragging and other touch
	 * activity. 
	 * @param page
	 * the current page.
	 */
	public void reCalculateMatrix(Page page) {

		mCalculationMatrix.getValues(mMatrixValues);

		// The y scale is tied to the x scale minus the fixed difference, which keeps the page
		// ratio while zooming.
		mMatrixValues[Y_SCALE] = mMatrixValues[X_SCALE]-mScaleDiff;
		// ALWAYS ENSURE THE ZOOM LEVEL FOR THE PAGE.
		ensureZoomLevel();

		// Not drawing the page outside the window boundaries
		ensureWithinBorders(page);

		mCalculationMatrix.setValues(mMatrixValues);

	}


	/**
	 * Ensure the zoom level for resizing the page.
	 */
	private void ensureZoomLevel() {
		// At minimal zoom the page snaps to the left edge and to the vertical space at the top.
		if (mMatrixValues[X_SCALE] < mMaxScaleX) {
			mMatrixValues[X_SCALE] = mMaxScaleX;
			mMatrixValues[X_COORDS] = 0;
		}
		if (mMatrixValues[Y_SCALE] < mMaxScaleY) {
			mMatrixValues[Y_SCALE] = mMaxScaleY;
			mMatrixValues[Y_COORDS] = mReaderStateHelper.getVerticalSpace();
		}
		// The x scale never exceeds 1; past it, the scale and position return to the last stored
		// values.
		if (mMatrixValues[X_SCALE] > 1) {
			mMatrixValues[X_SCALE] = 1;
			mMatrixValues[Y_SCALE] = 1 - mScaleDiff;
			mMatrixValues[X_COORDS] = mLastTopLeftX;
			mMatrixValues[Y_COORDS] = mLastTopLeftY;
		}
		mCalculationMatrix.setValues(mMatrixValues);

		// Stores the clamped translation for the next time the zoom passes 1.
		mLastTopLeftX = mMatrixValues[X_COORDS];
		mLastTopLeftY = mMatrixValues[Y_COORDS];
	}


	/**
	 * Ensure correct position of page, not exceeding the borders.
	 * 
	 * @param page
	 * Current page being drawn.
	 */
	private void ensureWithinBorders(Page page) {
		// The left edge may sit at most the horizontal space in from the screen edge.
		if (mMatrixValues[X_COORDS] > mReaderStateHelper.mHorizontalSpace) {
			mMatrixValues[X_COORDS] = mReaderStateHelper.mHorizontalSpace;
		}

		// The rightmost x so that the scaled page still reaches the right screen edge.
		float xBottom = mReaderStateHelper.mWidth
				- (mMatrixValues[X_SCALE]*mReaderStateHelper.mWidth
						* mMaximalZoomIn);
		if (mMatrixValues[X_COORDS] < xBottom) {
			mMatrixValues[X_COORDS] = xBottom;
		}

		if ((mMatrixValues[Y_COORDS] <
				(mReaderStateHelper.mHeight - (mMatrixValues[Y_SCALE] * page.getBitmap().getHeight())))) {
			mMatrixValues[Y_COORDS] =
					(mReaderStateHelper.mHeight - (mMatrixValues[Y_SCALE] * page.getBitmap().getHeight()));
		}

		float max = 0;

		// With a non-zero vertical space, a page shorter than the screen is centred vertically. A
		// zero space pins the top at 0.
		if (mReaderStateHelper.getVerticalSpace() != 0) {
			max = (mReaderStateHelper.mHeight -
					(mMatrixValues[Y_SCALE] * page.getBitmap().getHeight())) / 2;
			max = Math.max(max, 0);
		}

		if ((mMatrixValues[Y_COORDS] > max)) {
			mMatrixValues[Y_COORDS] = max;
		}
	}


	/** Helper method, to ckeck current zoom level */
	public static boolean isZoomed(){

		// Up to 5 percent above the minimal scales still counts as not zoomed.
		if (mMatrixValues[X_SCALE] <= mMaxScaleX*1.05f
				&& mMatrixValues[Y_SCALE] <= mMaxScaleY*1.05f){
			return false;
		}
		return true;
	}

	/**
	 * Free resources of a specified page in the cache.
	 * 
	 * @param number 
	 * Cache index of the page to free resources for.
	 */
	public static void freePage(int number) {
		// only valid cache indices
		synchronized (mPages) {
			if (number >= 0 && number < mPages.length) {
				if(mPages[number] != null){
					mPages[number].deinitialize();
				}
			}
		}
	}

	/** Calculates the distance between the first two fingers touched */
	public static float calcDistance(MotionEvent event) {
		float distance = 0;

		// Returns 0 unless exactly two pointers are down.
		if (event.getPointerCount() == 2) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			distance = FloatMath.sqrt(x * x + y * y);
		}

		return distance;

	}

	/** Calculates the point in the middle of the first two fingers touched */
	public static PointF getMiddlePoint(MotionEvent event) {

		PointF middlePoint = null;

		// Returns null for a null event or when exactly two pointers are not down, so callers must
		// check before use.
		if (event != null && event.getPointerCount() == 2) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			middlePoint =  new PointF(x/2,y/2);
		}

		return middlePoint;
	}

	/**
	 * Determines whether a given page is drawable for the page cache
	 * in this case this means that this page is in the range of valid
	 * pages for the current layout and it contains a valid bitmap object
	 * @param pageNumber
	 * Proposed page number which shall be verified for being drawable
	 * @return
	 * True if page is drawable
	 */
	public boolean isDrawable(int pageNumber){
		if (pageNumber >= 0
				&& mPages.length > pageNumber
				&& mPages[pageNumber] != null
				&& mPages[pageNumber].isDrawable())
		{
			return true;
		}
		else
			return false;
	}

}
