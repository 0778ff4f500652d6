/*
 * Shows the current two-page spread while a context menu overlay is open, and routes touches
 * through a gesture detector. doDraw places slots 2 and 3 side by side around the screen centre
 * and requests another frame each time. A confirmed single tap that the overlay handles hides it
 * and leaves via state 8; a long press moves the overlay to the pressed point.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Provides all calculations necessary for the Context Menu Mode in Landscape mode
 * 
 */
public class ShiftStateLandscapeContextMenu extends AbstractShiftStateLandscape {

    /**
     * Created lazily on the first touch in handleTouch, so it stays null until then.
     */
    private GestureDetector mGD = null;

    /**
     * Creates a new instance of this class.
     */
    public ShiftStateLandscapeContextMenu(ReaderView surface) {
        super(surface);
    }

    @Override
    public void init() {
    }

    @Override
    public void doDraw(Canvas canvas) {
        // current page
        if (isDrawable(2)) {
            mModifiedDrawMatrix.set(mDrawMatrix);
            // Shifts the current page left of the centre by its own width so its right edge meets
            // the middle; with width 1280 and page width 600 it starts at x 40.
            mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mWidth / 2 - mReaderStateHelper.mPageWidth, mReaderStateHelper.getVerticalSpace());
            canvas.drawBitmap(mPages[2].getBitmap(), mModifiedDrawMatrix, mPaint);
        }

        // next page
        if (isDrawable(3)) {
            mModifiedDrawMatrix.set(mDrawMatrix);
            // The next page starts at the centre, at x 640 in the same example.
            mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mWidth / 2, mReaderStateHelper.getVerticalSpace());
            canvas.drawBitmap(mPages[3].getBitmap(), mModifiedDrawMatrix, mPaint);
        }

        // and redraw
        mView.redraw();
    }

    @Override
    public boolean handleTouch(MotionEvent motionEvent) {
        // create gesture detector the first time
        if (mGD == null) mGD = new GestureDetector(new ContextMenuGestureListener());
		//forward touch to gesture detection
        mGD.onTouchEvent(motionEvent);
        // Every touch is reported as consumed, whatever the detector did with it.
        return true;
    }

    @Override
    public void switchState(int newState) {
        switch (newState) {
            // Only state 8 leaves this state; any other value is ignored.
            case 8:
                mView.mReaderState = getNewState(newState, mView);
                break;

            default:
                break;
        }
    }

    @Override
    public void updateStatus() {
    }

    /**
     * Simple Gesture Listener for the Context Menu State
     */
    private class ContextMenuGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			super.onSingleTapConfirmed(e);

			// The menu is hidden only when the overlay accepts the tap; declined taps keep it
			// open.
			if (mView.mReaderActivity.mContextMenuOverlay != null && mView.mReaderActivity.mContextMenuOverlay.handleTouch(e)) {
				mView.mReaderActivity.mContextMenuOverlay.hide();

				ShiftStateLandscapeContextMenu.this.switchState(8);
			}

			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			super.onLongPress(event);

			// move the context menu to the pressed point
			if (mView.mReaderActivity.mContextMenuOverlay != null && mView.mReaderActivity.mReaderView.isToShowContextMenu(event.getX())) {
				mView.mReaderActivity.mContextMenuOverlay.moveTo(event.getX(), event.getY());
			}
		}
	}
}
