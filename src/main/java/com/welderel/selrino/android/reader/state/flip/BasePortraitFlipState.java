/*
 * Handles page turning for the portrait reader states using a window of pages in mPages. Slot 2
 * holds the current page, slot 1 the previous page and slot 3 the next page. setStartPage settles
 * slot 2 and then calls loadPage to fill the neighbours from the Document. switchToNext and
 * switchToPrevious shift the window after a turn and deinitialize the page that drops out, under
 * the same mPages lock that loadPage uses. The drawTurn methods paint the uncovered strip of a
 * neighbour page up to mToTouchX, then lay shadows over the turning page. getNewState maps state
 * numbers to portrait states cached on the view.
 */
package com.welderel.selrino.android.reader.state.flip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.view.ReaderView;

public abstract class BasePortraitFlipState extends AbstractBaseState {

	/**
	 * Destination rectangle of the most recent neighbour-page draw; each drawTurn call replaces it
	 * with a new RectF.
	 */
	protected RectF mRectF;
	/**
	 * Holds the page pushed out of the window during a rotation until it is deinitialized.
	 */
	private Page mTmpPage;

	public BasePortraitFlipState(ReaderView readerSurfaceView) {
		setView(readerSurfaceView);
		// The drawables are built only when the inherited array is missing or not three long, so
		// an array that is already set up is kept as it is.
		if (mShadows == null || mShadows.length != 3) {
			mShadows = new Drawable[3];
			mShadows[0] = (mView.getResources()
					.getDrawable(R.drawable.flip_shadow_fade_in));
			mShadows[1] = (mView.getResources()
					.getDrawable(R.drawable.flip_shadow_fade_out));
			mShadows[2] = (mView.getResources()
					.getDrawable(R.drawable.flip_shadow_fade_both));
			// The one-sided shadows are drawn at 120 of 255 alpha, and the both-sided shadow at
			// full opacity.
			mShadows[0].setAlpha(120);
			mShadows[1].setAlpha(120);
			mShadows[2].setAlpha(255);
			// White paint fills the back of the turning page in drawTurnedPartWithShadows and is
			// also used for the bitmap draws.
			mPaint.setColor(Color.WHITE);
		}

	}

	/**
	 * Sets the start page to index 2 - center between previous (index 1)
	 * and next (index 3) page
	 * 
	 * @param document
	 */
	public void setStartPage(Document document) {
		// A zero or negative current page number is raised to 1 before it is used to pick slot 2.
		if (document.getCurrentPageNumber() <= 0)
			document.setCurrentPageNumber(1);

		// Slot 2 is fetched again when it is empty, not ready or has no bitmap. Otherwise it is
		// refetched only when it holds a different page number, so a ready current page is kept.
		if (mPages[2] == null || !mPages[2].mIsReady
				|| mPages[2].getBitmap() == null) {
			mPages[2] = document.getPage(document.getCurrentPageNumber(), false);
			Log.v("setStartPage", document.getCurrentPageNumber() + "");
		} else if (mPages[2].getPageNumber() != document.getCurrentPageNumber()) {
			Log.v("setStartPage", document.getCurrentPageNumber() + " was "
					+ mPages[2].getPageNumber());
			mPages[2] = document.getPage(document.getCurrentPageNumber(), false);
		}

		// Neighbours are loaded after slot 2, because loadPage works from the same current page
		// number.
		loadPage(document);
	}

	/**
	 * Loads next and previous pages; previous: index 1, next: index 3
	 * 
	 * @param document
	 */
	public void loadPage(Document document) {

		// Locks the same object as switchToNext and switchToPrevious, so refilling slots and
		// rotating them cannot interleave.
		synchronized (mPages) {
			if (document.getCurrentPageNumber() <= 0)
				document.setCurrentPageNumber(1);

			// With current page 5, slot 3 must hold page 6; it is refetched when empty, not ready
			// or holding another number. When the next page does not exist, slot 3 keeps whatever
			// it held.
			if (document.pageExists(document.getCurrentPageNumber() + 1)
					&& (mPages[3] == null
							|| !mPages[3].mIsReady || mPages[3].getPageNumber() != document
							.getCurrentPageNumber() + 1)) {
				mPages[3] = document.getPage(
						document.getCurrentPageNumber() + 1);
				Log.v("LOADING PAGE", "index 2 " + (document.getCurrentPageNumber() + 1));
			}

			// Mirror of the next-page check: with current page 5, slot 1 must hold page 4.
			if (document.pageExists(document.getCurrentPageNumber() - 1)
					&& (mPages[1] == null
							|| !mPages[1].mIsReady || mPages[1].getPageNumber() != document
							.getCurrentPageNumber() - 1)) {
				mPages[1] = document.getPage(
						document.getCurrentPageNumber() - 1);
				Log.v("LOADING PAGE", "index 0 " + (document.getCurrentPageNumber() - 1));
			}
		}
	}

