package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.reader.view.ResourceButtonOverlay;
import com.welderel.selrino.android.util.Constants;

/**
 * This is the initial reader state where the document is displayed and any touch events can trigger a turn
 * action within the document.
 */
public class FlipStatePortraitInitial extends BasePortraitFlipState {
	
	/**
	 * Tag for this class's own log lines; the fling diagnostics use a separate tag.
	 */
	private static final String LOG_TAG = "FlipStatePortraitInitial";
	
	private int mStartX;
	private int mStartY;
	private long mStartTime; 
	/**
	 * Set by the zoom state right after construction so that the first moves after leaving zoom do
	 * not start a page drag; cleared on the next ACTION_UP.
	 */
	public boolean mFromZoom = false;
	/**
	 * Stays false until the background thread has built the button overlays, so doDraw skips them
	 * until then.
	 */
	private volatile boolean mDisplayOverlays;

	public FlipStatePortraitInitial(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		init();
	}
	
	@Override
	public void init(){
		mDisplayOverlays = false;
		setStartPage(mView.mReaderActivity.getDocument());
		//check out the right position and size of the current page
		updateMatrix();
		
		// Runs off the calling thread: it posts a message with arg1 2 and the current page number,
		// stores the last opened page and builds the overlays, and only then enables overlay
		// drawing.
		new Thread(){
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = Constants.HANDLER_MESSAGE_SCROLL_TO;
				msg.arg2 = mView.mReaderActivity.getDocument().getCurrentPageNumber();
				mView.mReaderActivity.mHandler.sendMessage(msg);
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mView.mReaderActivity.getDocument().mId, mView.mReaderActivity.getDocument().getCurrentPageNumber());
				mView.mReaderActivity.setButtonsOverlays();
				mDisplayOverlays = true;
			}
		}.start();

		
		// Marks the helper as idle; every switchState branch below clears this flag again.
		mReaderStateHelper.mIsInitialState = true;
		ReaderActivity.mReactOnTouchEvents = true;
	}

	@Override
	public void doDraw(Canvas canvas) {
		// Index 2 of mPages is the current page; the drawables at other indices are neighbouring
		// pages.
		if (isDrawable(2)) {
			//the current page always displayed in the middle
			canvas.drawBitmap(mPages[2]
					.getBitmap(), mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace(), mPaint);
			
			if (mView.mReaderActivity.mResourceButtonOverlays != null && mDisplayOverlays) {
				for (ResourceButtonOverlay playButtonOverlay : mView.mReaderActivity.mResourceButtonOverlays) {
					if(playButtonOverlay != null){
						if(playButtonOverlay.mOverlayBitmap != null){
							// Overlay positions are page-relative, so the page's horizontal and
							// vertical offsets are added.
							canvas.drawBitmap(playButtonOverlay.mOverlayBitmap, playButtonOverlay.mCenterX + mReaderStateHelper.mHorizontalSpace, playButtonOverlay.mCenterY + mReaderStateHelper.getVerticalSpace(), null);
						}
					}
				}
			}	
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		// check for double taps to zoom
		// check for swipes to flip backwards and forwards
		if (mGestureDetector == null) {
			// Created lazily on the first touch and then kept for later events.
			mGestureDetector = new CustomGestureDetector(
					new CustomGestureListener(mView));
		}
		mGestureDetector.onTouchEvent(event);
		mReaderStateHelper.mToTouchX = (int) event.getX();
		mReaderStateHelper.mToTouchY = (int) event.getY();
		// The touch and target positions start equal; a fling below may then move the target to an
		// edge.
		mReaderStateHelper.mTouchX = mReaderStateHelper.mToTouchX;
		mReaderStateHelper.mTouchY = mReaderStateHelper.mToTouchY;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// the user placed the first finger on the screen
			mStartX = mReaderStateHelper.mToTouchX;
			mStartY = mReaderStateHelper.mToTouchY;
			mStartTime = System.currentTimeMillis();
			break;
		case MotionEvent.ACTION_UP:
			// no finger left on the screen
			long endTime = System.currentTimeMillis();
			// Only touches released within 200 ms count as a fling or a swipe.
			if (endTime - mStartTime <= 200) {
				int distX = mStartX - (int) event.getX();
				int distY = mStartY - (int) event.getY();
				long dur = endTime - mStartTime;
				Log.e("FLINGING", distX + "::" + distY + "::" + dur + "::"
						+ (Math.abs(distX) / (dur / 1000.0F)));
				// A horizontal fling needs more than 300 px/s and more than 25 px. For example, 60
				// px in 100 ms gives 600 px/s. A zero duration divides by 0.0F and gives Infinity,
				// not an exception.
				if ( (Math.abs(distX) / (dur / 1000.0F) )  > 300.0f && Math.abs(distX) > 25 ){
					// A rightward fling (distX < 0) turns back; the target is set to the left
					// edge, or to the full width when turning forward.
					if( distX<0 ){
						mTurnForward = false;
						mReaderStateHelper.mToTouchX = 0;
					}
					else{
						mTurnForward = true;
						mReaderStateHelper.mToTouchX = mReaderStateHelper.mWidth;
					}
					
					
					
					switchState(1);
				}
				else if (! mIsPreview) {
					//if not in preview.
					if (  (( Math.abs(distY) / (dur / 1000.0F) )  > 300.0f ) ){
						if (distY > 0) {
							if (mReaderStateHelper.getVerticalSpace() > 0) {
								mView.mReaderActivity.showOverlayGallery();
							}
						} else if (mReaderStateHelper.getVerticalSpace() < ((mReaderStateHelper.mHeight - mReaderStateHelper.mPageHeight)/2)) {
							mView.mReaderActivity.hideOverlayGallery();
						}
					}
				}
			}
			mFromZoom = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// the user placed the second finger on the screen
			if (mReaderStateHelper.getVerticalSpace() > 0) {
				mZoomMatrix.set(mDrawMatrix);
				mZoomMatrix.postTranslate(mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace());
				mLastTopLeftY = mReaderStateHelper.getVerticalSpace();
				mOldDist = calcDistance(event);
				if (mOldDist > 10f) {
					// start double touch operation
					mSavedMatrix.set(mZoomMatrix);
					mMiddlePoint = getMiddlePoint(event);
					switchState(3);
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only after 200 ms and a move of more than 2% of the width. For
			// example, on a 1000 px screen it must move more than 20 px.
			if (!mFromZoom && System.currentTimeMillis() - mStartTime > 200) {
				//if we are too slow we don't want the click  
				if (mStartX < mReaderStateHelper.mTouchX - mReaderStateHelper.mWidth * 0.02f
						|| mStartX > mReaderStateHelper.mTouchX + mReaderStateHelper.mWidth * 0.02f) {
					Document doc = mView.mReaderActivity.getDocument();
					// A start on the left half turns back if a previous page exists. If no page is
					// found, the right-half check still runs, so a start exactly at the middle can
					// turn either way.
					if (mStartX <= mReaderStateHelper.mWidth / 2 ) {
						if (doc.pageExists(doc.getCurrentPageNumber() - 1)) {
							// the user starts turning the page to the left
							mTurnForward = false;
							// switch to a state that follows the touch events
							switchState(4);
							//dont check the other if
							break;
						}
					} 
					if (mStartX >= mReaderStateHelper.mWidth / 2) {
						if (doc.pageExists(doc.getCurrentPageNumber() + 1)) {
							// the user starts turning the page to the right
							mTurnForward = true;
							// switch to a state that follows the touch events
							switchState(4);
						}
					}
				}
			}
			break;
		}

		//if the current page exists and is ready, set the
		//correct Matrix for rendering
		if ( mPages[2] != null && mPages[2].mIsReady) {
			// A NullPointerException while recalculating is logged and ignored, so touch handling
			// keeps going.
			try{
				reCalculateMatrix(mPages[2]);
			}
			catch(NullPointerException exc){
				Log.e(LOG_TAG, "Recalculating the Matrix failed");
				
			}
		}
		return true;
	}


	@Override
	public void updateStatus() {

	}

	@Override
	public void switchState(int newState) {
		switch (newState) {
		case 1:
			mView.mReaderState = new FlipStatePortraitAnimation(mView);
			mReaderStateHelper.mIsInitialState = false;
			break;
		case 3:
			mView.mReaderState = new FlipStatePortraitZoom(
					mView);
			mReaderStateHelper.mIsInitialState = false;
			break;
		case 7:
			mView.mReaderState = new FlipStatePortraitContextMenu(mView);
			mReaderStateHelper.mIsInitialState = false;
			break;
		case 4:
			mView.mReaderState = new FlipStatePortraitToTouch(
					mView);
			mReaderStateHelper.mIsInitialState = false;
			break;
		}
	}


}
