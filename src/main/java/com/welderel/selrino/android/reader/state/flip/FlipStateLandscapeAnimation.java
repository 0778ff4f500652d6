/*
 * Animates a landscape page turn after release. Each updateStatus moves mToTouchX toward a screen
 * margin by a growing step, and doDraw paints the two-page spread with the turning overlay at that
 * position. Once the margin is passed, switchState(8) moves the document's page number, rotates
 * the page slots and installs a fresh initial state.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStateLandscapeAnimation extends BaseLandscapeFlipState  {

    public FlipStateLandscapeAnimation(ReaderView readerSurfaceView) {
        super(readerSurfaceView);
    }

    @Override
    public void init() {

    }

    @Override
    public void doDraw(Canvas canvas) {

        if (isDrawable(2)) {
            // The left page is drawn ending at the screen centre and the right page starts at the
            // centre.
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
        // Touches are not handled while the animation runs.
        return false;
    }

    @Override
    public void switchState(int requestedStateNumber) {

        switch (requestedStateNumber) {
            case 8:

                Document doc = mView.mReaderActivity.getDocument();

                // A forward turn advances by a full spread of two pages, but only when that page
                // exists. Otherwise the page number stays as it is, and the state still returns to
                // initial.
                if (mTurnForward) {
                    if (doc.pageExists(doc.getCurrentPageNumber() + 2)) {
                        doc.increasePageNumerBy(2);
                        switchToNext();
                    }
                } else {
                    // Going back prefers two pages. When only the page one back exists, it moves
                    // by one, which reaches a spread that starts at the first available page.
                    if (doc.pageExists(doc.getCurrentPageNumber() - 2)) {
                        doc.decreasePageNumberBy(2);
                        switchToPrevious();
                    } else if (doc.pageExists(doc.getCurrentPageNumber() - 1)) {
                        doc.decreasePageNumberBy(1);
                        switchToPrevious();
                    }
                }


                // A new initial state is created on every finish rather than reused from a cache.
                mView.mReaderState = new FlipStateLandscapeInitial(mView);
                break;

        }
    }

    @Override
    public void updateStatus() {
        if (mTurnForward) {
            // Each tick moves the fold by mTurningAcceleration + 20, and the acceleration grows by
            // 3 per tick. Starting from 0, the steps are 20, 23, 26 and so on.
            mReaderStateHelper.mToTouchX -= mTurningAcceleration + 20;
            mTurningAcceleration += 3;
            // The forward turn ends once the fold passes the left page margin. The backward turn
            // ends past the right margin at mWidth - mHorizontalSpace.
            if (mReaderStateHelper.mToTouchX < mReaderStateHelper.mHorizontalSpace) {
                switchState(8);
            }
        } else {

            mReaderStateHelper.mToTouchX += mTurningAcceleration + 20;
            mTurningAcceleration += 3;

            if (mReaderStateHelper.mToTouchX > mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) {
                switchState(8);
            }

        }
    }

}
