/*
 * Entry state of a landscape page turn. It places the fold at the margin on the turning side,
 * loads pages, and animates the fold toward the finger. Once the fold reaches the finger, control
 * passes to the follow-touch state (11). A release before that goes to the animation state (9) or
 * the rollback state (12), depending on which half of the screen the finger ends on.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStateLandscapeToTouch extends BaseLandscapeFlipState {

	public FlipStateLandscapeToTouch(ReaderView surfaceView) {
		super(surfaceView);
		this.init();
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
	public void init() {
		// init runs from the constructor. The fold starts at the right margin for a forward turn
		// and at the left margin for a backward turn.
		if (this.mTurnForward) {
			this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mWidth - this.mReaderStateHelper.mHorizontalSpace;
		} else {
			this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mHorizontalSpace;
		}

		this.loadPage(this.mView.mReaderActivity.getDocument());
	}

	@Override
	public boolean handleTouch(MotionEvent e) {
		this.mGestureDetector.onTouchEvent(e);
		// The unmasked action is compared, so only plain ACTION_UP, ACTION_CANCEL and ACTION_MOVE
		// values match.
		switch (e.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.w("TOUCHX", "" + e.getX());
			// A forward turn completes if released left of centre and a backward one if released
			// right of centre; any other release rolls back.
			if (this.mTurnForward && e.getX() < this.mReaderStateHelper.mWidth / 2) {
				this.switchState(9);
			} else if (!this.mTurnForward && e.getX() > this.mReaderStateHelper.mWidth / 2) {
				this.switchState(9);
			} else {
				this.switchState(12);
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
		// The fold moves toward mTouchX with steps that grow by 3 per tick. Once it reaches or
		// passes the finger, the state switches to 11 and the fold is set onto the touch position,
		// so any overshoot from the last step is dropped.
		if (this.mReaderStateHelper.mToTouchX < this.mReaderStateHelper.mTouchX) {
			this.mReaderStateHelper.mToTouchX += this.mTurningAcceleration;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX >= this.mReaderStateHelper.mTouchX) {
				this.switchState(11);
				this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mTouchX;
			}
		} else {
			this.mReaderStateHelper.mToTouchX -= this.mTurningAcceleration;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX <= this.mReaderStateHelper.mTouchX) {
				this.switchState(11);
				this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mTouchX;
			}
		}
	}

	@Override
	public void switchState(int nextState) {
		switch (nextState) {
		case 8:
			this.mView.mReaderState = new FlipStateLandscapeInitial(this.mView);
			break;
		case 11:
			this.mView.mReaderState = new FlipStateLandscapeFollowTouch(this.mView);
			break;
		case 9:
			this.mView.mReaderState = new FlipStateLandscapeAnimation(this.mView);
			break;
		case 12:
			this.mView.mReaderState = new FlipStateLandscapeRollback(this.mView);
			break;
		}
	}
}
