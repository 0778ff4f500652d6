/*
 * Holds the current portrait page still while a context menu overlay is shown, and passes touches
 * to a gesture detector. A confirmed single tap that the overlay consumes hides it and returns to
 * state 0. A long press moves the overlay to the press point when the reader view allows it at
 * that x.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStatePortraitContextMenu extends AbstractShiftStatePortrait {

	/** Log cat tag. */
	private static final String LOG_TAG = "ReaderStatePortraitContextMenu";

	/** Gesture detector for single taps and long presses. */
	private GestureDetector mGD = null;
	
	
	public ShiftStatePortraitContextMenu(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
	}

	
	@Override
	public void init() {
	}

	
	@Override
	public void doDraw(Canvas canvas) {
		if (isDrawable(PAGE_CURRENT)) {
			mModifiedDrawMatrix.set(mDrawMatrix);
			mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace());
			canvas.drawBitmap(mPages[PAGE_CURRENT].getBitmap(), mModifiedDrawMatrix, mPaint);
		} else {
			// No page is ready yet, so frames keep being requested until it is.
			mView.redraw();
		}
	}

	
	@Override
	public boolean handleTouch(MotionEvent touchEvent) {
		// Initialize the gesture detector
        if (mGD == null) {
            mGD = new GestureDetector(new ContextMenuGestureListener());
        }
        // Wrap touch event to GestureDetector
        mGD.onTouchEvent(touchEvent);	
        // This always returns true so the rest of the gesture keeps arriving here.
        return true;
	}

	
	@Override
	public void switchState(int newState) {
		mView.mReaderState = getNewState(newState, mView);
	}

	
	@Override
	public void updateStatus() {
	}

	/**
	 * Single taps are confirmed only after the double-tap window has passed, so a tap is never
	 * taken as half of a double tap.
	 */
	private class ContextMenuGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	super.onSingleTapConfirmed(e);

            if (mView.mReaderActivity.mContextMenuOverlay != null) {
            	// The state changes only when the overlay reports that it handled the tap.
            	// Otherwise the menu stays open and this state remains.
            	if (mView.mReaderActivity.mContextMenuOverlay.handleTouch(e)) {
            		// context menu is consuming the event
            		mView.mReaderActivity.mContextMenuOverlay.hide();
            		
            		// when the context menu is hidden
            		// restore current state 
            		ShiftStatePortraitContextMenu.this.switchState(0);
            	}
            }
            
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        	super.onLongPress(e);

            if (mView.mReaderActivity.mContextMenuOverlay != null) {
            	// The x position alone decides whether the menu may move there; y is used only for
            	// placement.
            	if (mView.mReaderActivity.mReaderView.isToShowContextMenu(e.getX())) {
            		mView.mReaderActivity.mContextMenuOverlay.moveTo(e.getX(), e.getY());
            	}
            }
        }
    }

}
