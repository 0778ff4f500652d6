/*
 * Finishes a single-page portrait turn after release. updateStatus slides the fold off screen with
 * growing speed and then commits the new page. doDraw paints the current page at the horizontal
 * margin with the turning page over it.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStatePortraitAnimation extends BasePortraitFlipState {

	public FlipStatePortraitAnimation(ReaderView surfaceView) {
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
		return false;
	}

	@Override
	public void updateStatus() {
		if (this.mTurnForward) {
			// A forward turn moves the fold left until it passes -width, and a backward turn moves
			// it right until it passes width. Each step adds 20 plus an acceleration that grows by
			// 3 per tick.
			this.mReaderStateHelper.mToTouchX -= this.mTurningAcceleration + 20;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX < -this.mReaderStateHelper.mWidth) {
				this.switchState(0);
			}
		} else {
			this.mReaderStateHelper.mToTouchX += this.mTurningAcceleration + 20;
			this.mTurningAcceleration += 3;
			if (this.mReaderStateHelper.mToTouchX > this.mReaderStateHelper.mWidth) {
				this.switchState(0);
			}
		}
	}

	@Override
	public void switchState(int nextState) {
		switch (nextState) {
		case 0:
			// The page slots shift only if the neighbouring page exists. Either way, the
			// document's current page number is then taken from slot 2 before the initial state is
			// installed.
			Document doc = this.mView.mReaderActivity.getDocument();
			if (this.mTurnForward) {
				if (doc.pageExists(doc.getCurrentPageNumber() + 1)) {
					this.switchToNext();
				}
			} else {
				if (doc.pageExists(doc.getCurrentPageNumber() - 1)) {
					this.switchToPrevious();
				}
			}
			doc.setCurrentPageNumber(this.mPages[2].getPageNumber());
			this.mView.mReaderState = new FlipStatePortraitInitial(this.mView);
			break;
		}
	}
}
