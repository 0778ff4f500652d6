/*
 * Caches and draws a two-page landscape spread for a page-flip reader. The six-slot mPages array
 * holds the previous spread in slots 0 and 1, the current spread in 2 and 3, and the next spread
 * in 4 and 5, left page first; even page numbers are left pages. setStartPage fills the current
 * spread and then calls loadPage, which moves the document to the left page and fills the
 * neighbouring spreads. switchToNext and switchToPrevious rotate the slots after a turn.
 * updateMatrix writes the page size and margins into mReaderStateHelper, and the draw methods read
 * them together with mToTouchX to paint a half-turned spread with shadows.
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

public abstract class BaseLandscapeFlipState extends AbstractBaseState {
	/**
	 * Destination rectangle that is rebuilt before each clipped drawBitmap in the turn methods.
	 */
	protected RectF mRectF;
	/**
	 * Full opacity, used for the blank back of the turning page and for the both-sides shadow; the
	 * edge shadows use 120 instead.
	 */
	private final int mRectAlpha = 255;

	public BaseLandscapeFlipState(ReaderView view) {
		super();
		setView(view);

		// Shadows are built only when the array is absent or does not hold exactly three entries,
		// so an existing array is kept; the paint is set to white only in this branch.
		if (mShadows == null || mShadows.length != 3) {
			mShadows = new Drawable[] {
					mView.getResources().getDrawable(R.drawable.flip_shadow_fade_in),
					mView.getResources().getDrawable(R.drawable.flip_shadow_fade_out),
					mView.getResources().getDrawable(R.drawable.flip_shadow_fade_both) };

			mShadows[0].setAlpha(120);
			mShadows[1].setAlpha(120);
			mShadows[2].setAlpha(mRectAlpha);
			mPaint.setColor(Color.WHITE);
		}

	}

	public void setStartPage(Document document) {
		// Even page number: the current page is the left page of the spread
		if (document.getCurrentPageNumber() % 2 == 0) {

			// A cached page is kept only if it is ready, has a bitmap and carries the wanted
			// number; otherwise it is fetched again. Example: for current page 6, slot 2 is kept
			// only if it already holds a ready page 6.
			if (!(mPages[2] != null && mPages[2].mIsReady
					&& mPages[2].getBitmap() != null && mPages[2].getPageNumber() == document
							.getCurrentPageNumber())) {
				if (document.pageExists(document.getCurrentPageNumber())) {
					mPages[2] = document.getPage(document.getCurrentPageNumber(), false);
				}
			}
			// If no right page exists, for example after a last page with an even number, slot 3
			// is emptied.
			if (document.pageExists(document.getCurrentPageNumber() + 1)) {
				if (!(mPages[3] != null && mPages[3].mIsReady
						&& mPages[3].getBitmap() != null && mPages[3].getPageNumber() == document
								.getCurrentPageNumber() + 1)) {
					mPages[3] = document.getPage(document.getCurrentPageNumber() + 1, false);
				}
			} else {
				mPages[3] = null;
			}
		} else {
			// Odd page number: the current page is the right page of the spread
			if (document.pageExists(document.getCurrentPageNumber() - 1)) {
				if (!(mPages[2] != null && mPages[2].mIsReady
						&& mPages[2].getBitmap() != null && mPages[2].getPageNumber() == document
							.getCurrentPageNumber() - 1)) {
						mPages[2] = document.getPage(document.getCurrentPageNumber() - 1, false);
				}
			} else {
				mPages[2] = null;
			}
			if (!(mPages[3] != null && mPages[3].mIsReady
					&& mPages[3].getBitmap() != null && mPages[3].getPageNumber() == document
						.getCurrentPageNumber())) {
					mPages[3] = document.getPage(document.getCurrentPageNumber(), false);
			}
		}
		// loadPage must run last because it may lower the current page number, and the checks
		// above need the number unchanged.
		this.loadPage(document);
	}

	/**
	 * Fills the spreads on either side of the current one. A slot is fetched again only when it is
	 * empty or holds a different number; unlike setStartPage, readiness is not checked. Example:
	 * current page 7 becomes 6, then slots 4 and 5 get pages 8 and 9, slot 1 gets page 5 and slot
	 * 0 gets page 4.
	 */
	public void loadPage(Document document) {
		// Moves the document to the left page of the spread, so the offsets below count from that
		// page.
		if (document.getCurrentPageNumber() % 2 == 1) {
			document.decreasePageNumberBy(1);
		}
		if (document.pageExists(document.getCurrentPageNumber() + 2)) {
			if (mPages[4] != null) {
				if (mPages[4].getPageNumber() != document.getCurrentPageNumber() + 2) {
					mPages[4] = document.getPage(document.getCurrentPageNumber() + 2);
					Log.w("LOADING PAGE_NEXT_LEFT", "" + (document.getCurrentPageNumber() + 2));
				}
			} else {
				mPages[4] = document.getPage(document.getCurrentPageNumber() + 2);
				Log.w("LOADING PAGE_NEXT_LEFT", "" + (document.getCurrentPageNumber() + 2));
			}
			
			// The next right page is checked only when the next left page exists; if it does not,
			// a cached slot 5 is released.
			if (document.pageExists(document.getCurrentPageNumber() + 3)) {
				if (mPages[5] != null) {
					if (mPages[5].getPageNumber() != document.getCurrentPageNumber() + 3) {
						mPages[5] = document.getPage(document.getCurrentPageNumber() + 3);
						
						Log.w("LOADING PAGE_NEXT_RIGHT", "" + (document.getCurrentPageNumber() + 3));
					}
				} else {
					mPages[5] = document.getPage(document.getCurrentPageNumber() + 3);
					Log.w("LOADING PAGE_NEXT_RIGHT", "" + (document.getCurrentPageNumber() + 3));
				}
			}else if(mPages[5] != null ) {
				mPages[5].deinitialize();
				mPages[5] = null;
			}
		}else {
			// No next spread: pages left in slots 4 and 5 by another spread are dropped.
			freePage(4);
			freePage(5);
			mPages[4] = null;
			mPages[5] = null;
		}

		
		// Slot 0 is filled only when the page for slot 1 exists, which mirrors the logic for the
		// next spread.
		if (document.pageExists(document.getCurrentPageNumber() - 1)) {
			if (mPages[1] != null) {
				if (mPages[1].getPageNumber() != document.getCurrentPageNumber() - 1) {
					mPages[1] = document.getPage(document.getCurrentPageNumber() - 1);
					Log.w("LOADING PAGE_PREV_RIGHT", "" + (document.getCurrentPageNumber() - 1));
				}
			} else {
				mPages[1] = document.getPage(document.getCurrentPageNumber() - 1);
				Log.w("LOADING PAGE_PREV_RIGHT", "" + (document.getCurrentPageNumber() - 1));
			}
			if (document.pageExists(document.getCurrentPageNumber() - 2)) {
				if (mPages[0] != null) {
					if (mPages[0].getPageNumber() != document.getCurrentPageNumber() - 2) {
						mPages[0] = document.getPage(document.getCurrentPageNumber() - 2);
						
						Log.w("LOADING PAGE_PREV_LEFT", "" + (document.getCurrentPageNumber() - 2));
					}
				} else {
					mPages[0] = document.getPage(document.getCurrentPageNumber() - 2);
					
					Log.w("LOADING PAGE_PREV_LEFT", "" + (document.getCurrentPageNumber() - 2));
				}
			}else if(mPages[0] !=null) {
				mPages[0].deinitialize();
				mPages[0] = null;
			}
		}else {
			// No previous spread: pages left in slots 0 and 1 by another spread are dropped.
			freePage(0);
			freePage(1);
			mPages[0] = null;
			mPages[1] = null;
		}
		
	}

	/**
	 * Paints the previous spread being uncovered from the left as the finger moves right; left of
	 * mToTouchX the previous spread shows, and the back of the turning page with its shadows
	 * starts at mToTouchX.
	 */
	protected void drawTurnToPrevious(Canvas canvas, Matrix matrix) {

		// If previous exists, previous is drawn to the screen
		if (isDrawable(0)) {
			// Left of the right margin the turn is still in progress; at or past the margin the
			// whole previous spread is drawn flat. mToTouchX in the shared helper is clamped in
			// place, so later readers see the clamped value.
			if (mReaderStateHelper.mToTouchX < mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) {
				mReaderStateHelper.mToTouchX = Math.max(mReaderStateHelper.mToTouchX, mReaderStateHelper.mHorizontalSpace);
				mRectF = new RectF(mReaderStateHelper.mHorizontalSpace, 0, mReaderStateHelper.mToTouchX,
						mReaderStateHelper.mHeight);
				// The source rectangle takes the leftmost slice of the bitmap, as wide as the
				// visible strip. Example: with width 1000, margin 100 and touch 600, slot 0 is
				// drawn across 100..600 from a 500-pixel slice, and slot 1 across 500..600 from a
				// 100-pixel slice.
				canvas.drawBitmap(mPages[0].getBitmap(), new Rect(0, 0, mReaderStateHelper.mToTouchX
						- mReaderStateHelper.mHorizontalSpace, mPages[0].getBitmap().getHeight()), mRectF, mPaint);
				
				if (mReaderStateHelper.mToTouchX > mReaderStateHelper.mWidth / 2) {
					mRectF = new RectF(mReaderStateHelper.mWidth / 2, 0, mReaderStateHelper.mToTouchX,
							mReaderStateHelper.mHeight);
					canvas.drawBitmap(mPages[1].getBitmap(), new Rect(0, 0, mReaderStateHelper.mToTouchX
							- mReaderStateHelper.mWidth / 2, mPages[1].getBitmap().getHeight()), mRectF, mPaint);
						
				}
				// The bitmap height of the current left page limits the height of the edge
				// shadows.
				if (isDrawable(2))
					this.drawTurnedPartWithShadows(canvas, mPages[2]);
			} else {
				// The left page is placed so that its right edge meets the centre line.
				if (isDrawable(0))
					canvas.drawBitmap(mPages[0].getBitmap(), mReaderStateHelper.mWidth / 2
							- mPages[0].getBitmap().getWidth(), 0, mPaint);

				if (isDrawable(1))
					canvas.drawBitmap(mPages[1].getBitmap(), mReaderStateHelper.mWidth / 2, 0, mPaint);
			}
		} else if (isDrawable(1)) {
			// With no previous left page, the uncovered area left of the touch is painted black;
			// the colour is then set back to white because the fold rectangle is drawn with this
			// paint.
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(0, 0, mReaderStateHelper.mToTouchX, mReaderStateHelper.mHeight, mPaint);
			mPaint.setColor(Color.WHITE);
			if (mReaderStateHelper.mToTouchX < mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) {
				mReaderStateHelper.mToTouchX = Math.max(mReaderStateHelper.mToTouchX, mReaderStateHelper.mHorizontalSpace);
				if (mReaderStateHelper.mToTouchX > mReaderStateHelper.mWidth / 2) {
					mRectF = new RectF(mReaderStateHelper.mWidth / 2, 0, mReaderStateHelper.mToTouchX,
							mReaderStateHelper.mHeight);
					canvas.drawBitmap(mPages[1].getBitmap(), new Rect(0, 0, mReaderStateHelper.mToTouchX
							- mReaderStateHelper.mWidth / 2, mPages[1].getBitmap().getHeight()), mRectF, mPaint);
					
				}

				this.drawTurnedPartWithShadows(canvas, mPages[1]);				
			} else {
				canvas.drawBitmap(mPages[1].getBitmap(), mReaderStateHelper.mWidth / 2, 0, mPaint);
			}
		}
	}

	/**
	 * Paints the next spread being uncovered from the right as the finger moves left. When slot 5
	 * is drawable the full spread path is used; otherwise slot 4 alone is shown, with black where
	 * the right page would be.
	 */
	protected void drawTurnToNext(Canvas canvas, Matrix matrix) {
		if (isDrawable(5)) {
			// tempXpos leaves mToTouchX unchanged in this branch, while the other branch clamps
			// the shared value in place.
			int tempXpos = Math.max(mReaderStateHelper.mToTouchX, mReaderStateHelper.mHorizontalSpace);
			if (tempXpos < mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) {
				tempXpos = Math.max(1, tempXpos);
				// The destination runs from the touch point to the right edge of the next right
				// page; the source starts at the same offset from the centre line.
				mRectF = new RectF(tempXpos, mReaderStateHelper.getVerticalSpace(), mReaderStateHelper.mWidth / 2
						+ mPages[5].getBitmap().getWidth(), mReaderStateHelper.mHeight);
				canvas.drawBitmap(
						mPages[5].getBitmap(),
						new Rect(tempXpos - mReaderStateHelper.mWidth / 2, (int) mReaderStateHelper.getVerticalSpace(),
								mPages[5].getBitmap().getWidth(), mPages[5].getBitmap()
										.getHeight()), mRectF, mPaint);

				// Once the touch reaches the left margin, the next left page is drawn whole at the
				// margin instead of the fold.
				if (tempXpos <= mReaderStateHelper.mHorizontalSpace && mPages[4] != null
						&& mPages[4].mIsReady) {
					canvas.drawBitmap(mPages[4].getBitmap(), mReaderStateHelper.mHorizontalSpace, 0, mPaint);

				} else if (isDrawable(3))
					this.drawTurnedPartWithShadows(canvas, mPages[3]);
			}
		} else if (isDrawable(4)
				&& mReaderStateHelper.mToTouchX < mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) {
			// Black fills everything right of the touch because no next right page exists to show
			// there.
			mPaint.setColor(Color.BLACK);
			canvas.drawRect(mReaderStateHelper.mToTouchX, 0, mReaderStateHelper.mWidth, mReaderStateHelper.mHeight, mPaint);
			mPaint.setColor(Color.WHITE);

			mReaderStateHelper.mToTouchX = Math.max(mReaderStateHelper.mToTouchX, mReaderStateHelper.mHorizontalSpace);
			if (mReaderStateHelper.mToTouchX <= mReaderStateHelper.mHorizontalSpace && isDrawable(4)) {
				canvas.drawBitmap(mPages[4].getBitmap(), mReaderStateHelper.mHorizontalSpace, 0, mPaint);
					
			} else if (isDrawable(2))
				this.drawTurnedPartWithShadows(canvas, mPages[2]);		}
	}

	/**
	 * Draws the back of the page being turned: a fade-in shadow just left of the touch, then a
	 * white strip over half the distance from the touch to the right margin with the both-sides
	 * shadow on top, and a fade-out shadow further right. The page argument is used only for its
	 * bitmap height.
	 */
	protected void drawTurnedPartWithShadows(Canvas canvas, Page page) {
		
		// The shadow is a sixth of the distance to the screen edge wide. Example: with width 1000,
		// margin 100 and touch 500, shadow 0 spans 417..500.
		mShadows[0].setBounds(
			mReaderStateHelper.mToTouchX - (mReaderStateHelper.mWidth - mReaderStateHelper.mToTouchX) / 6, 
			(int) mReaderStateHelper.getVerticalSpace(),
			mReaderStateHelper.mToTouchX, 
			Math.min(mReaderStateHelper.mHeight, page.getBitmap().getHeight()) + (int) mReaderStateHelper.getVerticalSpace()
		);
		
		mShadows[0].draw(canvas);

		// Spans 50% to 70% of the distance from the touch to the right margin; with the numbers
		// above that is 700..780.
		mShadows[1].setBounds(
			mReaderStateHelper.mToTouchX + (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) / 2, 
			(int) mReaderStateHelper.getVerticalSpace(),
			mReaderStateHelper.mToTouchX + (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) * 7 / 10, 
			Math.min(mReaderStateHelper.mHeight, page.getBitmap().getHeight()) + (int) mReaderStateHelper.getVerticalSpace()
		);
		
		mShadows[1].draw(canvas);

		// The strip uses the paint's current colour, which the black fills set back to white
		// afterwards; with the numbers above, the strip and shadow 2 span 500..700.
		mPaint.setAlpha(mRectAlpha);
		canvas.drawRect(
			mReaderStateHelper.mToTouchX,
			mReaderStateHelper.getVerticalSpace(),
			mReaderStateHelper.mToTouchX + (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) / 2,
			mReaderStateHelper.mHeight + (int) mReaderStateHelper.getVerticalSpace(),
			mPaint
		);

		mPaint.setAlpha(mRectAlpha);
		mShadows[2].setBounds(
			mReaderStateHelper.mToTouchX,
			(int) mReaderStateHelper.getVerticalSpace(),
			mReaderStateHelper.mToTouchX + (-mReaderStateHelper.mToTouchX + mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace) / 2,
			mReaderStateHelper.mHeight + (int) mReaderStateHelper.getVerticalSpace()
		);
		
		mShadows[2].draw(canvas);
	}

	/**
	 * After a forward turn, the previous spread is released and each spread moves down two slots,
	 * leaving slots 4 and 5 empty for loadPage to fill. The lock on mPages keeps other code that
	 * locks the array from seeing a half-shifted cache.
	 */
	public void switchToNext() {
		synchronized (mPages) {

			if (mPages[0] != null)
				mPages[0].deinitialize();

			if (mPages[1] != null)
				mPages[1].deinitialize();

			// shift every spread one step back in the cache
			mPages[0] = mPages[2];
			mPages[1] = mPages[3];
			mPages[2] = mPages[4];
			mPages[3] = mPages[5];
			mPages[4] = null;
			mPages[5] = null;
		}
	}

	/**
	 * Mirror of switchToNext for a backward turn: the next spread is released and slots 0 and 1
	 * are left empty.
	 */
	public void switchToPrevious() {
		synchronized (mPages) {

			if (mPages[4] != null)
				mPages[4].deinitialize();

			if (mPages[5] != null)
				mPages[5].deinitialize();

			// shift every spread one step forward in the cache
			mPages[4] = mPages[2];
			mPages[5] = mPages[3];
			mPages[2] = mPages[0];
			mPages[3] = mPages[1];
			mPages[0] = null;
			mPages[1] = null;
		}
	}

	/**
	 * Measures the spread from a ready current page, preferring the right one, and writes the
	 * sizes into the shared helper. When neither page is ready, the view size is still updated,
	 * but the page sizes and margins keep their old values.
	 */
	public void updateMatrix() {
		mReaderStateHelper.mWidth = mView.getWidth();
		mReaderStateHelper.mHeight = mView.getHeight();
		if (mPages != null) {
			Page tmpPage;
			if (mPages[3] != null && mPages[3].mIsReady) {// right
				tmpPage = mPages[3];
				
			} else if (mPages[2] != null && mPages[2].mIsReady) {
				tmpPage = mPages[2];
				
			} else {
				// No page found to calculate.
				return;
			}

			super.updateMatrix(tmpPage);
			
			mReaderStateHelper.mPageWidth = (int) (tmpPage.getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]);
			// Margin on each side of the two-page spread. Example: width 1280 and a scaled page
			// width of 600 leave 40 pixels on each side.
			mReaderStateHelper.mHorizontalSpace = (mReaderStateHelper.mWidth - mReaderStateHelper.mPageWidth * 2) / 2;
			mReaderStateHelper.mPageHeight = (int) (tmpPage.getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]);

			// The vertical space is set only once, while it is still -1 and the view has a height;
			// later calls keep it. Example: height 800 and page height 760 give 20.
			if (mReaderStateHelper.getVerticalSpace() == -1 && mReaderStateHelper.mHeight > 0) {
				setVerticalSpace((mReaderStateHelper.mHeight - mReaderStateHelper.mPageHeight) / 2);
			}
		}
	}

	/**
	 * Central method to retrieve state based on its ID.
	 * */
	@Override
	public IReaderState getNewState(int state, ReaderView view) {
		// Each state is created on first request and then reused from the view's cache by its id.
		// Any id not listed here maps to the initial state held in slot 0, which is set up again
		// for the current page when reused.
		switch (state) {
			// Ids 9 to 13 each use the cache slot with the same index.
			case 9:
				if (view.mReaderStateCache[9] == null)
					view.mReaderStateCache[9] = new FlipStateLandscapeAnimation(view);
				return view.mReaderStateCache[9];
			case 10:
				if (view.mReaderStateCache[10] == null)
					view.mReaderStateCache[10] = new FlipStateLandscapeToTouch(view);
				return view.mReaderStateCache[10];
			case 11:
				if (view.mReaderStateCache[11] == null)
					view.mReaderStateCache[11] = new FlipStateLandscapeFollowTouch(view);
				return view.mReaderStateCache[11];
			case 12:
				if (view.mReaderStateCache[12] == null)
					view.mReaderStateCache[12] = new FlipStateLandscapeRollback(view);
				return view.mReaderStateCache[12];
			case 13:
				if (view.mReaderStateCache[13] == null)
					view.mReaderStateCache[13] = new FlipStateLandscapeContextMenu(view);
				return view.mReaderStateCache[13];

			// default -> FlipStateLandscapeInitial
			default:
				if (view.mReaderStateCache[0] == null)
					view.mReaderStateCache[0] = new FlipStateLandscapeInitial(view);
				else
					view.mReaderStateCache[0].init();
				return view.mReaderStateCache[0];
		}
	}
}
