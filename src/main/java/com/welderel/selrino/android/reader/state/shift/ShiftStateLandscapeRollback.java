/*
 * Animates a partly dragged landscape turn back to rest. init records the start time and offset.
 * updateStatus moves mCurrentOffsetX toward zero along a decelerating curve over 400 ms, and
 * switches to state 8 once the offset reaches or crosses zero. doDraw draws the turn and requests
 * the next frame every time, and a touch during the animation resumes dragging in state 11.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStateLandscapeRollback extends AbstractShiftStateLandscape {

	private long mStartTime;
	/**
	 * This is the rollback length in ms. The interpolator input is clamped to 1 once this time has
	 * passed.
	 */
	private final long mAnimationTime = 400;
	
	/**
	 * Each frame is computed from this starting offset rather than added to the current value, so
	 * the curve stays tied to the elapsed time.
	 */
	private float mStartOffsetX;
	
	private final DecelerateInterpolator mAnim;
	
	
	public ShiftStateLandscapeRollback(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		
		mAnim = new DecelerateInterpolator();
		
		init();
	}

	
	@Override
	public void init() {
		mStartTime = System.currentTimeMillis();
		mStartOffsetX = mReaderStateHelper.mCurrentOffsetX;
		
		mView.redraw();
	}

	
	@Override
	public void doDraw(Canvas canvas) {
		drawTurn(canvas);
		
		mView.redraw();
	}

	
	@Override
	public boolean handleTouch(MotionEvent touchEvent) {
		
		if (touchEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// A tap during rollback catches the page. Past a quarter width it is treated as
			// already turned: the page index changes and the offset is rebased by one width before
			// dragging resumes in state 11.
			if (mTurnForward && mReaderStateHelper.mCurrentOffsetX < 0) {
				/* Turning forward. */
				if (mView.mReaderActivity.getDocument().isLastPage()) {
					/* Last page reached. */
					return true;
				}
				if (mReaderStateHelper.mCurrentOffsetX > - mReaderStateHelper.mWidth / 4) {
					// The start is shifted by the offset so that touch x minus start x equals the
					// current offset, which keeps the page under the finger.
					mReaderStateHelper.mStartX = (int) (touchEvent.getX() - mReaderStateHelper.mCurrentOffsetX);
				} else {
					// For example, with width 800 and offset -300 (past -200), the pages advance
					// by two and the offset becomes 500. Dragging then continues as a backward
					// turn from the new pages.
					mTurnForward = false;
					
					switchToNext();
					mView.mReaderActivity.getDocument().increasePageNumerBy(2);
					mReaderStateHelper.mCurrentOffsetX += mReaderStateHelper.mWidth;
					
					mReaderStateHelper.mStartX = (int) (touchEvent.getX() - mReaderStateHelper.mCurrentOffsetX);
					
					loadPage(mView.mReaderActivity.getDocument());
				}
				switchState(11);
			} else if (!mTurnForward && mReaderStateHelper.mCurrentOffsetX > 0) {
				/* Turning backward. */
				if (mView.mReaderActivity.getDocument().isFirstPage()) {
					/* First page reached. */
					return true;
				}
				if (mReaderStateHelper.mCurrentOffsetX < mReaderStateHelper.mWidth / 4.0f) {
					mReaderStateHelper.mStartX = (int) (touchEvent.getX() - mReaderStateHelper.mCurrentOffsetX);
				} else {
					mTurnForward = true;
					
					switchToPrevious();
					mView.mReaderActivity.getDocument().decreasePageNumberBy(2);
					mReaderStateHelper.mCurrentOffsetX -= mReaderStateHelper.mWidth;
					
					mReaderStateHelper.mStartX = (int) (touchEvent.getX() - mReaderStateHelper.mCurrentOffsetX);
					
					loadPage(mView.mReaderActivity.getDocument());
				}
				switchState(11);
			}
		}
		
		mView.redraw();
		
		return true;
	}

	
	@Override
	public void switchState(int newState) {
		mView.mReaderState = getNewState(newState, mView);
	}

	
	@Override
	public void updateStatus() {
		
		// A forward turn has a negative offset that grows toward zero. For example, with start
		// -300 and width 800, the offset would reach 500 at full time, but the >= 0 check stops at
		// the zero crossing.
		if (mTurnForward) {
			mReaderStateHelper.mCurrentOffsetX = mStartOffsetX + 
					mAnim.getInterpolation(Math.min(mAnimationTime, System.currentTimeMillis() - mStartTime) / (float) mAnimationTime) * mReaderStateHelper.mWidth;
			if (mReaderStateHelper.mCurrentOffsetX >= 0) {
				switchState(8);
			} else {
				mView.redraw();
			}
		} else {
			mReaderStateHelper.mCurrentOffsetX = mStartOffsetX + 
					mAnim.getInterpolation(Math.min(mAnimationTime, System.currentTimeMillis() - mStartTime) / (float) mAnimationTime) * -mReaderStateHelper.mWidth;
			// The mirror case: a positive offset shrinks toward zero and stops once it reaches or
			// passes it.
			if (mReaderStateHelper.mCurrentOffsetX <= 0) {
				switchState(8);
			} else {
				mView.redraw();
			}
		}
	}

}
