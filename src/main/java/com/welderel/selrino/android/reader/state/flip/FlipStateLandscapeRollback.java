/*
 * Animates a partly turned landscape page back to its start after a release on the same side, then
 * returns to the initial state. updateStatus moves the fold each tick with growing speed, and
 * doDraw paints both pages with the turning page on top. Touch input is ignored throughout.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStateLandscapeRollback extends BaseLandscapeFlipState {

	public FlipStateLandscapeRollback(ReaderView surfaceView) {
		super(surfaceView);
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (this.isDrawable(2)) {
			canvas.drawBitmap(this.mPages[2].getBitmap(), this.mReaderStateHelper.mWidth / 2 - this.mPages[2].getBitmap().getWidth(), this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
		}
		if (this.isDrawable(3)) {
			canvas.drawBitmap(this.mPages[3].getBitmap(), this.mReaderStateHelper.mWidth / 2, this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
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
		return false;
	}

	@Override
	public void updateStatus() {
		if (this.mTurnForward) {
			// Each step is 20 plus an acceleration that grows by 3 per tick, so from acceleration
			// a the steps are a+20, a+23, a+26. This goes on until the fold passes the right
			// margin (width minus horizontal space), or the left margin when turning back.
			this.mReaderStateHelper.mToTouchX += this.mTurningAcceleration + 20;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX > this.mReaderStateHelper.mWidth - this.mReaderStateHelper.mHorizontalSpace) {
				this.switchState(8);
			}
		} else {
			this.mReaderStateHelper.mToTouchX -= this.mTurningAcceleration + 20;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX < this.mReaderStateHelper.mHorizontalSpace) {
				this.switchState(8);
			}
		}
	}


	@Override
	public void switchState(int nextState) {
		// Only code 8 is handled; it installs a new FlipStateLandscapeInitial, whose init sets the
		// start page again.
		switch (nextState) {
		case 8:
			this.mView.mReaderState = new FlipStateLandscapeInitial(this.mView);
			break;
		}
	}
}
