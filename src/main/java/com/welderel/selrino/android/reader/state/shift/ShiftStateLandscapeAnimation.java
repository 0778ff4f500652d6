package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Shift Page Landscape animation state
 */
public class ShiftStateLandscapeAnimation extends AbstractShiftStateLandscape {

	/** horizontal offset at the start of the animation */
	private float mStartOffsetX;
	/** the time it should be animated in milliseconds */
	private final long mAnimationTime = 400L;
	/** defines the start of the animation */
	private long mStartTime = 1L;
	/** defines the type of interpolation between two points */
	private final DecelerateInterpolator mAnim = new DecelerateInterpolator();
	
	/**
	 * Creates a new instance of this class.
	 */
	public ShiftStateLandscapeAnimation(ReaderView surface) {
		// init() runs here already, so the start time and start offset are set when the state is
		// created.
		super(surface);
		
		init();
	}

	/**
	 * This method is called when this state starts.
	 */
	@Override
	public void init() {
		// Start time and start offset are taken again each time the cached instance is entered.
		mStartTime = System.currentTimeMillis();
        mStartOffsetX = mReaderStateHelper.mCurrentOffsetX;
		
		mView.redraw();
	}

	/**
	 * This method is called when to draw the state.
	 * 
	 * @param canvas the canvas to draw on
	 */
	@Override
	public void doDraw(Canvas canvas) {
		// Asks for the next frame after every draw so the animation keeps running until
		// updateStatus switches state.
		drawTurn(canvas);
		
		// and redraw
		mView.redraw();
	}

	/**
	 * State does not need to implement touch events.
	 * 
	 * @param motionEvent
	 */
	@Override
	public boolean handleTouch(MotionEvent motionEvent) {
		return false;
	}

	/**
	 * This method is called when the state gets changed. The new state instance is
	 * created based on the provided new state parameter.
	 * 
	 * @param newState
	 *            the state to switch to
	 */
	@Override
	public void switchState(int newState) {
		switch (newState) {
		// The page number moves by two for a spread, or by one when only one more page exists; the
		// slots shift by one spread (two slots) either way.
		case 8:
			Document doc = mView.mReaderActivity.getDocument();
            if(mTurnForward){
                if(doc.pageExists(doc.getCurrentPageNumber()+2)){
                    doc.increasePageNumerBy(2);
                    switchToNext();
                }else if(doc.pageExists(doc.getCurrentPageNumber()+1)){
                    doc.increasePageNumerBy(1);
                    switchToNext();
                }
            }else{
                if(doc.pageExists(doc.getCurrentPageNumber()-2)){
                    doc.decreasePageNumberBy(2);
                    switchToPrevious();
                }else if(doc.pageExists(doc.getCurrentPageNumber()-1)){
                    doc.decreasePageNumberBy(1);
                    switchToPrevious();
                }
            }
            mView.mReaderState = getNewState(newState, mView);
			break;
		case 11:
			mView.mReaderState = getNewState(newState, mView);
			break;
		default:
			break;
		}
	}

	/**
	 * Calculate the new position for each frame until the animation is finished.
	 * When the animation is finished we switch to the following state.
	 */
	@Override
	public void updateStatus() {
		synchronized (mView) {
			if (mTurnForward) {
				// Interpolated time runs from 0 to 1 over 400 ms; the offset moves from the start
				// by 2*horizontalSpace - width, which is negative, so the pages slide left.
				mReaderStateHelper.mCurrentOffsetX = mAnim
						.getInterpolation(Math.min(mAnimationTime, (System.currentTimeMillis() - mStartTime))
										/ (mAnimationTime * 1.0f))
						* (2 * mReaderStateHelper.mHorizontalSpace - mReaderStateHelper.mWidth)
								+ mStartOffsetX;

				// finished ?
				if (mReaderStateHelper.mCurrentOffsetX <= 2 * mReaderStateHelper.mHorizontalSpace - mReaderStateHelper.mWidth) {
					switchState(8);
				} 
				// no, the animation is not done yet
				else {
					mView.redraw();
				}
			} else {
				// Mirror of the forward case: the pages slide right by width - 2*horizontalSpace.
				mReaderStateHelper.mCurrentOffsetX = mAnim.getInterpolation(
						Math.min(mAnimationTime,
								(System.currentTimeMillis() - mStartTime))
								/ (mAnimationTime * 1.0f))
						* (mReaderStateHelper.mWidth - 2
								* mReaderStateHelper.mHorizontalSpace)
						+ mStartOffsetX;

				// finished ?
				if (mReaderStateHelper.mCurrentOffsetX >= mReaderStateHelper.mWidth - 2
						* mReaderStateHelper.mHorizontalSpace) {
					switchState(8);
				}
				// no, the animation is not done yet
				else {
					mView.redraw();
				}
			}
		}
	}

}
