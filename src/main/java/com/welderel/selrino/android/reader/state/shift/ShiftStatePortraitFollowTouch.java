/*
 * Moves the current page sideways under the finger and, when the finger lifts, chooses between
 * finishing the turn (state 1) and rolling it back (state 6). Each move sets mCurrentOffsetX to
 * the finger position minus mStartX and redraws. doDraw paints the turn at that offset and keeps
 * requesting frames until the page bitmap is drawable. mTurnForward, the offset and the page
 * number are left for the next state to take over.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStatePortraitFollowTouch extends AbstractShiftStatePortrait {

	/**
	 * Instantiates a new shift state follow touch.
	 * 
	 * @param readerSurfaceView
	 *            the reader surface view
	 */
	public ShiftStatePortraitFollowTouch(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		init();
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (isDrawable(PAGE_CURRENT)) {
			this.drawTurn(canvas, mPages[PAGE_CURRENT].getBitmap());
		} else {
			this.mView.redraw();
		}

	}

	@Override
	public void init() {
		this.mView.redraw();
	}

	@Override
	public boolean handleTouch(MotionEvent event) {

		boolean _ret = false;

		if (mGestureDetector == null) {
			mGestureDetector = new CustomGestureDetector(
					new CustomGestureListener(mView));
		}

		mGestureDetector.onTouchEvent(event);
		
		// state 6: rollback, state 1: completion
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			// Dragging right on the first page, or left on the last, always rolls back, with the
			// direction set to match the offset.
			if (mView.mReaderActivity.getDocument().isFirstPage()
					&& this.mReaderStateHelper.mCurrentOffsetX > 0) {
				this.mTurnForward = false;
				switchState(6);
				_ret = true;
				break;
			}

			else if (mView.mReaderActivity.getDocument().isLastPage()
					&& this.mReaderStateHelper.mCurrentOffsetX < 0) {
				this.mTurnForward = true;
				switchState(6);
				_ret = true;
				break;
			}

			if (this.mTurnForward) {

				// Past half the width the forward turn completes. With width 800, an offset of
				// -300 rolls back and -500 completes.
				if (this.mReaderStateHelper.mCurrentOffsetX < 0) {
					if (this.mReaderStateHelper.mCurrentOffsetX > -mReaderStateHelper.mWidth / 2.0f) {

						switchState(6);
						_ret = true;
						break;
					} else {

						switchState(1);
						_ret = true;
						break;
					}
				} else {
					// Here the finger has carried the page more than a full width the other way,
					// and the offset is reduced by one width, so 900 at width 800 becomes 100. If
					// the drag began left of the view (negative mStartX), the previous page
					// becomes current and the page number drops by one before rolling back.
					if (this.mReaderStateHelper.mCurrentOffsetX > mReaderStateHelper.mWidth) {

						if (this.mReaderStateHelper.mStartX < 0) {
							this.mTurnForward = false;
							this.mReaderStateHelper.mCurrentOffsetX -= mReaderStateHelper.mWidth;
							this.switchToPrevious();
							this.mView.mReaderActivity.getDocument()
									.decreasePageNumberBy(1);
							this.switchState(6);
							_ret = true;
							break;
						}

						this.mReaderStateHelper.mCurrentOffsetX -= mReaderStateHelper.mWidth;
						this.switchState(6);
						_ret = true;
						break;

					} else if (this.mReaderStateHelper.mCurrentOffsetX > mReaderStateHelper.mWidth / 2.0f) {

						this.mTurnForward = false;
						this.switchState(1);
						_ret = true;
						break;
					} else {

						this.mTurnForward = false;
						this.switchState(6);
						_ret = true;
						break;
					}
				}

			} else {
				if (this.mReaderStateHelper.mCurrentOffsetX > 0) {
					if (this.mReaderStateHelper.mCurrentOffsetX < mReaderStateHelper.mWidth / 2.0f) {

						this.switchState(6);
						_ret = true;
						break;
					} else {

						this.switchState(1);
						_ret = true;
						break;
					}
				} else {
					if (this.mReaderStateHelper.mCurrentOffsetX < -mReaderStateHelper.mWidth) {

						// This mirrors the forward case: a start right of the view makes the next
						// page current, raises the number by one and brings the offset back by one
						// width.
						if (this.mReaderStateHelper.mStartX > mReaderStateHelper.mWidth) {
							this.mTurnForward = true;
							this.mReaderStateHelper.mCurrentOffsetX += mReaderStateHelper.mWidth;
							this.switchToNext();
							this.mView.mReaderActivity.getDocument()
									.increasePageNumerBy(1);
							this.switchState(6);
							_ret = true;
							break;
						}
						this.mReaderStateHelper.mCurrentOffsetX += mReaderStateHelper.mWidth;
						this.switchState(6);
						_ret = true;
						break;

					} else if (this.mReaderStateHelper.mCurrentOffsetX > -mReaderStateHelper.mWidth / 2.0f) {
						this.mTurnForward = true;
						this.switchState(6);
						_ret = true;
						break;
					} else {
						this.mTurnForward = true;
						this.switchState(1);
						_ret = true;
						break;
					}
				}
			}

		case MotionEvent.ACTION_MOVE:
			this.mReaderStateHelper.mCurrentOffsetX = event.getX()
					- this.mReaderStateHelper.mStartX;
			this.mView.redraw();
			break;
		default:
			_ret = true;
			this.mView.redraw();
			break;
		}

		// Only move events return false; every other action reports the event as handled.
		return _ret;
	}

	@Override
	public void updateStatus() {
	}

	@Override
	public void switchState(int newState) {

		this.mView.mReaderState = getNewState(newState, this.mView);

	}
}
