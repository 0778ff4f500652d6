package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Pinch-zoomed landscape spread. A double tap or releasing a pointer while not zoomed returns to
 * state 8.
 */
public class ShiftStateLandscapeZoom extends AbstractShiftStateLandscape {

	/** Log cat tag. */
	private static final String LOG_TAG = "ReaderStateLandscapeZoom";

	/** Gesture detector for double tap */
	private GestureDetector mGD = null;

	/**
	 * For double tap detection. The time delta between two single clicks
	 * must be smaller than this value. (time precision is ms)
	 */
	private static final long DOUBLE_CLICK_MILLIS_DURATION = 200;
	
	private Matrix mTmpMatrix;
	
	private final float[] mMatrixValues = new float[9];
	
	public ShiftStateLandscapeZoom(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		
		init();
	}

	
	@Override
	public void init() {
		mTmpMatrix = new Matrix(mZoomMatrix);
		mView.redraw();
	}

	
	@Override
	public void doDraw(Canvas canvas) {
		mTmpMatrix.getValues(mMatrixValues);
		
		if (isDrawable(2)) {
			canvas.drawBitmap(mPages[2].getBitmap(), mTmpMatrix, mPaint);
		}
		
		if (isDrawable(3)) {
			// The right page is placed directly after the scaled width of the left page. This
			// changes mMatrixValues, which getValues refills at the next draw.
			mMatrixValues[Matrix.MTRANS_X] += mPages[3].getBitmap().getWidth() * mMatrixValues[Matrix.MSCALE_X];
			mTmpMatrix.setValues(mMatrixValues);
			canvas.drawBitmap(mPages[3].getBitmap(), mTmpMatrix, mPaint);
		}
		
		mView.redraw();
	}

	
	@Override
	public boolean handleTouch(MotionEvent touchEvent) {
		// Initialize the gesture detector
		if (mGD == null) {
			mGD = new GestureDetector(new DoubleTapListener());
		}

		if (!mGD.onTouchEvent(touchEvent)) {
			mCalculationMatrix.set(mZoomMatrix);

			switch (touchEvent.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_UP:
				if (!isZoomed()) {
					switchState(8);
					return true;
				}
				break;

			case MotionEvent.ACTION_DOWN:
				long currentTime = System.currentTimeMillis();
				// A manual double-tap check on ACTION_DOWN, alongside the detector's onDoubleTap;
				// either one exits zoom.
				if (currentTime - mlastSingleTap < DOUBLE_CLICK_MILLIS_DURATION) {
					// Double tap detected, back to init state.
					updateMatrix();
					switchState(8);
				} else {
					mSavedMatrix.set(mCalculationMatrix);
					mStartPoint.set(touchEvent.getX(), touchEvent.getY());
					switchState(14);
				}
				mlastSingleTap = currentTime;
				break;

			case MotionEvent.ACTION_MOVE:
				float newDist = calcDistance(touchEvent);

				if (newDist > 10f) {
					mCalculationMatrix.set(mSavedMatrix);
					// The ratio to the gap when the pinch started; scale is relative to the saved
					// matrix, so repeated moves do not compound.
					float scale = newDist / mOldDist;
					mCalculationMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
				}
				break;

			case MotionEvent.ACTION_UP:
				switchState(14);
				return true;
			default:
				break;
			}

			// work on pages
			if (mPages[2] != null && mPages[2].mIsReady) {
				reCalculateMatrix(mPages[2]);
			} else if (mPages[3] != null && mPages[3].mIsReady) {
				reCalculateMatrix(mPages[3]);
			}



			mZoomMatrix.set(mCalculationMatrix);
		}

		mView.redraw();
		return true;
	}

	
	@Override
	public void switchState(int newState) {
		
		switch (newState) {
		case 8:
			// Marks the cached initial state so it keeps its vertical offset and ignores the first
			// drag.
			if (mView.mReaderStateCache[8] != null) {
				((ShiftStateLandscapeInitial) 
						mView.mReaderStateCache[8]).mFromZoom = true; 
			}
			break;
		
		}
		
		mView.mReaderState = getNewState(newState, mView);
	}

	
	@Override
	public void updateStatus() {
		// A fresh copy, so doDraw's changes to the translation never leak into mZoomMatrix.
		mTmpMatrix = new Matrix(mZoomMatrix);
	}
	
	
	/**
	 * Leaves the zoomed-in state on a double tap.
	 */
	private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			super.onDoubleTap(e);
			updateMatrix();
			ShiftStateLandscapeZoom.this.switchState(8);
			return true;
		}
	}
	
}
