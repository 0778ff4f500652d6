package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Provides all calculations necessary for the Follow touch overlay.
 *
 */
public class ShiftStateLandscapeFollowTouch extends AbstractShiftStateLandscape {

	/**
	 * Creates a new instance of this class.
	 */
	public ShiftStateLandscapeFollowTouch(ReaderView surface) {
		super(surface);

		init();
	}

	@Override
	public void init() {
		mView.redraw();
	}

	/**
	 * Draw method
	 * 
	 * @param canvas the canvas to draw on
	 */
	@Override
	public void doDraw(Canvas canvas) {
		drawTurn(canvas);
		
		// and redraw
		mView.redraw();
	}

	/**
	 * Moves the pages with the finger and decides on release how to go on.
	 */
	@Override
	public boolean handleTouch(MotionEvent motionEvent) {
		boolean result = true;
		// forward touch to gesture detection
		mGestureDetector.onTouchEvent(motionEvent);

		// getAction() is compared without a mask, so pointer events with an index do not match any
		// case.
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_MOVE:
			mReaderStateHelper.mCurrentOffsetX = motionEvent.getX() - mReaderStateHelper.mStartX;
			// Returns false during moves and true on release or cancel.
			result = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
            // Release decides the turn: a forward pull released left of the middle (x < 400 on an
            // 800 wide screen) completes with state 9, otherwise state 12 is used.
            if (mTurnForward && motionEvent.getX() < mReaderStateHelper.mWidth / 2f) {
				// the user has pulled the page past the middle
                switchState(9);
			} else if (!mTurnForward && motionEvent.getX() > mReaderStateHelper.mWidth / 2f) {
				// the user has pulled the page past the middle
                switchState(9);
			} else {
				// the page was not pulled far enough
                switchState(12);
			}
			break;
		}

		return result;
	}

	/**
	 * This method is called when the state gets changed. The new state instance is
	 * created based on the provided new state parameter.
	 */
	@Override
	public void switchState(int newState) {
        mView.mReaderState = getNewState(newState, mView);
	}

	@Override
	public void updateStatus() {
        mReaderStateHelper.mToTouchX = mReaderStateHelper.mTouchX;
	}

}