	protected void drawTurnToPrevious(Canvas canvas, Matrix matrix) {
		int turnX;
		matrix.getValues(mDrawMatrixValues);
		if (isDrawable(1)) {

			// Clamps the fold to between 1 and mWidth. For example, with width 800, a touch at -30
			// gives 1 and a touch at 900 gives 800.
			turnX = Math.max(1,
					Math.min(mReaderStateHelper.mToTouchX, mReaderStateHelper.mWidth));

			// old page
			mRectF = new RectF(0, (int) mReaderStateHelper.getVerticalSpace(),
					turnX, mPages[1].getBitmap().getHeight()
							+ (int) mReaderStateHelper.getVerticalSpace());
			// Copies columns 0 to turnX of the previous page at the same width, shifted down by
			// the vertical space, so only the part left of the fold is revealed.
			canvas.drawBitmap(mPages[1].getBitmap(), new Rect(0, 0, turnX,
					mPages[1].getBitmap().getHeight()), mRectF, mPaint);

			// The shadows read slot 2's bitmap, so they are drawn only when the current page is
			// drawable.
			if (isDrawable(2)) {
				drawTurnedPartWithShadows(canvas);
			}
		}
	}

	protected void drawTurnToNext(Canvas canvas, Matrix matrix) {
		int turnX;
		matrix.getValues(mDrawMatrixValues);
		// When the screen height is still 0, the current page's bitmap height is used instead.
		// This reads slot 2 before any drawable check.
		if (mReaderStateHelper.mHeight == 0)
			mReaderStateHelper.mHeight = mPages[2].getBitmap().getHeight();
		if (isDrawable(3)) {
			// Clamps the fold to between 1 and the next page's width. With width 600 and a touch
			// at 250, columns 250 to 600 of the next page appear right of the fold.
			turnX = Math
					.max(1,
							Math.min(mReaderStateHelper.mToTouchX,
									mPages[3].getBitmap().getWidth()));

			// old page
			mRectF = new RectF(turnX,
					(int) mReaderStateHelper.getVerticalSpace(), mPages[3]
							.getBitmap().getWidth(), mPages[3]
							.getBitmap().getHeight()
							+ (int) mReaderStateHelper.getVerticalSpace());
			canvas.drawBitmap(mPages[3].getBitmap(), new Rect(turnX, 0,
					mPages[3].getBitmap().getWidth(), mPages[3].getBitmap()
							.getHeight()), mRectF, mPaint);

			if (isDrawable(2)) {
				drawTurnedPartWithShadows(canvas);
			}
		}
	}

	protected void drawTurnedPartWithShadows(Canvas canvas) {
		// With w = mWidth and x = mToTouchX, the fade-in shadow runs from x-(w-x)/6 to x, capped
		// at the bitmap width. For w 800 and x 200 that is 100 to 200, just left of the fold.
		mShadows[0].setBounds(
				Math.min(
						mReaderStateHelper.mToTouchX
								- (mReaderStateHelper.mWidth -
										mReaderStateHelper.mToTouchX) / 6,
						mPages[2].getBitmap().getWidth()),
				(int) mReaderStateHelper.getVerticalSpace(),
				Math.min(mReaderStateHelper.mToTouchX, mPages[2]
						.getBitmap().getWidth()),
				Math.min(mReaderStateHelper.mHeight,
						mPages[2].getBitmap().getHeight())
						+ (int) mReaderStateHelper.getVerticalSpace());
		mShadows[0].draw(canvas);

		// The fade-out shadow runs from x+(w-x)/2 to x+7(w-x)/10. For w 800 and x 200 that is 500
		// to 620. Its height is the smaller of mHeight and the bitmap height, plus the vertical
		// space.
		mShadows[1].setBounds((mReaderStateHelper.mToTouchX
				+ (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth) / 2),
				(int) mReaderStateHelper.getVerticalSpace(),
				mReaderStateHelper.mToTouchX
				+ ((-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth) * 7 / 10),
				Math.min(mReaderStateHelper.mHeight,
						mPages[2].getBitmap().getHeight())
						+ (int) mReaderStateHelper.getVerticalSpace());
		mShadows[1].draw(canvas);

		// draw shaded part
		canvas.drawRect(
				mReaderStateHelper.mToTouchX,
				mReaderStateHelper.getVerticalSpace(),
				mReaderStateHelper.mToTouchX
				+ ((-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth) / 2),
				Math.min(mReaderStateHelper.mHeight,
						mPages[2].getBitmap().getHeight()
						* mDrawMatrixValues[Matrix.MSCALE_Y])
						+ mReaderStateHelper.getVerticalSpace() - 1, mPaint);

		// The white rectangle above and this shadow both span x to x+(w-x)/2 (200 to 500 in the
		// example). Their height scales the bitmap height by MSCALE_Y, taken from the
		// mDrawMatrixValues that the drawTurn caller filled. The shadow is drawn after the
		// rectangle so it sits on top of it.
		mShadows[2].setBounds(mReaderStateHelper.mToTouchX,
				(int) mReaderStateHelper.getVerticalSpace(),
				mReaderStateHelper.mToTouchX
				+ (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth) / 2,
				(int) (Math.min(mReaderStateHelper.mHeight, mPages[2]
						.getBitmap().getHeight()
						* mDrawMatrixValues[Matrix.MSCALE_Y]))
						+ (int) mReaderStateHelper.getVerticalSpace());
		mShadows[2].draw(canvas);
	}

