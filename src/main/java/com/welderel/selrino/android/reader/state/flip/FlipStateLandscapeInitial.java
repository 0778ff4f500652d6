/*
 * Resting state of the two-page landscape reader. It draws the left and right pages side by side
 * and turns touch input into a move to another flip state. Construction runs init, which positions
 * the document's start page and starts a background thread that records the last opened page and
 * then enables the resource-button overlays. A slow drag past a small threshold moves to the
 * touch-approach state (10), and a quick fling moves to the animation state (9). Each move
 * replaces the view's reader state with a new object.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.reader.view.ResourceButtonOverlay;

public class FlipStateLandscapeInitial extends BaseLandscapeFlipState {

	/**
	 * Touch x position and time of the last ACTION_DOWN, used to tell a slow drag from a fast
	 * fling.
	 */
	private int mStartX;
	private long mStartTime;

	/**
	 * The background thread started in init writes this and doDraw reads it, hence volatile;
	 * overlays stay hidden until that thread finishes its work.
	 */
	private volatile boolean mDisplayOverlays;

	public FlipStateLandscapeInitial(ReaderView surfaceView) {
		super(surfaceView);
		this.init();
	}

	@Override
	public void doDraw(Canvas canvas) {

		// Slot 2 is the left page, drawn with its right edge on the centre line. It is drawn only
		// when slot 3 holds a higher page number; otherwise slot 2 is released through freePage
		// and nothing is drawn on the left.
		if (this.isDrawable(2)) {
			if ((this.mPages[3] != null) && (this.mPages[3].getPageNumber() > this.mPages[2].getPageNumber())) {
				canvas.drawBitmap(this.mPages[2].getBitmap(), this.mReaderStateHelper.mWidth / 2 - this.mPages[2].getBitmap().getWidth(), this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
			} else {
				this.freePage(2);
			}
		}

		// Slot 3 is the right page, drawn with its left edge at the screen centre.
		if (this.isDrawable(3)) {
			canvas.drawBitmap(this.mPages[3].getBitmap(), this.mReaderStateHelper.mWidth / 2, this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
		}

		if (mView.mReaderActivity.mResourceButtonOverlays != null) {
			if (this.mDisplayOverlays) {
				for (ResourceButtonOverlay playButtonOverlay : mView.mReaderActivity.mResourceButtonOverlays) {
					if ((playButtonOverlay != null) && (playButtonOverlay.mOverlayBitmap != null)) {
						// Canvas.drawBitmap places the bitmap's top-left corner at (mCenterX,
						// mCenterY), and no paint is used.
						canvas.drawBitmap(playButtonOverlay.mOverlayBitmap, playButtonOverlay.mCenterX, playButtonOverlay.mCenterY, null);
					}
				}
			}
		}
	}

	@Override
	public void init() {
		this.mDisplayOverlays = false;
		this.setStartPage(mView.mReaderActivity.getDocument());

		this.updateMatrix();

		// mDisplayOverlays is set only after setLastOpenedPage and setButtonsOverlays return, so
		// the first frames are drawn without overlays.
		new Thread(){

			@Override
			public void run() {

				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mView.mReaderActivity.getDocument().mId, mView.mReaderActivity.getDocument().getCurrentPageNumber());
				mView.mReaderActivity.setButtonsOverlays();

				mDisplayOverlays = true;
			}
		}.start();

		// These flags are set on the calling thread right after the thread starts, without waiting
		// for it.
		this.mReaderStateHelper.mIsInitialState = true;

		ReaderActivity.mReactOnTouchEvents = true;
	}

	@Override
	public boolean handleTouch(MotionEvent e) {

		// The gesture detector is created lazily on the first touch and sees every event before
		// this state's own handling.
		if (this.mGestureDetector == null) {
			this.mGestureDetector = new CustomGestureDetector(new CustomGestureListener(this.mView));
		}

		this.mGestureDetector.onTouchEvent(e);

		// Both the target and the current touch x follow the finger here, so the next state starts
		// from the same position.
		this.mReaderStateHelper.mToTouchX = (int) e.getX();
		this.mReaderStateHelper.mTouchX = this.mReaderStateHelper.mToTouchX;
		int dist;
		switch (e.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.mStartX = this.mReaderStateHelper.mToTouchX;
				this.mStartTime = System.currentTimeMillis();
				break;

			case MotionEvent.ACTION_MOVE:
				// A move counts as a drag only after more than 200 ms since ACTION_DOWN and once
				// the finger has travelled more than 2% of the width, e.g. 21.6 px on a 1080 px
				// wide view.
				if ((System.currentTimeMillis() - this.mStartTime > 200) && ((this.mStartX < this.mReaderStateHelper.mTouchX - this.mReaderStateHelper.mWidth * 0.02f) ||
				    (this.mStartX > this.mReaderStateHelper.mTouchX + this.mReaderStateHelper.mWidth * 0.02f))) {
					Document doc = this.mView.mReaderActivity.getDocument();
					// A drag starting on the left half turns back if a previous page exists. One
					// starting on the right half turns forward if either of the next two pages
					// exists. A start exactly on the centre passes the left test first.
					if ((this.mStartX <= this.mReaderStateHelper.mWidth / 2) && (doc.pageExists(doc.getCurrentPageNumber() - 1))) {
						this.mTurnForward = false;
						this.switchState(10);
					} else if ((this.mStartX >= this.mReaderStateHelper.mWidth / 2) &&
					           ((doc.pageExists(doc.getCurrentPageNumber() + 1)) ||
					            (doc.pageExists(doc.getCurrentPageNumber() + 2)))) {
						this.mTurnForward = true;
						this.switchState(10);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				long endTime = System.currentTimeMillis();
				// A release within 200 ms is a fling when the speed exceeds 300 px per second;
				// e.g. 90 px in 200 ms gives 90 / 0.2 = 450. A rightward fling (negative dist)
				// turns back with the target at 0, and a leftward one turns forward with the
				// target at full width.
				if (endTime - this.mStartTime <= 200) {
					dist = this.mStartX - (int) e.getX();
					long dur = endTime - this.mStartTime;
					if (Math.abs(dist) / (dur / 1000f) > 300) {
						if (dist < 0) {
							this.mTurnForward = false;
							this.mReaderStateHelper.mToTouchX = 0;
						} else {
							this.mTurnForward = true;
							this.mReaderStateHelper.mToTouchX = this.mReaderStateHelper.mWidth;
						}
						this.switchState(9);
					}
				}
				break;
			// A second finger clears the initial-state flag, and lifting it sets the flag again.
			case MotionEvent.ACTION_POINTER_DOWN:
				this.mReaderStateHelper.mIsInitialState = false;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				this.mReaderStateHelper.mIsInitialState = true;
				break;
		}

		return true;
	}

	@Override
	public void updateStatus() {
		// No update during this state
	}

	@Override
	public void switchState(int nextState) {
		// Codes not listed leave the state unchanged. Each listed move clears mIsInitialState, and
		// moves 10 and 9 first hide any context menu at once.
		Log.w("setstate", "called:" + nextState);
		switch (nextState) {
			case 13:
				this.mView.mReaderState = new FlipStateLandscapeContextMenu(this.mView);
				this.mReaderStateHelper.mIsInitialState = false;
				break;
			case 10:
				if (mView.mReaderActivity.mContextMenuOverlay != null) {
					this.mView.mReaderActivity.mContextMenuOverlay.hideNow();
				}
				this.mView.mReaderState = new FlipStateLandscapeToTouch(this.mView);
				this.mReaderStateHelper.mIsInitialState = false;
				break;
			case 9:
				if (mView.mReaderActivity.mContextMenuOverlay != null) {
					this.mView.mReaderActivity.mContextMenuOverlay.hideNow();
				}
				this.mView.mReaderState = new FlipStateLandscapeAnimation(this.mView);
				this.mReaderStateHelper.mIsInitialState = false;
				break;
		}
	}
}
