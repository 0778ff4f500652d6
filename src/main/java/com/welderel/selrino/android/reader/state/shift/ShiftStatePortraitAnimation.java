/*
 * Finishes a portrait page turn by moving the offset a full width in the turn direction along a
 * decelerating curve over 400 ms. When the offset reaches -width (forward) or +width (backward),
 * switchState(0) steps the document page number by one, shifts the held pages and marks the
 * initial state. Touches are ignored while it runs.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStatePortraitAnimation extends AbstractShiftStatePortrait {

	private long mStartTime = 1;
	private final long mAnimationTime = 400;
	
	private float mStartOffsetX;
	
	private final DecelerateInterpolator mAnim;
	
	
	public ShiftStatePortraitAnimation(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		
		mAnim = new DecelerateInterpolator();
		
		init();
	}

	
	@Override
	public void init() {
		mStartTime = System.currentTimeMillis();
		// Later offsets are computed from this start and the elapsed time, not added frame by
		// frame.
		mStartOffsetX = mReaderStateHelper.mCurrentOffsetX;
		
		mView.redraw();
	}

	
	@Override
	public void doDraw(Canvas canvas) {
		drawTurn(canvas, mPages[PAGE_CURRENT].getBitmap());
		mView.redraw();
	}

	
	@Override
	public boolean handleTouch(MotionEvent touchEvent) {
		return false;
	}

	
	@Override
	public void switchState(int newState) {
		
		switch (newState) {
		case 0:
			// The page number and the held pages move together, so the page drawn in state 0
			// matches the document's current page.
			if (mTurnForward) {
				mView.mReaderActivity.getDocument().increasePageNumerBy(1);
				switchToNext();
			} else {
				mView.mReaderActivity.getDocument().decreasePageNumberBy(1);
				switchToPrevious();
			}
			mReaderStateHelper.mIsInitialState = true;
			break;
		}
		
		mView.mReaderState = getNewState(newState, mView);
	}

	
	@Override
	public void updateStatus() {
		
		if (mTurnForward) {
			// For example, with start -200 and width 600, the target is -800, but the check ends
			// the turn once the offset reaches -600.
			mReaderStateHelper.mCurrentOffsetX = mStartOffsetX + 
					mAnim.getInterpolation(Math.min(mAnimationTime, System.currentTimeMillis() - mStartTime) / (float) mAnimationTime) * -mReaderStateHelper.mWidth;
			if (mReaderStateHelper.mCurrentOffsetX <= -mReaderStateHelper.mWidth) {
				switchState(0);
			} else {
				mView.redraw();
			}
		} else {
			mReaderStateHelper.mCurrentOffsetX = mStartOffsetX + 
					mAnim.getInterpolation(Math.min(mAnimationTime, System.currentTimeMillis() - mStartTime) / (float) mAnimationTime) * mReaderStateHelper.mWidth;
			if (mReaderStateHelper.mCurrentOffsetX >= mReaderStateHelper.mWidth) {
				switchState(0);
			} else {
				mView.redraw();
			}
		}
		
		// This extra request keeps frames coming even on the frame that switches state.
		mView.redraw();
	}

}
