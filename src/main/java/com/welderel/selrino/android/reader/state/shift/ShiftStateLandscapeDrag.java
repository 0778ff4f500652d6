package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Provides all calculations necessary for the drag state.
 */
public class ShiftStateLandscapeDrag extends AbstractShiftStateLandscape {

    private static final String LOG_TAG = "ReaderStateLandscapeDrag";

    /** cache of the Motion Matrix values */
    private final float[] mMatrixValues = new float[9];

    /**
     * Matrix to store the current zoom state
     */
    private Matrix mTmpMatrix = null;

    /**
     * Creates a new instance of this class. Only copies the reference to the Readers SurfaceView.
     */
    public ShiftStateLandscapeDrag(ReaderView surface) {
        super(surface);
    }

    @Override
    public void init() {
        Log.w(LOG_TAG, "SHIFT DRAG");
        // create a instance of the drawing matrix for this state and
        // copy all necessary parameters
        mTmpMatrix = new Matrix(mZoomMatrix);
        mView.redraw();
    }

    @Override
    public void doDraw(Canvas canvas) {
        mTmpMatrix.getValues(mMatrixValues);

        // draw the current page
        if (mPages[2] != null && mPages[2].getBitmap() != null && !mPages[2].getBitmap().isRecycled()) {
            canvas.drawBitmap(mPages[2].getBitmap(), mTmpMatrix, mPaint);
        }

        // draw the next page
        if (mPages[3] != null && mPages[3].getBitmap() != null && !mPages[3].getBitmap().isRecycled()) {
            // The next page is placed right after the current one: its scaled width is added to
            // the x translation.
            mMatrixValues[Matrix.MTRANS_X] += mPages[3].getBitmap().getWidth() * mMatrixValues[Matrix.MSCALE_X];
            // This changes mTmpMatrix, but updateStatus rebuilds it from mZoomMatrix.
            mTmpMatrix.setValues(mMatrixValues);
            canvas.drawBitmap(mPages[3].getBitmap(), mTmpMatrix, mPaint);
        }
    }

    /**
     * Handles the gestures:
     * - single touch moves the pages
     * - a second finger switches to pinch zoom
     */
    @Override
    public boolean handleTouch(MotionEvent motionEvent) {
        // create gesture detector the first time
        if (mGestureDetector == null) mGestureDetector = new CustomGestureDetector(new CustomGestureListener(mView));
        // forward touch to gesture detection
        mGestureDetector.onTouchEvent(motionEvent);

        // store the current values
        mCalculationMatrix.set(mZoomMatrix);
        // view event touches based on flags
        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(mCalculationMatrix);
                mStartPoint.set(motionEvent.getX(), motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
                mSavedMatrix.set(mCalculationMatrix);
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are applied against the matrix saved on ACTION_DOWN so the drag does not
                // add up on each event.
                mCalculationMatrix.set(mSavedMatrix);
                mCalculationMatrix.postTranslate(motionEvent.getX() - mStartPoint.x,
                        motionEvent.getY() - mStartPoint.y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldDist = calcDistance(motionEvent);
                // A second finger switches to zoom only when more than 10 pixels from the first,
                // so a nearly touching pair does not give a tiny base distance.
                if (mOldDist > 10f) {
                    mSavedMatrix.set(mCalculationMatrix);
                    mMiddlePoint = getMiddlePoint(motionEvent);
                    switchState(15);
                }
                break;

            default:
                break;
        }

        // Limits the matrix against the first ready page; if neither page is ready it is left
        // unchanged.
        if (mPages[2] != null && mPages[2].mIsReady) {
            reCalculateMatrix(mPages[2]);
        } else if (mPages[3] != null && mPages[3].mIsReady) {
            reCalculateMatrix(mPages[3]);
        }

        // set the new matrix for any manipulation but we are currently in drag mode
        mZoomMatrix.set(mCalculationMatrix);
        return true;
    }

    /**
     * Triggers State change.
     */
    @Override
    public void switchState(int newState) {
        switch (newState) {
            case 8:
                // Unlike the other states, this one creates a new state object each time rather
                // than using the cache.
                mView.mReaderState = new ShiftStateLandscapeInitial(mView);
                break;

            case 15:
                mView.mReaderState = new ShiftStateLandscapeZoom(mView);
                break;

            default:
                break;
        }

    }

    /**
     * Takes over the current zoom matrix and requests a redraw.
     */
    @Override
    public void updateStatus() {
        mTmpMatrix = new Matrix(mZoomMatrix);
        mView.redraw();
    }
}
