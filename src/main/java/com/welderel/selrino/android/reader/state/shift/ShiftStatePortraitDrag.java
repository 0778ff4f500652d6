/*
 * Pans the zoomed current page with one finger and hands over to the pinch state when a second
 * finger lands. Each touch event starts from the current zoom matrix and changes a working copy.
 * reCalculateMatrix adjusts that copy against the ready page, and the result is written back to
 * mZoomMatrix and redrawn, so doDraw always paints the latest transform.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStatePortraitDrag extends AbstractShiftStatePortrait{
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = "ReaderStatePortraitDrag";

	/**
	 * Instantiates a new shift state portrait drag.
	 * 
	 * @param readerSurfaceView
	 *            the reader surface view
	 */
	public ShiftStatePortraitDrag(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
	}

	@Override
	public void init() {}

	@Override
	public void doDraw(Canvas canvas) {

		if (mPages[PAGE_CURRENT] != null &&
				mPages[PAGE_CURRENT].getBitmap() != null
				&& !mPages[PAGE_CURRENT].getBitmap().isRecycled()) {
			canvas.drawBitmap(mPages[PAGE_CURRENT].getBitmap(), mZoomMatrix,
					mPaint);
		}
		
	}
	
	@Override
	public boolean handleTouch(MotionEvent event) {
		
		if (mGestureDetector == null) {
			mGestureDetector = new CustomGestureDetector(
					new CustomGestureListener(mView));
		}

		mGestureDetector.onTouchEvent(event);

		// Starting from the current zoom matrix means an event with no case below, such as a
		// second finger lifting, leaves the transform unchanged.
		mCalculationMatrix.set(mZoomMatrix);

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mCalculationMatrix);
			mStartPoint.set(event.getX(), event.getY());
			break;

		case MotionEvent.ACTION_UP:
			mSavedMatrix.set(mCalculationMatrix);
			break;

		case MotionEvent.ACTION_MOVE:
			// Each move rebuilds from the matrix saved at touch-down instead of adding to the last
			// frame, so offsets never pile up. A drag from (100,200) to (130,180) translates by
			// (30,-20).
			mCalculationMatrix.set(mSavedMatrix);
			mCalculationMatrix.postTranslate(event.getX() - mStartPoint.x,
					event.getY() - mStartPoint.y);
			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			mOldDist = calcDistance(event);

			// Fingers less than 10 px apart do not start a pinch.
			if (mOldDist > 10f) {
				mSavedMatrix.set(mCalculationMatrix);
				mMiddlePoint = getMiddlePoint(event);
				// pinch
				switchState(3);
			}

			break;
		}

		if (mPages[PAGE_CURRENT] != null && mPages[PAGE_CURRENT].mIsReady) {
			try {
				// A NullPointerException here is only logged, and the working matrix is still
				// applied below.
				reCalculateMatrix(mPages[PAGE_CURRENT]);
			} catch (NullPointerException e) {
				Log.e("ShiftStatePortraitdDrag",
						"Recalculating the Matrix failed");
			}

		}

		mZoomMatrix.set(mCalculationMatrix);
		mView.redraw();

		return true;
	}

	@Override
	public void switchState(int newState) {

		this.mView.mReaderState = getNewState(newState, this.mView);
	
	}

	@Override
	public void updateStatus() {
		
		
	}

	
}
