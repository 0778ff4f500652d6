/*
 * Shows the two-page landscape spread at rest and turns touches into switches to other reader
 * states. init resets the offset, drops both cached scaled bitmaps and starts a background thread
 * that sends a scroll message, stores the last opened page, prepares the overlay buttons and then
 * lets doDraw show them. doDraw draws each ready page once through the draw matrix, keeps a
 * prescaled copy and draws that copy on later frames. handleTouch maps quick swipes, slow drags
 * and a second finger to states 9, 11 and 15, and switchState recycles both cached copies whenever
 * the state is left.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.reader.view.ResourceButtonOverlay;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;

import java.util.HashMap;

public class ShiftStateLandscapeInitial extends AbstractShiftStateLandscape {

	/** Set when coming back from the zoom state. */
	public boolean mFromZoom = false;
	
	/** Cached temporary bitmaps per page for faster drawing. */
	private Bitmap mCachedBitmapLeft = null;
	/**
	 * A null cache means the next doDraw draws from the source bitmap and builds the scaled copy.
	 */
	private Bitmap mCachedBitmapRight = null;
	
	/** Start timing for motion. */
	private long mStartTime;
	
	/** Should the overlay buttons be drawn? */
	private volatile boolean mDisplayOverlays;
	
	public ShiftStateLandscapeInitial(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		
		init();
	}

	
	@Override
	public void init() {
		// This is volatile because the thread started below sets it while the drawing code reads
		// it. Buttons stay hidden until that thread has prepared them.
		mDisplayOverlays = false;
		
		setStartPage(mView.mReaderActivity.getDocument());
		
		// In every other case the helper keeps the vertical space it already holds, so returning
		// from zoom does not reset it.
		if (mView.mReaderActivity.mMenuLayout.getVisibility() != View.VISIBLE && !mFromZoom) {
			mReaderStateHelper.setVerticalSpace(-1);
		}
		updateMatrix();
		
		// The thread runs alongside the rest of init, so the caches are cleared and a redraw is
		// asked for before the overlays are ready. Pages are shown without buttons until
		// mDisplayOverlays turns true.
		new Thread() {
			@Override
			public void run() {

				/* 
				 * we need the message + the handler to run the showing of the overlay buttons in a
				 * different thread
				 */
				Message msg = new Message();
                // arg1 selects the handler action and arg2 carries the page number to scroll to.
                msg.arg1 = Constants.HANDLER_MESSAGE_SCROLL_TO;
                
				msg.arg2 = mView.mReaderActivity.getDocument().getCurrentPageNumber();
				mView.mReaderActivity.mHandler.sendMessage(msg);
				Log.d("DEBUG", "::run:: send handler message from shiftInit");

				/*
				 * making sure to cache the page we are on now 
				 * (meaning after we finished the rotation of the phone) on the db
				 * note: this needs to be run after setStartPage from above.
				 */
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(
						mView.mReaderActivity.getDocument().mId, mView.mReaderActivity.getDocument().getCurrentPageNumber());
				
				
                /*
                 * setting overlay buttons to be displayed. they are being drawn in the doDraw function
                 */
				mView.mReaderActivity.setButtonsOverlays();
				
				// It is set only after setButtonsOverlays has returned, so doDraw never starts
				// drawing buttons before that call has finished.
				mDisplayOverlays = true;
				
				/* redraw the page */
				updateMatrix();

				/* FLURRY LOGGING */
				HashMap<String,String> param = new HashMap<String,String>();
				param.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
				param.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));    					
				FlurryHelper.logEvent("reader_show_page", FlurryHelper.collectParams(param));
				/* END FLURRY LOGGING */
				
				
			}
		}.start();
		
		/* Force redraw of background images */
		mCachedBitmapLeft = null;
		mCachedBitmapRight = null;
		
		// A zero offset means the spread is at rest, with no partial turn showing.
		mReaderStateHelper.mCurrentOffsetX = 0;
		
		// This stays true until switchState leaves for state 9, 11, 13 or 15.
		mReaderStateHelper.mIsInitialState = true;
		
		ReaderActivity.mReactOnTouchEvents = true;
		
		mView.redraw();
	}

	
	@Override
	public void doDraw(Canvas canvas) {

		// Filtering smooths the pages when the matrix scales them.
		mPaint.setFilterBitmap(true);
		
		try {
		
			// Slot 2 is drawn as the left page at the horizontal space, and slot 3 as the right
			// page at half the width.
			if (isDrawable(2)) {
				if (mCachedBitmapLeft == null) {
					mModifiedDrawMatrix.set(mDrawMatrix);
					mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace());
					canvas.drawBitmap(mPages[2].getBitmap(), mModifiedDrawMatrix, mPaint);					
					// The copy is sized by the matrix scale factors, so later frames draw it with
					// a plain offset and no matrix. For example, a 1000 by 1400 bitmap at scale
					// 0.5 gives a 500 by 700 copy.
					mCachedBitmapLeft = Bitmap.createScaledBitmap(
							mPages[2].getBitmap(), 
							(int) (mPages[2].getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]), 
							(int) (mPages[2].getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]), 
						true);
					// Another frame is requested so the next frame draws from the new cached copy.
					mView.redraw();
				} else {
					// The copy is already scaled, so only the offsets are applied here.
					canvas.drawBitmap(mCachedBitmapLeft, mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace(), mPaint);
				}
			}
			
			if (isDrawable(3)) {
				if (mCachedBitmapRight == null) {
					mModifiedDrawMatrix.set(mDrawMatrix);
					// The right page starts at half the view width, while the left one starts at
					// the horizontal space.
					mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mWidth / 2, mReaderStateHelper.getVerticalSpace());
					canvas.drawBitmap(mPages[3].getBitmap(), mModifiedDrawMatrix, mPaint);
					mCachedBitmapRight = Bitmap.createScaledBitmap(
							mPages[3].getBitmap(), 
							(int) (mPages[3].getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]), 
							(int) (mPages[3].getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]), 
						true);
					mView.redraw();
				} else {
					canvas.drawBitmap(mCachedBitmapRight, mReaderStateHelper.mWidth / 2, mReaderStateHelper.getVerticalSpace(), mPaint);
				}
			}
	
		} catch (Exception e) {
			/* Redraw pages when available. */
			mView.redraw();
		}
		
		/* Draw the overlay buttons on top of the pages */
		if (mView.mReaderActivity.mResourceButtonOverlays != null && mDisplayOverlays) {
            for (ResourceButtonOverlay playButtonOverlay : mView.mReaderActivity.mResourceButtonOverlays) {
            	if (playButtonOverlay != null && playButtonOverlay.mOverlayBitmap != null) {
            		// A true result from the overlay's own doDraw requests another frame.
            		if (playButtonOverlay.doDraw(canvas, 0, 0)) {
            			mView.redraw();
            		}
            		// Overlays are drawn after both pages so they sit on top, with the top-left
            		// corner at mCenterX, mCenterY and no paint.
            		canvas.drawBitmap(
            		playButtonOverlay.mOverlayBitmap, 
            		playButtonOverlay.mCenterX,
            		playButtonOverlay.mCenterY,
            		null);
            	}
            }
        }
		
	}

	
	@Override
	public boolean handleTouch(MotionEvent touchEvent) {

		// Initialize the gesture detector
        if (mGestureDetector == null) {
            // The detector is created on the first touch and then reused. Each event goes to it
            // before the state's own handling.
            mGestureDetector = new CustomGestureDetector(new CustomGestureListener(mView));
        }
        // Wrap touch event to GestureDetector
        mGestureDetector.onTouchEvent(touchEvent);
		
		// mTouchX is updated for every action, so the ACTION_MOVE checks always compare the latest
		// x with mStartX.
		mReaderStateHelper.mTouchX = (int) touchEvent.getX();
		
		switch (touchEvent.getAction() & MotionEvent.ACTION_MASK) {
		
		/* First finger down. */
		case MotionEvent.ACTION_DOWN:
			mReaderStateHelper.mStartX = (int) touchEvent.getX();
			mReaderStateHelper.mStartY = (int) touchEvent.getY();

			mStartTime = System.currentTimeMillis();
			break;
		
		/* Last finger up. */
		case MotionEvent.ACTION_UP:
			
			// Only gestures of at most 200 ms count as swipes; longer ones end with no action
			// here.
			long endTime = System.currentTimeMillis();
			
			/* Accept only short motions for turning pages. */
			if (endTime - mStartTime <= 200) {
				
				int distX = mReaderStateHelper.mStartX - (int) touchEvent.getX();
				int distY = mReaderStateHelper.mStartY - (int) touchEvent.getY();
				
				/* Compute speed of motion. */
				long dur = endTime - mStartTime;
				// Speed is in pixels per second: for example, 120 px in 200 ms is 600 px/s, above
				// the 300 threshold. If down and up fall in the same millisecond, dur is 0 and any
				// nonzero distance gives an infinite speed.
				if (Math.abs(distX) / (dur / 1000f) > 300f) {
					/* Turn if a fast enough swipe was detected. */
					Document doc = mView.mReaderActivity.getDocument();
					// A negative distX means the finger moved right, which turns back if a
					// previous page exists. mStartX is set to the full width for a backward turn,
					// or to zero for a forward one, before state 9.
					if (distX < 0 && doc.pageExists(doc.getCurrentPageNumber() - 1)) {
						mTurnForward = false;
						mReaderStateHelper.mCurrentOffsetX = 0;
						mReaderStateHelper.mStartX = mReaderStateHelper.mWidth;
						switchState(9);
					} else if (distX > 0 && doc.pageExists(doc.getCurrentPageNumber() + 1)) {
						mTurnForward = true;
						mReaderStateHelper.mCurrentOffsetX = 0;
						mReaderStateHelper.mStartX = 0;
						switchState(9);
					}
				} else if (!mIsPreview) {
					/* Open / close overlay gallery. */
					if (Math.abs(distY) / (dur / 1000f) > 300) {
						// This is reached only when the horizontal speed was too low and the view
						// is not a preview. A swipe upward shows the gallery and a swipe downward
						// hides it.
						if (distY > 0) {
							mView.mReaderActivity.showOverlayGallery();
						} else {
							mView.mReaderActivity.hideOverlayGallery();
						}
					}
				}
					
			}
			
			/* Gesture finished. */
			mFromZoom = false;
			
			break;
		
		/* Scrolling motion. */
		case MotionEvent.ACTION_MOVE:
			
			if (!mFromZoom) {
				
				/* Check for long motions over the entire screen. */
				if (System.currentTimeMillis() - mStartTime > 200) {
					// A drag starts only after 200 ms and past 2% of the width; for example, a
					// width of 1280 needs more than 25.6 px. mStartX is reset to the current x so
					// state 11 measures from here.
					if (mReaderStateHelper.mStartX < mReaderStateHelper.mTouchX - (mReaderStateHelper.mWidth * 0.02f)) {
						/* Move finger to right (back). */
						Document doc = mView.mReaderActivity.getDocument();
						if (doc.pageExists(doc.getCurrentPageNumber() - 1)) {
							mTurnForward = false;
							mReaderStateHelper.mStartX = (int) touchEvent.getX();
							switchState(11);
						}
					} else if (mReaderStateHelper.mStartX > mReaderStateHelper.mTouchX + (mReaderStateHelper.mWidth * 0.02f)) {
						/* Move finger to left (forward). */
						Document doc = mView.mReaderActivity.getDocument();
						// A forward drag goes ahead if either of the next two pages exists, while
						// a backward drag checks only the previous page.
						if (doc.pageExists(doc.getCurrentPageNumber() + 1) || 
								doc.pageExists(doc.getCurrentPageNumber() + 2)) {
							mTurnForward = true;
							mReaderStateHelper.mStartX = (int) touchEvent.getX();
							switchState(11);
						}
					}
				}
				
			}
			
			break;
		
		/* Second finger down. */
		case MotionEvent.ACTION_POINTER_DOWN:
			
			/* Remember current matrix values. */
			mZoomMatrix.set(mDrawMatrix);
			// The zoom matrix starts from the same offsets used to draw the left page, so zooming
			// begins from the spread as shown.
			mZoomMatrix.postTranslate(mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.getVerticalSpace());
			mLastTopLeftY = mReaderStateHelper.getVerticalSpace();
			
			/* Zoom motion. */
			mOldDist = calcDistance(touchEvent);
			// Fingers closer than 10 px do not start a zoom. mOldDist is the baseline that the
			// zoom state divides by.
			if (mOldDist > 10) {
				mSavedMatrix.set(mZoomMatrix);
				mMiddlePoint = getMiddlePoint(touchEvent);
				switchState(15);
			}
			
			break;

		}
		
		return true;
	}

	
	@Override
	public void switchState(int newState) {
		
		// States 9 and 11 also close the context menu at once. All four listed states clear the
		// initial-state flag.
		switch (newState) {
		case 9:
			
			if (mView.mReaderActivity.mContextMenuOverlay != null) {
				mView.mReaderActivity.mContextMenuOverlay.hideNow();
			}
			
			mReaderStateHelper.mIsInitialState = false;
			
			break;
			
		case 11:
			
			if (mView.mReaderActivity.mContextMenuOverlay != null) {
				mView.mReaderActivity.mContextMenuOverlay.hideNow();
			}
			
			mReaderStateHelper.mIsInitialState = false;
			
			break;
			
		case 13:
			
			mReaderStateHelper.mIsInitialState = false;
			
			break;
			
		case 15:
			
			mReaderStateHelper.mIsInitialState = false;
			
			break;
			
		}
		
		// Once the next state is in place, both cached copies are recycled and nulled, so this
		// state rebuilds them the next time it draws.
		mView.mReaderState = getNewState(newState, mView);
		
		if (mCachedBitmapLeft != null) {
			mCachedBitmapLeft.recycle();
			mCachedBitmapLeft = null;
		}
		
		if (mCachedBitmapRight != null) {
			mCachedBitmapRight.recycle();
			mCachedBitmapRight = null;
		}
		
	}

	
	/**
	 * No per-frame update is needed while the spread is at rest.
	 */
	@Override
	public void updateStatus() {
	}

}
