package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * After the document is released and the finger removed from the screen the current page is turned back to its original 
 * not finished state. Between that only an rollback animation is displayed. After the animation is finished, the state switches back
 * to the initial state.
 */
public class FlipStatePortraitRollback extends BasePortraitFlipState {

	
	public FlipStatePortraitRollback(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
	}
	
	@Override
	public void init(){
		//nothing todo here
	}

	@Override
	public void doDraw(Canvas canvas) {
		//the current page always displayed in the middle
		if (isDrawable(2)) {
			canvas.drawBitmap(mPages[2].getBitmap(),
					mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace(), mPaint);
		}

		//draw the turning page in the current direction
		if (mTurnForward) {
			drawTurnToNext(canvas,mDrawMatrix);
		} else {
			drawTurnToPrevious(canvas,mDrawMatrix);
		}

	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		return false;
	}

	@Override
	public void switchState(int newState) {
		// Only state 0 is handled; any other value leaves the current state in place.
		switch (newState) {
		case 0:
			mView.mReaderState = new FlipStatePortraitInitial(
					mView);
			break;

		}
	}

	@Override
	public void updateStatus() {
		// Each frame advances 20 px plus a growing acceleration, which rises by 3 per frame. For
		// example, with acceleration starting at 0 the steps are 20, 23, 26 and so on.
		if (mTurnForward) {
			mReaderStateHelper.mToTouchX = mReaderStateHelper.mToTouchX
					+ mTurningAcceleration + 20;
			mTurningAcceleration += 3;
			// The forward check uses width as its limit and the backward check uses minus width,
			// which are not symmetric.
			if (mReaderStateHelper.mToTouchX > mReaderStateHelper.mWidth) {
				switchState(0);
			}
		} else {
			mReaderStateHelper.mToTouchX = mReaderStateHelper.mToTouchX
					- mTurningAcceleration - 20;
			mTurningAcceleration += 3;
			if (mReaderStateHelper.mToTouchX < -mReaderStateHelper.mWidth) {
				switchState(0);
			}
		}
	}
}