	/**
	 * Shifts the window one page forward and frees the old previous page. Slot 3 is left null so
	 * that loadPage fetches the new next page.
	 */
	protected void switchToNext() {
		synchronized (mPages) {
			mTmpPage = mPages[1];
			mPages[1] = mPages[2];
			mPages[2] = mPages[3];
			mPages[3] = null;
			if (mTmpPage != null) {
				mTmpPage.deinitialize();
			}
		}
	}

	/**
	 * Shifts the window one page back and frees the old next page. Slot 1 is left null so that
	 * loadPage fetches the new previous page.
	 */
	protected void switchToPrevious() {
		synchronized (mPages) {
			mTmpPage = mPages[3];
			mPages[3] = mPages[2];
			mPages[2] = mPages[1];
			mPages[1] = null;
			if (mTmpPage != null) {
				mTmpPage.deinitialize();
			}
		}

	}

	/**
	 * Takes the view size as the screen size, then sizes the layout from the first ready page
	 * found in slots 2, 1 and 3, in that order. When none is ready it returns after storing only
	 * the screen size.
	 */
	public void updateMatrix() {
		Log.e("STATE", "::updateMatrix");

		// update screen dimensions
		mReaderStateHelper.mWidth = mView.getWidth();
		mReaderStateHelper.mHeight = mView.getHeight();



		if (mPages != null) {
			Page tmpPage;
			
			if (mPages[2] != null && mPages[2].mIsReady) {
				tmpPage = mPages[2];
			} else if (mPages[1] != null && mPages[1].mIsReady) {
				tmpPage = mPages[1];
			} else if (mPages[3] != null && mPages[3].mIsReady) {
				tmpPage = mPages[3];
			} else {
				return;
			}
			
			// The scale values read below come from mDrawMatrixValues after this call.
			super.updateMatrix(tmpPage);
			
			// update current and page sizes
			mReaderStateHelper.mPageWidth = (int) (tmpPage.getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]);
			mReaderStateHelper.mHorizontalSpace = (mReaderStateHelper.mWidth - mReaderStateHelper.mPageWidth) / 2;
			// Page sizes are bitmap sizes times the matrix scale. The horizontal space centres the
			// page: screen 800 with page 600 gives 100. A vertical space of -1 means unset, and it
			// is then centred the same way: height 1200 with page 1000 gives 100.
			mReaderStateHelper.mPageHeight = (int) (tmpPage.getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]);
			// center the page vertically if no vertical space is set yet
			if (mReaderStateHelper.getVerticalSpace() == -1 && mReaderStateHelper.mHeight > 0)
				setVerticalSpace((mReaderStateHelper.mHeight - mReaderStateHelper.mPageHeight) / 2);
		}

	}

	@Override
	public IReaderState getNewState(int requestedStateNumber, ReaderView view) {
        IReaderState state;

        // Numbers 1 to 7 each pick the state cached at the same index of mReaderStateCache,
        // creating it on first use. Any other number returns the initial state at index 0, which
        // is created without an init call when new.
        switch (requestedStateNumber) {
            case 1:
                state = (view.mReaderStateCache[1] != null ? view.mReaderStateCache[1] :
                        (view.mReaderStateCache[1] = new FlipStatePortraitAnimation(view)));
                break;
            case 2:
                state = (view.mReaderStateCache[2] != null ? view.mReaderStateCache[2] :
                        (view.mReaderStateCache[2] = new FlipStatePortraitDrag(view)));
                break;
            case 3:
                state = (view.mReaderStateCache[3] != null ? view.mReaderStateCache[3] :
                        (view.mReaderStateCache[3] = new FlipStatePortraitZoom(view)));
                break;
            case 4:
                state = (view.mReaderStateCache[4] != null ? view.mReaderStateCache[4] :
                        (view.mReaderStateCache[4] = new FlipStatePortraitToTouch(view)));
                break;
            case 5:
                state = (view.mReaderStateCache[5] != null ? view.mReaderStateCache[5] :
                        (view.mReaderStateCache[5] = new FlipStatePortraitFollowTouch(view)));
                break;
            case 6:
                state = (view.mReaderStateCache[6] != null ? view.mReaderStateCache[6] :
                        (view.mReaderStateCache[6] = new FlipStatePortraitRollback(view)));
                break;
            case 7:
                state = (view.mReaderStateCache[7] != null ? view.mReaderStateCache[7] :
                        (view.mReaderStateCache[7] = new FlipStatePortraitContextMenu(view)));
                break;
            default:
                // A reused initial state is set up again for the current page.
                if (view.mReaderStateCache[0] != null) {
                    view.mReaderStateCache[0].init();
                }
                state = (view.mReaderStateCache[0] != null ? view.mReaderStateCache[0] :
                        (view.mReaderStateCache[0] = new FlipStatePortraitInitial(view)));
        }

        return state;
    }
}
