/*
 * Draws a reader page on a SurfaceView and forwards touches to a current IReaderState. init picks
 * that state from the screen orientation and the "animation_type" preference: "slide" selects the
 * shift states and anything else the flip states. init must run before the surface callbacks,
 * which use mReaderState. A ViewThread runs while the surface exists; redraw sets mUpdateView and
 * notifies threads waiting on this view. detectArea maps a tap from screen space into page space
 * and looks up the hotzone under it in the database.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.reader.state.flip.FlipStateLandscapeInitial;
import com.welderel.selrino.android.reader.state.flip.FlipStatePortraitDrag;
import com.welderel.selrino.android.reader.state.flip.FlipStatePortraitInitial;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeInitial;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitInitial;
import com.welderel.selrino.android.task.ViewThread;
import com.welderel.selrino.android.util.SharedPreferencesHelper;

public class ReaderView extends SurfaceView implements SurfaceHolder.Callback
{
	@SuppressWarnings("unused")
	private static final String		LOG_TAG					= "ReaderView";
	private final Paint				mPaint					= new Paint();

	/**
	 * Indexed by the IReaderState status constants; init fills only the slot for the initial shift
	 * state.
	 */
	public IReaderState[]			mReaderStateCache		= new IReaderState[IReaderState.COUNT_OF_STATES];

	/**
	 * The current state to display
	 */
	public IReaderState				mReaderState;
	public ReaderActivity			mReaderActivity;

	/**
	 * Volatile because redraw writes it while the render thread reads it.
	 */
	public volatile boolean			mUpdateView;
	public int						mCurrentTappedPageNumber;

	private ViewThread				mThread					= new ViewThread(this);

	private long						mEnd;
	private long						mStart;

	public ReaderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.getHolder().addCallback(this);
	}

	public void init(ReaderActivity readerActivity) {
		// Replaces the page array shared by all states with six empty slots.
		AbstractBaseState.mPages = new Page[6];

		mPaint.setAntiAlias(false);
		mPaint.setFilterBitmap(false);
		mPaint.setDither(false);

		// A fresh cache on each init, so states from an earlier orientation or animation type are
		// dropped.
		mReaderStateCache = new IReaderState[IReaderState.COUNT_OF_STATES];
		mReaderActivity = readerActivity;
		SharedPreferencesHelper sharedPref = new SharedPreferencesHelper(mReaderActivity, "com.welderel.selrino.android");

		switch (this.getResources().getConfiguration().orientation)
		{		
		case Configuration.ORIENTATION_LANDSCAPE:		

			if ("slide".equalsIgnoreCase(sharedPref.getString("animation_type"))) {			
				mReaderState = new ShiftStateLandscapeInitial(ReaderView.this);
				mReaderStateCache[IReaderState.STATUS_LANDSCAPE_INITIAL] = mReaderState;				
			} else {
				mReaderState = new FlipStateLandscapeInitial(ReaderView.this);				
			}

			break;
		default:
			if ("slide".equalsIgnoreCase(sharedPref.getString("animation_type"))) {
				mReaderState = new ShiftStatePortraitInitial(ReaderView.this);
				mReaderStateCache[IReaderState.STATUS_PORTRAIT_INITIAL] = mReaderState;				
			} else {				
				mReaderState = new FlipStatePortraitInitial(ReaderView.this);
			}			
		}
	}

	public void doDraw(Canvas canvas)
	{
		// While the shared helper has no width, this frame only sizes the state's helper from the
		// view and initialises the state; nothing is drawn.
		if (ReaderStateHelper.getInstance().mWidth == 0) {
			((AbstractBaseState) mReaderState).mReaderStateHelper.mWidth = this.getWidth();
			((AbstractBaseState) mReaderState).mReaderStateHelper.mHeight = this.getHeight();
			mReaderState.init();
		} else {
			canvas.drawColor(Color.BLACK);
			if ( mReaderState != null) {
				mReaderState.doDraw(canvas);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent newEvent)
	{
		super.onTouchEvent(newEvent);
		if (mReaderState != null)
		{
			// Set before the state handles the event; with no state the touch is consumed and the
			// flag is left alone.
			mReaderActivity.mAnimateResourceOverlayButton = true;
			return mReaderState.handleTouch(newEvent);
		}

		return true;
	}

	public void updateStatus()
	{
		if (mReaderState != null)
		{
			mReaderState.updateStatus();
		}
	}

	public ViewHotzone detectArea(float x, float y) {			
		ViewHotzone viewEntity = null;
		float[] matrix = new float[9];

		// The drag states track position through the zoom matrix; all other states use the draw
		// matrix.
		if (!(mReaderState instanceof FlipStatePortraitDrag) &&
				!(mReaderState instanceof ShiftStatePortraitDrag) &&				
				!(mReaderState instanceof ShiftStateLandscapeDrag)	) {
			AbstractBaseState.mDrawMatrix.getValues(matrix);
		} else {
			AbstractBaseState.mZoomMatrix.getValues(matrix);
		}

		switch (this.getResources().getConfiguration().orientation)
		{		
		case Configuration.ORIENTATION_PORTRAIT:						
			mCurrentTappedPageNumber = mReaderActivity.getDocument().getCurrentPageNumber();
			// Screen point to page coordinates: remove the offset (the zoom matrix's translation when
			// zoomed, else the letterbox spaces), then divide by scale.
			float scaledX = (x - (AbstractBaseState.isZoomed() ? matrix[Matrix.MTRANS_X] : ((AbstractBaseState) mReaderState).mReaderStateHelper.mHorizontalSpace)) * (1 / matrix[Matrix.MSCALE_X]);
			// Example: x=300, horizontal space 60 and scale 0.5 give (300-60)*2 = 480.
			float scaledY = (y - (AbstractBaseState.isZoomed() ? matrix[Matrix.MTRANS_Y] : ((AbstractBaseState) mReaderState).mReaderStateHelper.getVerticalSpace())) * (1 / matrix[Matrix.MSCALE_Y]);			
			viewEntity = SelriNoApplication.getDatabaseAdapter().getTappedHotzone(mReaderActivity.getDocument().getCurrentPageNumber(), new Point((int)(scaledX), (int)(scaledY)));

			break;
		case Configuration.ORIENTATION_LANDSCAPE:

			int pageNumber;
			// The spread's left page is the even number. A current page of 5 gives 4, so the left
			// side is page 4 and the right side is page 5.
			if(mReaderActivity.getDocument().getCurrentPageNumber()%2 == 0 ) {
				pageNumber = mReaderActivity.getDocument().getCurrentPageNumber();
			} else {
				pageNumber = mReaderActivity.getDocument().getCurrentPageNumber()-1;
			}

			// 0 = left page of the spread, 1 = right page
			int side;			
			if (AbstractBaseState.isZoomed()) {								
				// When zoomed, the tap is undone to unzoomed coordinates and compared with one
				// page width at maximum scale.
				if(((1 / matrix[Matrix.MSCALE_X] * (x - matrix[Matrix.MTRANS_X]))) < ((AbstractBaseState) mReaderState).mReaderStateHelper.mPageWidth * ((1 / AbstractBaseState.mMaxScaleX))) {				
					side = 0;		
				}  else {
					side = 1;	    
				}			
			} else {
				if (x < getWidth() / 2f) {
					side = 0;					    
				} else {
					side = 1;			    	
				}			
			}

			// Either side makes the tapped page current and stores it as the last opened page, as
			// well as finding its hotzone.
			if (side == 0) {
				mCurrentTappedPageNumber = pageNumber;
				mReaderActivity.getDocument().setCurrentPageNumber(mCurrentTappedPageNumber);
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mReaderActivity.getDocument().mId, mCurrentTappedPageNumber);

				if (AbstractBaseState.isZoomed()) {				
					scaledX = (x - matrix[Matrix.MTRANS_X]) * (1 / matrix[Matrix.MSCALE_X]);
					scaledY = (y - matrix[Matrix.MTRANS_Y]) * (1 / matrix[Matrix.MSCALE_Y]);
				} else {
					scaledX = (x - ((AbstractBaseState) mReaderState).mReaderStateHelper.mHorizontalSpace) * (1 / matrix[Matrix.MSCALE_X]);
					scaledY = (y - ((AbstractBaseState) mReaderState).mReaderStateHelper.getVerticalSpace()) * (1 / matrix[Matrix.MSCALE_Y]);
				}
			} else {
				mCurrentTappedPageNumber = pageNumber +1;
				mReaderActivity.getDocument().setCurrentPageNumber(mCurrentTappedPageNumber);
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mReaderActivity.getDocument().mId, mCurrentTappedPageNumber);

				if (AbstractBaseState.isZoomed()) {
					// Right-page coordinates subtract one page width (at maximum scale) so that x
					// is measured from the right page's own left edge.
					scaledX = ((1 / matrix[Matrix.MSCALE_X]) * (x - matrix[Matrix.MTRANS_X])) - (((AbstractBaseState) mReaderState).mReaderStateHelper.mPageWidth * (1 / AbstractBaseState.mMaxScaleX));
					scaledY = (y - matrix[Matrix.MTRANS_Y]) *(1 / matrix[Matrix.MSCALE_Y]);
				} else {
					scaledX= (x - ((AbstractBaseState) mReaderState).mReaderStateHelper.mHorizontalSpace) * (1 / matrix[Matrix.MSCALE_X]) - (((AbstractBaseState) mReaderState).mReaderStateHelper.mPageWidth * (1 / AbstractBaseState.mMaxScaleX));
					scaledY = (y - ((AbstractBaseState) mReaderState).mReaderStateHelper.getVerticalSpace()) *(1 / matrix[Matrix.MSCALE_Y]);		 
				}
			}			

			viewEntity = SelriNoApplication.getDatabaseAdapter().getTappedHotzone(mCurrentTappedPageNumber, new Point((int)(scaledX), (int)(scaledY)));				

			break;
		}		
		return viewEntity;
	}

	public boolean isToShowContextMenu(float x) {
		boolean isToShowContext = true;
		if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			// Example in landscape: with 7 pages, a press on the left half of the first page
			// returns false.
			if ((mReaderActivity.getDocument().isFirstPage() || mReaderActivity.getDocument().isLastPage())) {	
				// on the first or last page the menu is hidden for odd page counts,
				// unless the press lies on the first page's right half or the last page's left half
				if (!((mReaderActivity.getDocument().isFirstPage() && (x > (getWidth() / 2f))) || (mReaderActivity.getDocument().isLastPage() && (mReaderActivity.getDocument().mPages.length % 2 == 0) && (x < (getWidth() / 2f))))
						&& (mReaderActivity.getDocument().mPages.length % 2) == 1) {					
					isToShowContext = false;
				}
			}
		}
		
		return isToShowContext;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		((AbstractBaseState) mReaderState).mReaderStateHelper.mWidth = width;
		((AbstractBaseState) mReaderState).mReaderStateHelper.mHeight = height;

		mReaderState.init();		
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		// RGB_565 gives a 16-bit surface, which matches the paint's anti-alias, filtering and
		// dither all being off.
		holder.setFormat(PixelFormat.RGB_565);
		startThread();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		stopThread();
	}

	public void stopThread()
	{
		if (mThread != null)
		{
			mThread.setRunning(false);
			mThread.interrupt();			
			// The old thread ends before the surface is gone, so a surface created right after
			// starts a new one.
			try {
				// Waits for the render loop to end before the surface is released. If the wait is
				// interrupted, the caller's interrupt flag is restored.
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void startThread()
	{
		// we only allow one thread to run at a time
		if (!mThread.isAlive())
		{
			// A finished Thread cannot be started again, so each start builds a new ViewThread.
			// The one made at field setup is never started; it is replaced on the first call.
			mThread = new ViewThread(this);
			mThread.setRunning(true);
			mThread.start();
		}
	}

	public void redraw() {
		// Both the flag and the notify run under this view's monitor, so a thread waiting on it
		// wakes with mUpdateView already set.
		synchronized (this) {
			mUpdateView = true;
			this.notifyAll();
		}		
	}
}
