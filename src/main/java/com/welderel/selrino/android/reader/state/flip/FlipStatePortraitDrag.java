/*
 * Portrait state for panning a zoomed page. Each move shifts the zoom matrix by the finger's
 * offset since ACTION_DOWN. A second finger far enough from the first hands over to the zoom
 * state. Work is done on mCalculationMatrix, copied from mZoomMatrix at the start of each event
 * and copied back at the end, while mSavedMatrix holds the matrix at the start of the gesture.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStatePortraitDrag extends BasePortraitFlipState {

	private final static String LOG_TAG = "ReaderStatePortraitDrag";

	public FlipStatePortraitDrag(ReaderView surfaceView) {
		super(surfaceView);
		Log.w(LOG_TAG, "DRAG");
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (this.isDrawable(2)) {
			// The page is drawn through mZoomMatrix rather than at a fixed position.
			canvas.drawBitmap(this.mPages[2].getBitmap(), mZoomMatrix, this.mPaint);
		}
	}

	@Override
	public void init() {}

	@Override
	public boolean handleTouch(MotionEvent e) {
		if (this.mGestureDetector == null) {
			this.mGestureDetector = new CustomGestureDetector(new CustomGestureListener(this.mView));
		}

		this.mGestureDetector.onTouchEvent(e);

		this.mCalculationMatrix.set(mZoomMatrix);

		switch (e.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			this.mSavedMatrix.set(this.mCalculationMatrix);
			this.mStartPoint.set(e.getX(), e.getY());
			break;
		case MotionEvent.ACTION_UP:
			this.mSavedMatrix.set(this.mCalculationMatrix);
			break;
		case MotionEvent.ACTION_MOVE:
			// The offset is applied to the matrix saved at touch down, not the last move, so
			// shifts do not add up: a finger 30 px right of its start always gives a 30 px shift.
			this.mCalculationMatrix.set(this.mSavedMatrix);
			this.mCalculationMatrix.postTranslate(e.getX() - this.mStartPoint.x, e.getY() - this.mStartPoint.y);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only when the two pointers are more than 10 px apart; the saved
			// matrix and midpoint are kept for the zoom state.
			mOldDist = this.calcDistance(e);
			if (mOldDist > 10f) {
				mSavedMatrix.set(mCalculationMatrix);
				mMiddlePoint = this.getMiddlePoint(e);
				this.switchState(3);
			}
			break;
		}
		// reCalculateMatrix runs on every event once the page is ready. A NullPointerException
		// from it is logged, and the unadjusted matrix is kept.
		if ((this.mPages[2] != null) && this.mPages[2].mIsReady) {
			try {
				this.reCalculateMatrix(this.mPages[2]);
			} catch (NullPointerException ex) {
				Log.e("FlipStatePortraitDrag", "Recalculating the Matrix failed");
			}
		}

		mZoomMatrix.set(this.mCalculationMatrix);

		return true;
	}

	@Override
	public void updateStatus() {
		// No update during this state
	}

	@Override
	public void switchState(int nextState) {
		switch (nextState) {
		case 0:
			this.mView.mReaderState = new FlipStatePortraitInitial(this.mView);
			break;
		case 3:
			this.mView.mReaderState = new FlipStatePortraitZoom(this.mView);
			break;
		}
	}
}
