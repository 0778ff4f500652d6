package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * <h1>Reader Portrait Zoom State Class</h1>
 */
public class ShiftStatePortraitZoom extends AbstractShiftStatePortrait {
    private static final long DOUBLE_CLICK_MILLIS_DURATION = 200L;
    private static final String LOG_TAG = "ReaderStatePortraitZoom";

    private final GestureDetector mGD = null;

    /**
     * <h2>Constructor</h2>
     *
     * @param readerSurfaceView
     *            The parent ReaderView object
     */
    public ShiftStatePortraitZoom(ReaderView readerSurfaceView) {
        super(readerSurfaceView);
    }

    /**
     * <h2>Normal init</h2>
     */
    @Override
    public void init() {
    }

    /**
     * <h2>Zoom State Draw method</h2>
     *
     * @param canvas
     *            The Canvas on which is drawn
     */
    @Override
    public void doDraw(Canvas canvas) {
        if (mPages[PAGE_CURRENT] != null && mPages[PAGE_CURRENT].getBitmap() != null && !mPages[PAGE_CURRENT].getBitmap().isRecycled())
            canvas.drawBitmap(mPages[PAGE_CURRENT].getBitmap(), mZoomMatrix, mPaint);
    }

    /**
     * <h2>Zoom Touch Event Handler</h2>
     */
    @Override
    public boolean handleTouch(MotionEvent lMotionEvent) {

        // The gesture works on a copy of the zoom matrix, so mZoomMatrix only changes once the
        // whole event is handled.
        mCalculationMatrix.set(mZoomMatrix);
        switch (lMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                switchState(2);
                break;
            case MotionEvent.ACTION_DOWN:
                long currentTime = System.currentTimeMillis();
                // Two downs closer than DOUBLE_CLICK_MILLIS_DURATION (200 ms) count as a double
                // tap and leave zoom for state 0.
                if (currentTime - mlastSingleTap < DOUBLE_CLICK_MILLIS_DURATION) {
                    updateMatrix();
                    switchState(0);
                }
                else {
                    // Saving the matrix and start point lets a later drag or pinch be measured
                    // from this touch.
                    mSavedMatrix.set(mCalculationMatrix);
                    mStartPoint.set(lMotionEvent.getX(), lMotionEvent.getY());
                    switchState(2);
                }
                // This is stored on every down, so three quick taps count as two double taps.
                mlastSingleTap = currentTime;

                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (!isZoomed()) {
                    switchState(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // pinch zoom
                float newDist = calcDistance(lMotionEvent);
                // filter scale values
                if (newDist > 10f) {
                    // Scaling always starts again from the saved matrix, so scale factors from
                    // earlier move events do not add up.
                    mCalculationMatrix.set(mSavedMatrix);
                    // The scale is the ratio to mOldDist. With newDist 200 and mOldDist 100 the
                    // scale is 2.0.
                    float scale = newDist / mOldDist;
                    mCalculationMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
                }
                break;
        }
        // if pages are initialized
        if (mPages[PAGE_CURRENT] != null && mPages[PAGE_CURRENT].mIsReady) {
            // A null pointer during recalculation is only logged. The unadjusted calculation
            // matrix is still applied below.
            try {
                reCalculateMatrix(mPages[PAGE_CURRENT]);
            }
            catch (NullPointerException e) {
                Log.e("ShiftStatePortraitZoom", "Recalculating the Matrix failed");
            }
        }
        mZoomMatrix.set(mCalculationMatrix);
        mView.redraw();
        return true;
    }

    /**
     * Switch the current state to another state
     *
     * @param newState
     *            - Int describing the State to switch to
     */
    @Override
    public void switchState(int newState) {
        // Tell the initial state that it is entered from the zoom state

        switch (newState) {
            case 0:
                // The flag is set on the cached initial state before getNewState runs, so the
                // state entered from zoom can see it.
                if (mView.mReaderStateCache[0] != null) {
                    ((ShiftStatePortraitInitial) mView.mReaderStateCache[0]).mFromZoom = true;
                }
                break;
            default:
                break;
        }
        mView.mReaderState = getNewState(newState, mView);
    }

    @Override
    public void updateStatus() {
        // Nothing to do
    }
}
