/*
 * Tracks a finger dragging a landscape page. ACTION_MOVE stores x in mTouchX, updateStatus copies
 * it into mToTouchX, and doDraw paints the spread with the turn at that position. On release or
 * cancel, the half of the screen where the finger ended decides between completing the turn in the
 * animation state and rolling it back.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStateLandscapeFollowTouch extends BaseLandscapeFlipState {

    public FlipStateLandscapeFollowTouch(ReaderView readerSurfaceView) {
        super(readerSurfaceView);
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

        if (mTurnForward) {
            drawTurnToNext(canvas, mDrawMatrix);
        } else {
            drawTurnToPrevious(canvas, mDrawMatrix);
        }

    }

    @Override
    public boolean handleTouch(MotionEvent touchEvent) {
        // The shared gesture detector sees each event first; its result is ignored here.
        mGestureDetector.onTouchEvent(touchEvent);

        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // while turning back or forward - depending on decision area decide whether to roll
                // back or perform turn
                if (mTurnForward && touchEvent.getX() < (mReaderStateHelper.mWidth / 2)) {
                    switchState(9);
                } else if (!mTurnForward && touchEvent.getX() > (mReaderStateHelper.mWidth / 2)) {
                    switchState(9);
                } else {
                    switchState(12);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Only stored here. The drawn fold follows once updateStatus copies it into
                // mToTouchX.
                mReaderStateHelper.mTouchX = (int) touchEvent.getX();
                // do nothing-update screen at next draw event
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            // in these cases should not occur - catch them in default case
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            default:
                break;
        }
        return true;
    }

    @Override
    public void switchState(int requestedStateNumber) {

        // Each transition installs a newly created state. Number 11 replaces this state with a
        // fresh follow-touch state.
        switch (requestedStateNumber) {
            case 12:

                mView.mReaderState = new FlipStateLandscapeRollback(mView);
                break;
            case 11:
                mView.mReaderState = new FlipStateLandscapeFollowTouch(mView);
                break;
            case 9:
                mView.mReaderState = new FlipStateLandscapeAnimation(mView);
                break;

        }
    }

    @Override
    public void updateStatus() {
        // Moves the fold to the latest touch position for the next draw.
        mReaderStateHelper.mToTouchX = mReaderStateHelper.mTouchX;
    }


}
