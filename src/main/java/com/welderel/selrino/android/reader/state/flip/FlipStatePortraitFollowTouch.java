/*
 * Portrait state that tracks the finger during a page turn. ACTION_MOVE records the x position,
 * and each updateStatus sets the fold directly to it. On release or cancel, a forward turn ending
 * left of centre, or a backward turn ending right of centre, goes on to the animation state (1).
 * Any other release goes to the rollback state (6).
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStatePortraitFollowTouch extends BasePortraitFlipState {

	public FlipStatePortraitFollowTouch(ReaderView surfaceView) {
		super(surfaceView);
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (this.isDrawable(2)) {
			canvas.drawBitmap(this.mPages[2].getBitmap(), this.mReaderStateHelper.mHorizontalSpace, this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
		}

		if (this.mTurnForward) {
			this.drawTurnToNext(canvas, this.mDrawMatrix);
		} else {
			this.drawTurnToPrevious(canvas, this.mDrawMatrix);
		}
	}

	@Override
	public void init() {}


	@Override
	public boolean handleTouch(MotionEvent e) {
		this.mGestureDetector.onTouchEvent(e);

		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (this.mTurnForward && e.getX() < this.mReaderStateHelper.mWidth / 2) {
				this.switchState(1);
			} else if (!this.mTurnForward && e.getX() > this.mReaderStateHelper.mWidth / 2) {
				this.switchState(1);
			} else {
				this.switchState(6);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			this.mReaderStateHelper.mTouchX = (int) e.getX();
			break;
		}
		return true;
	}

	@Override
	public void updateStatus() {
		// There is no easing here, so on each tick the fold sits exactly under the finger's last
		// recorded x.
		this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mTouchX;
	}


	@Override
	public void switchState(int nextState) {
		switch (nextState) {
		case 6:
			this.mView.mReaderState = new FlipStatePortraitRollback(this.mView);
			break;
		// Code 5 installs a fresh instance of this same state.
		case 5:
			this.mView.mReaderState = new FlipStatePortraitFollowTouch(this.mView);
			break;
		case 1:
			this.mView.mReaderState = new FlipStatePortraitAnimation(this.mView);
			break;
		}
	}
}
