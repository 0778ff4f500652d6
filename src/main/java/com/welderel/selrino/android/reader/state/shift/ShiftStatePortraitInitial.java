/*
 * Resting state that shows the current page with its resource button overlays and recognises the
 * gestures that leave it. init positions the page and starts a background thread that posts a
 * scroll-to message, stores the last opened page and sets the button overlays before enabling
 * their drawing. handleTouch turns quick horizontal flings into a completed turn (state 1) and
 * slow drags into the follow state (state 5). Vertical flings show or hide the overlay gallery,
 * and a second finger starts a pinch (state 3).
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

public class ShiftStatePortraitInitial extends AbstractShiftStatePortrait {
	/** The Constant LOG_TAG. */
	private static final String LOG_TAG = "ShiftStatePortraitInitial";

	/**
	 * Time of the last touch-down in milliseconds, used to tell flings (200 ms or less) from
	 * drags.
	 */
	private long mStartTime;
	/**
	 * This flag is written by the background thread in init and read by doDraw, so overlays appear
	 * only after setButtonsOverlays has run.
	 */
	private volatile boolean mDisplayOverlays;
	/**
	 * Keeps init from resetting the vertical space and blocks drag detection until the next
	 * touch-up clears it.
	 */
	public boolean mFromZoom = false;
	/**
	 * Pre-scaled copy of the current page, so later frames draw it without a matrix.
	 */
	private Bitmap mCachedBitmap = null;

	/**
	 * Instantiates a new shift state portrait initial.
	 * 
	 * @param readerSurfaceView
	 *            the reader surface view
	 */
	public ShiftStatePortraitInitial(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		init();
	}


	@Override
	public void init() {
		this.mDisplayOverlays = false;
		this.setStartPage(this.mView.mReaderActivity.getDocument());

		if (this.mView.mReaderActivity.mMenuLayout.getVisibility() != View.VISIBLE
				&& !this.mFromZoom) {
			this.mReaderStateHelper.setVerticalSpace(-1);
		}

		this.updateMatrix();
		this.mReaderStateHelper.mCurrentOffsetX = 0;

		new Thread() {
			@Override
			public void run() {
				Message _msg = new Message();
				_msg.arg1 = Constants.HANDLER_MESSAGE_SCROLL_TO;
				_msg.arg2 = mView.mReaderActivity.getDocument()
						.getCurrentPageNumber();
				mView.mReaderActivity.mHandler.sendMessage(_msg);

				SelriNoApplication
						.getDatabaseAdapter()
						.setLastOpenedPage(
								mView.mReaderActivity.getDocument().mId,
								mView.mReaderActivity.getDocument()
										.getCurrentPageNumber());

				mView.mReaderActivity.setButtonsOverlays();
				mDisplayOverlays = true;
				mView.redraw();
			}
		}.start();

		HashMap<String, String> _params = new HashMap<String, String>();

		_params.put("editionId",
				String.valueOf(this.mView.mReaderActivity.getDocument().mId));
		_params.put("pageNumber",
				String.valueOf(this.mView.mReaderActivity.getDocument()
						.getCurrentPageNumber()));

		FlurryHelper.logEvent("reader_show_page", FlurryHelper.collectParams(_params));

		this.mCachedBitmap = null;
		this.mReaderStateHelper.mIsInitialState = true;
		ReaderActivity.mReactOnTouchEvents = true;
		this.mView.redraw();
	}

	/*
	 * Draw the bitmap and the overlays
	 */
	@Override
	public void doDraw(Canvas canvas) {
		if (isDrawable(PAGE_CURRENT)) {

			// On the first frame the page is drawn through the matrix, and a copy is scaled by the
			// matrix's x and y factors, e.g. a 1000 px wide bitmap at scale 0.8 gives an 800 px
			// cache. Later frames then blit the cache at the horizontal and vertical space.
			if (this.mCachedBitmap == null) {
				mModifiedDrawMatrix.set(this.mDrawMatrix);
				mModifiedDrawMatrix.postTranslate(
						this.mReaderStateHelper.mHorizontalSpace,
						this.mReaderStateHelper.getVerticalSpace());

				canvas.drawBitmap(this.mPages[PAGE_CURRENT].getBitmap(),
						mModifiedDrawMatrix, mPaint);

				this.mCachedBitmap = Bitmap.createScaledBitmap(
						this.mPages[PAGE_CURRENT].getBitmap(),
						(int) (this.mPages[PAGE_CURRENT].getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]),
						(int) (this.mPages[PAGE_CURRENT].getBitmap()
								.getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]),
						true);
				this.mView.redraw();
			}

			else {
				canvas.drawBitmap(this.mCachedBitmap,
						this.mReaderStateHelper.mHorizontalSpace,
						this.mReaderStateHelper.getVerticalSpace(), mPaint);
			}

		}

		else {

			// The page is not drawable yet, so frames keep being requested until it is.
			this.mView.redraw();
		}

		if (this.mView.mReaderActivity.mResourceButtonOverlays != null
				&& this.mDisplayOverlays) {

			for (ResourceButtonOverlay _playButtonOverlay : this.mView.mReaderActivity.mResourceButtonOverlays) {

				if (_playButtonOverlay != null
						&& _playButtonOverlay.mOverlayBitmap != null) {

					// A true result from the overlay's own drawing asks for another frame.
					if (_playButtonOverlay.doDraw(canvas,
							this.mReaderStateHelper.mHorizontalSpace,
							this.mReaderStateHelper.getVerticalSpace())) {
						this.mView.redraw();
					}

					canvas.drawBitmap(_playButtonOverlay.mOverlayBitmap,
							_playButtonOverlay.mCenterX + this.mReaderStateHelper.mHorizontalSpace,
							_playButtonOverlay.mCenterY
									+ this.mReaderStateHelper.getVerticalSpace(),
							null);

				}
			}
		}
	}

	@Override
	public boolean handleTouch(MotionEvent event) {

		if (mGestureDetector == null) {
			mGestureDetector = new CustomGestureDetector(
					new CustomGestureListener(mView));
		}

		mGestureDetector.onTouchEvent(event);

		this.mReaderStateHelper.mTouchX = (int) event.getX();

		// state 1: completion, state 5: move, state 3: pinch
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			this.mReaderStateHelper.mStartX = (int) event.getX();
			this.mReaderStateHelper.mStartY = (int) event.getY();
			this.mStartTime = System.currentTimeMillis();
			break;

		case MotionEvent.ACTION_UP:

			long _endTime = System.currentTimeMillis();

			if ((_endTime - this.mStartTime <= 200)  ) {

				int _distX = this.mReaderStateHelper.mStartX
						- (int) event.getX();

				int _distY = this.mReaderStateHelper.mStartY
						- (int) event.getY();

				long _dur = _endTime - this.mStartTime;
				

				// Horizontal speed is distance over seconds: a 100 px swipe in 100 ms gives 1000
				// px/s and, being over 25 px, turns the page. If down and up fall in the same
				// millisecond, the float division gives Infinity, and only the 25 px test decides.
				if (Math.abs(_distX) / (_dur / 1000f) > 300
						&& (Math.abs(_distX) > 25)
						) {

					Document _doc = this.mView.mReaderActivity.getDocument();

					// A negative _distX means the finger moved right, so the previous page is
					// shown. The start offsets begin at 0 here, while a forward turn starts them
					// at the full width.
					if (_distX < 0
							&& _doc.pageExists(_doc.getCurrentPageNumber() - 1)) {

						this.mTurnForward = false;

						this.mReaderStateHelper.mToTouchX = 0;
						this.mReaderStateHelper.mStartX = 0;
						this.switchState(1);

						return true;
					}

					else if (_distX > 0
							&& _doc.pageExists(_doc.getCurrentPageNumber() + 1)) {
						this.mTurnForward = true;

						this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mWidth;
						this.mReaderStateHelper.mStartX = this.mReaderStateHelper.mWidth;
						this.switchState(1);

						return true;
					}

				}

				else if (!mIsPreview && Math.abs(_distY) / (_dur / 1000f) > 300 ) {


					if (_distY > 0) {
						this.mView.mReaderActivity.showOverlayGallery();
					} else {
						this.mView.mReaderActivity.hideOverlayGallery();
					}

				}
			}

			this.mFromZoom = false;
			break;

		case MotionEvent.ACTION_MOVE:

			
			
			long _currentTime = System.currentTimeMillis();
			
			if (!mFromZoom 
					&& _currentTime - this.mStartTime  > 200
					
					) {
				
				// A drag counts only after 200 ms and beyond 2% of the width. With width 800 that
				// is 16 px, so from a start at 400 a touch at 420 enters the follow state for the
				// previous page, if it exists.
				if (this.mReaderStateHelper.mStartX < this.mReaderStateHelper.mTouchX
						- this.mReaderStateHelper.mWidth * 0.02f) {
					Document _doc = this.mView.mReaderActivity.getDocument();

					if (_doc.pageExists(_doc.getCurrentPageNumber() - 1)) {
						this.mTurnForward = false;
						this.switchState(5);

					}

				} else if (this.mReaderStateHelper.mStartX > this.mReaderStateHelper.mTouchX
						+ this.mReaderStateHelper.mWidth * 0.02f) {
					Document _doc = this.mView.mReaderActivity.getDocument();

					if (_doc.pageExists(_doc.getCurrentPageNumber() + 1)) {
						this.mTurnForward = true;
						this.switchState(5);
					}
				}
			}

			break;

		case MotionEvent.ACTION_POINTER_DOWN:

			// The pinch starts from the page's on-screen transform, which is the draw matrix
			// shifted by the same spaces doDraw uses.
			mZoomMatrix.set(this.mDrawMatrix);

			mZoomMatrix.postTranslate(this.mReaderStateHelper.mHorizontalSpace,
					this.mReaderStateHelper.getVerticalSpace());

			this.mLastTopLeftY = this.mReaderStateHelper.getVerticalSpace();

			mOldDist = calcDistance(event);

			if (mOldDist > 10f) {
				mSavedMatrix.set(mZoomMatrix);

				mMiddlePoint = this.getMiddlePoint(event);

				this.switchState(3);
			}

			break;

		}

		if (mPages[PAGE_CURRENT] != null && mPages[PAGE_CURRENT].mIsReady) {

			try {
				this.reCalculateMatrix(mPages[PAGE_CURRENT]);
			} catch (NullPointerException npe) {
				Log.e("ShiftStatePortraitInitial",
						"Recalculating the Matrix failed");
			}

		}

		return true;
	}

	@Override
	public synchronized void switchState(int newState) {
		// Leaving the state clears the initial flag and recycles the cache, so the next entry
		// rebuilds it on its first draw.
		this.mView.mReaderState = getNewState(newState, this.mView);
		this.mReaderStateHelper.mIsInitialState = false;

		if (this.mCachedBitmap != null) {
			this.mCachedBitmap.recycle();
			this.mCachedBitmap = null;
		}
	}

	@Override
	public void updateStatus() {
	}

}
