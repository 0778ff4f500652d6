package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * The current page is zoomable on every direction inside of the rectangle of the
 * page size. To zoom in and out use a pinch gesture, to pan around the document use a drag/swipe touch event.
 * A double tap will every time reset the page to the correct position to the initial state.
 */
public class FlipStatePortraitZoom extends BasePortraitFlipState {
	private static final long DOUBLE_CLICK_MILLIS_DURATION = 200;
	private static final String LOG_TAG = "ReaderStatePortraitZoom";


	public FlipStatePortraitZoom(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		Log.w(LOG_TAG,"ZOOM");
	}
	
	@Override
	public void init(){
		//nothing todo, all the needed properties have been initialized before switching to zoom
	}

	@Override
	public void doDraw(Canvas canvas) {

		//the current page always displayed in the middle
		if (isDrawable(2)) {
			//draw the current page at the correct position
			canvas.drawBitmap(mPages[2].getBitmap(), mZoomMatrix, mPaint);
		}

	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		mCalculationMatrix.set(mZoomMatrix);
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			long currentTime = System.currentTimeMillis();
			// Two downs within 200 ms count as a double tap and return to the initial state.
			// mlastSingleTap is updated on every down.
			if (currentTime - mlastSingleTap < DOUBLE_CLICK_MILLIS_DURATION) {
				switchState(0);
			} else {
				mSavedMatrix.set(mCalculationMatrix);
				mStartPoint.set(event.getX(), event.getY());
				switchState(2);
			}
			mlastSingleTap = currentTime;
			break;
		// ZOOM when the first two fingers were pressed
		case MotionEvent.ACTION_MOVE:
			float newDist = calcDistance(event);
			if (newDist > 10f) {
				mCalculationMatrix.set(mSavedMatrix);
				// The scale is relative to the gap when the pinch started. For example, with
				// mOldDist 100 and newDist 200, the scale is 2.0.
				float scale = newDist / mOldDist;
				mCalculationMatrix.postScale(scale, scale, mMiddlePoint.x,
						mMiddlePoint.y);
			}
			break;
		// when the last finger was removed
		case MotionEvent.ACTION_UP:
			switchState(2);
			break;
		// when a secondary finger was removed
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting the second finger leaves zoom only when the page is not zoomed.
			if (!isZoomed()) {
				switchState(0);
			}
			break;
		}
		
		//if the current page exists and is ready, set the
		//correct Matrix for rendering
		if ( mPages[2] != null && mPages[2].mIsReady) {
			try{
				reCalculateMatrix(mPages[2]);
			}
			catch(NullPointerException exc){
				Log.e("FlipStatePortraitZoom", "Recalculating the Matrix failed");
				
			}
		}		
		// The matrix is copied back after the recalculation so that the next event and doDraw both
		// use the adjusted matrix.
		mZoomMatrix.set(mCalculationMatrix);
		
		return true;
	}

	@Override
	public void updateStatus() {
		
	}

	@Override
	public void switchState(int newState) {
		switch (newState) {
		case 0:
			mView.mReaderState = new FlipStatePortraitInitial(mView);
			((FlipStatePortraitInitial)mView.mReaderState).mFromZoom = true;
			break;
		case 2:
			mView.mReaderState = new FlipStatePortraitDrag(
					mView);
			break;
		}
	}

}
