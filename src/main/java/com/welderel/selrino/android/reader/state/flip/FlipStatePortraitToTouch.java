package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * This is the state where the pulling effect of the turning page is moved from the page edge
 * towards the touch position of the user.
 */
public class FlipStatePortraitToTouch extends BasePortraitFlipState {

	public FlipStatePortraitToTouch(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		init();
	}
	
	@Override
	public void init(){
		// calculate the destination coordinates the finger should be dragged
		// before the user may move its finger along the screen
		if (mTurnForward) {
			mReaderStateHelper.mToTouchX = mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace;
		} else {
			mReaderStateHelper.mToTouchX = mReaderStateHelper.mHorizontalSpace;
		}		
	}

	@Override
	public void doDraw(Canvas canvas) {
		//the current page always displayed in the middle
		if (isDrawable(2)) {
		canvas.drawBitmap(mPages[2].getBitmap(),
				mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace(), mPaint);
		}

		// after the dragging process display the pulling effect
		if (mTurnForward) {
			drawTurnToNext(canvas,mDrawMatrix);
		} else {
			drawTurnToPrevious(canvas,mDrawMatrix);
		}

	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		// mGestureDetector is assumed to be non-null, as the initial state created it before
		// switching here.
		mGestureDetector.onTouchEvent(event);
		// This switch uses the raw action without a mask, so pointer actions carrying an index
		// fall through unhandled.
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// the finger was removed from the screen
			Log.w("TOUCHX", event.getX() + "");
			// Releasing past the middle in the turn direction finishes the turn with the animation
			// state; otherwise the page rolls back.
			if (mTurnForward) {
				if (event.getX() < mReaderStateHelper.mWidth / 2) {
					switchState(1);
				}
				else {
					switchState(6);
				}
			} else {
				if (event.getX() > mReaderStateHelper.mWidth / 2) {
					switchState(1);
				}
				else {
					switchState(6);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// remember the current touch position
			mReaderStateHelper.mTouchX = (int) event.getX();
			break;
		}
		return true;
	}

	@Override
	public void updateStatus() {
		// change the position of the pulling effect
		if (mReaderStateHelper.mToTouchX < mReaderStateHelper.mTouchX) {
			mReaderStateHelper.mToTouchX += mTurningAcceleration;
			mTurningAcceleration += 3; // acceleration
			if (mReaderStateHelper.mToTouchX >= mReaderStateHelper.mTouchX) {
				switchState(5);
				mReaderStateHelper.mToTouchX = mReaderStateHelper.mTouchX; // because of the delay,
													// the user finger may
													// be already moved && the
													// pulling window must not
													// be moved away
			}
		} else {
			mReaderStateHelper.mToTouchX -= mTurningAcceleration;
			mTurningAcceleration += 3; // acceleration
			if (mReaderStateHelper.mToTouchX <= mReaderStateHelper.mTouchX) {
				switchState(5);
				mReaderStateHelper.mToTouchX = mReaderStateHelper.mTouchX; // because of the delay,
													// the user finger may
													// be already moved && the
													// pulling window must not
													// be moved away
			}
		}
	}

	@Override
	public void switchState(int newState) {
		switch (newState) {
		case 5:
			mView.mReaderState = new FlipStatePortraitFollowTouch(
					mView);
			break;
		case 1:
			mView.mReaderState = new FlipStatePortraitAnimation(mView);
			break;
		case 6:
			mView.mReaderState = new FlipStatePortraitRollback(
					mView);
			break;
		case 0:
			mView.mReaderState = new FlipStatePortraitInitial(
					mView);
			break;
		}
	}

}
