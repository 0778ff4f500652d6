/*
 * Portrait state while the context menu overlay is open. It draws only the current page and sends
 * all touches to a platform GestureDetector with a private listener. A confirmed single tap that
 * the overlay accepts hides the menu and returns to the initial state. A long press moves the menu
 * to the press point when the reader view allows a menu at that x position.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.reader.view.ReaderView;

public class FlipStatePortraitContextMenu extends BasePortraitFlipState {

	/// The TAG used for Log
	private static final String LOG_TAG = "ReaderStatePortraitContextMenu";

	/**
	 * Created lazily on the first touch rather than in the constructor.
	 */
	private GestureDetector mGD = null;

	private class ContextMenuGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The tap is reported as consumed whether or not the overlay handled it.
			super.onSingleTapConfirmed(e);
			if (FlipStatePortraitContextMenu.this.mView.mReaderActivity.mContextMenuOverlay != null) {
				if (FlipStatePortraitContextMenu.this.mView.mReaderActivity.mContextMenuOverlay.handleTouch(e)) {
					FlipStatePortraitContextMenu.this.mView.mReaderActivity.mContextMenuOverlay.hide();
					FlipStatePortraitContextMenu.this.switchState(0);
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			if ((FlipStatePortraitContextMenu.this.mView.mReaderActivity.mContextMenuOverlay != null) &&
			    (FlipStatePortraitContextMenu.this.mView.mReaderActivity.mReaderView.isToShowContextMenu(e.getX()))) {
				FlipStatePortraitContextMenu.this.mView.mReaderActivity.mContextMenuOverlay.moveTo(e.getX(), e.getY());
			}
		}
	}

	public FlipStatePortraitContextMenu(ReaderView surfaceView) {
		super(surfaceView);
		Log.w(LOG_TAG, "PCONTEXT");
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (this.isDrawable(2)) {
			canvas.drawBitmap(this.mPages[2].getBitmap(), this.mReaderStateHelper.mHorizontalSpace, this.mReaderStateHelper.getVerticalSpace(), this.mPaint);
		}
	}

	@Override
	public void init() {}

	@Override
	public boolean handleTouch(MotionEvent e) {
		if (this.mGD == null) {
			// Each later event reuses this detector, so tap and long-press timing carries across
			// events.
			this.mGD = new GestureDetector(new ContextMenuGestureListener());
		}

		this.mGD.onTouchEvent(e);

		return true;
	}

	@Override
	public void updateStatus() {}


	@Override
	public void switchState(int nextState) {
		// Only code 0 is handled; other codes keep the menu state.
		switch (nextState) {
		case 0:
			this.mView.mReaderState = new FlipStatePortraitInitial(this.mView);
			break;
		}
	}
}
