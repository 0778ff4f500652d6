/*
 * Animates a partly turned page back to rest over 400 ms and hands over to the initial state
 * (state 0) when it arrives. init records the start time and the current offset. updateStatus
 * moves the offset from there by up to one width along a decelerating curve, and doDraw draws the
 * turn at that offset each frame. A touch-down during the animation catches the page and passes it
 * to the follow state (state 5) without a jump.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.welderel.selrino.android.reader.view.ReaderView;

public class ShiftStatePortraitRollback extends AbstractShiftStatePortrait {
	/** The m anim. */
	private final DecelerateInterpolator mAnim;

	/** The m animation time. */
	private final long mAnimationTime = 400;

	/** The m start time. */
	private long mStartTime;

	/** The m start offset x. */
	private float mStartOffsetX;

	/**
	 * Instantiates a new shift state portrait rollback.
	 * 
	 * @param readerSurfaceView
	 *            the reader surface view
	 */
	public ShiftStatePortraitRollback(ReaderView readerSurfaceView) {
		super(readerSurfaceView);
		mAnim = new DecelerateInterpolator();
		init();
	}

	@Override
	public void doDraw(Canvas canvas) {

		this.drawTurn(canvas, mPages[PAGE_CURRENT].getBitmap());

		this.mView.redraw();
	}

	@Override
	public void init() {
		this.mStartTime = System.currentTimeMillis();
		// The animation is measured from this offset.
		this.mStartOffsetX = this.mReaderStateHelper.mCurrentOffsetX;
		this.mView.redraw();

	}

	@Override
	public boolean handleTouch(MotionEvent event) {
		// state 5: move
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (this.mTurnForward) {
				if (this.mReaderStateHelper.mCurrentOffsetX < 0) {

					// There is no catch on the last page: the touch is ignored and the animation
					// goes on.
					if (this.mView.mReaderActivity.getDocument().isLastPage()) {
						return true;
					}

					// Within half a width the same page is caught. mStartX is set so that the
					// follow state's x minus mStartX gives back the offset: a touch at 500 with
					// offset -200 gives mStartX 700.
					if (this.mReaderStateHelper.mCurrentOffsetX > -mReaderStateHelper.mWidth / 2.0f) {
						this.mReaderStateHelper.mStartX = (int) (event.getX() - this.mReaderStateHelper.mCurrentOffsetX);
					} else {
						// Past half a width the next page becomes current and the page number
						// rises by one. The offset shifts by a width (-500 becomes 300 at width
						// 800), and the direction flips.
						this.mTurnForward = false;
						this.switchToNext();
						this.mView.mReaderActivity.getDocument()
								.increasePageNumerBy(1);
						this.mReaderStateHelper.mCurrentOffsetX += mReaderStateHelper.mWidth;
						this.mReaderStateHelper.mStartX = (int) (event.getX() - this.mReaderStateHelper.mCurrentOffsetX);

						this.loadPage(this.mView.mReaderActivity.getDocument());
					}
					this.switchState(5);
				}
			} else {
				if (this.mReaderStateHelper.mCurrentOffsetX > 0) {

					if (this.mView.mReaderActivity.getDocument().isFirstPage()) {
						return true;
					}

					if (this.mReaderStateHelper.mCurrentOffsetX < mReaderStateHelper.mWidth / 2.0f) {
						this.mReaderStateHelper.mStartX = (int) (event.getX() - this.mReaderStateHelper.mCurrentOffsetX);
					} else {

						this.mTurnForward = true;
						this.switchToPrevious();
						this.mView.mReaderActivity.getDocument()
								.decreasePageNumberBy(1);
						this.mReaderStateHelper.mCurrentOffsetX -= mReaderStateHelper.mWidth;
						this.mReaderStateHelper.mStartX = (int) (event.getX() - this.mReaderStateHelper.mCurrentOffsetX);
						this.loadPage(this.mView.mReaderActivity.getDocument());
					}
					this.switchState(5);
				}
			}
		}

		this.mView.redraw();

		return true;
	}

	@Override
	public void updateStatus() {

		// state 0: reset to initial
		if (this.mTurnForward) {
			// Elapsed time is capped at 400 ms, so the fraction runs from 0 to 1. From a start of
			// -300 at width 800, the offset reaches 0 once the interpolated fraction hits 0.375,
			// and the state switches.
			this.mReaderStateHelper.mCurrentOffsetX = this.mAnim
					.getInterpolation(Math.min(this.mAnimationTime,
							System.currentTimeMillis() - this.mStartTime)
							/ (float) this.mAnimationTime)
					* this.mReaderStateHelper.mWidth + this.mStartOffsetX;
			if (this.mReaderStateHelper.mCurrentOffsetX >= 0) {

				this.switchState(0);

			} else {

				this.mView.redraw();
			}
		} else {

			this.mReaderStateHelper.mCurrentOffsetX = this.mAnim
					.getInterpolation(Math.min(this.mAnimationTime,
							System.currentTimeMillis() - this.mStartTime)
							/ (float) this.mAnimationTime)
					* -this.mReaderStateHelper.mWidth + this.mStartOffsetX;

			// In the backward direction the offset falls toward 0 from its positive start.
			if (this.mReaderStateHelper.mCurrentOffsetX <= 0) {

				this.switchState(0);

			} else {

				this.mView.redraw();
			}

		}
	}

	@Override
	public void switchState(int newState) {

		this.mView.mReaderState = getNewState(newState, this.mView);

	}
}
