/*
 * Runs the landscape reader while the context menu overlay is shown. It draws the two-page spread
 * without any turning overlay and passes touches to a gesture detector. A confirmed single tap
 * that the overlay handles hides the menu and returns to a fresh initial state. A long press moves
 * the overlay when the reader view allows a menu at that x. updateStatus does nothing here.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStateLandscapeContextMenu extends BaseLandscapeFlipState {

    /**
     * Created on the first touch and then reused for this state object.
     */
    private GestureDetector mGD = null;

    public FlipStateLandscapeContextMenu(ReaderView readerSurfaceView) {
        super(readerSurfaceView);
        Log.w("STATE TYPE", "LCONTEXT");
    }

    @Override
    public void init() {

    }

    @Override
    public void doDraw(Canvas canvas) {

        if (isDrawable(2)) {
            canvas.drawBitmap(mPages[2].getBitmap(), (mReaderStateHelper.mWidth / 2)
                    - mPages[2].getBitmap().getWidth(), mReaderStateHelper.getVerticalSpace(), mPaint);
        }
        if (isDrawable(3)) {
            canvas.drawBitmap(mPages[3].getBitmap(), (mReaderStateHelper.mWidth / 2), mReaderStateHelper.getVerticalSpace(),
                    mPaint);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent touchEvent) {
        // set up single tap and long press handling
        if (mGD == null) {
            // The listener is an inner class so that it can reach mView and switchState.
            mGD = new GestureDetector(new ContextMenuGestureListener());
        }

        mGD.onTouchEvent(touchEvent);
        // Every touch is reported as consumed, whatever the detector makes of it.
        return true;
    }

    @Override
    public void switchState(int requestedStateNumber) {

        switch (requestedStateNumber) {
            case 8:
                mView.mReaderState = new FlipStateLandscapeInitial(mView);
                break;

        }
    }

    private class ContextMenuGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            super.onSingleTapConfirmed(e);

            // hide menu and switch back to initial state
            if (mView.mReaderActivity.mContextMenuOverlay != null) {
                // Only a tap that the overlay itself handles closes the menu. Any other tap leaves
                // both the menu and the state unchanged.
                if (mView.mReaderActivity.mContextMenuOverlay.handleTouch(e)) {
                    mView.mReaderActivity.mContextMenuOverlay.hide();
                    switchState(8);
                }
            }
            return true;
        }


        @Override
        public void onLongPress(MotionEvent e) {
            // Long press for context menu
            super.onLongPress(e);

            // update context menu position
            if (mView.mReaderActivity.mContextMenuOverlay != null) {
                // The menu stays in this state and only moves to the press position.
                if (mView.mReaderActivity.mReaderView.isToShowContextMenu(e.getX())) {
                    mView.mReaderActivity.mContextMenuOverlay.moveTo(e.getX(), e.getY());
                }
            }
        }

    }

    @Override
    public void updateStatus() {



    }


}
