/*
 * Lays out a landscape reader as two-page spreads kept in a six-slot page array: slots 0 and 1
 * hold the previous spread, 2 and 3 the current one and 4 and 5 the next, with the even page on
 * the left. setStartPage fills the current spread from the document's current page, then calls
 * loadPage to fill the neighbouring spreads. switchToNext and switchToPrevious move the array by
 * one spread under a lock on it and leave the far side empty for a later loadPage. drawTurn draws
 * every slot side by side, shifted by the helper's horizontal offset, so a swipe slides the
 * neighbouring spreads into view. updateMatrix derives the fit scale and page geometry from a
 * ready page of the current spread, and reCalculateMatrix clamps the zoom matrix to that scale
 * range and to the screen borders.
 */
package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.view.ReaderView;

public abstract class AbstractShiftStateLandscape extends AbstractBaseState {

    public long mStartFpsTime = 0;
    public long mEndFpsTime = 0;

    /**
     * The black paint is used both for the bitmap draws and for the margin rectangles in drawTurn.
     */
    public AbstractShiftStateLandscape(final ReaderView readerSurfaceView) {
        setView(readerSurfaceView);
        mPaint.setColor(Color.BLACK);
    }

    /**
     * A slot is reloaded only when it is empty, not ready, has no bitmap or holds another page
     * number, so an already rendered page survives a repeated call. Example: current page 7 is
     * odd, so slot 2 gets 6 and slot 3 gets 7; current page 6 gives slot 2 page 6 and slot 3 page
     * 7 if it exists.
     */
    public void setStartPage(final Document document) {
        if (document.getCurrentPageNumber() % 2 == 0) {
            if (mPages[2] == null || !mPages[2].mIsReady
                    || mPages[2].getBitmap() == null
                    || mPages[2].getPageNumber() != document.getCurrentPageNumber()) {
                if (document.pageExists(document.getCurrentPageNumber())) {
                    mPages[2] = document.getPage(document.getCurrentPageNumber(), false);
                }
            }
            if (document.pageExists(document.getCurrentPageNumber() + 1)) {
                if (mPages[3] == null || !mPages[3].mIsReady
                        || mPages[3].getBitmap() == null
                        || mPages[3].getPageNumber() != document.getCurrentPageNumber() + 1) {
                    mPages[3] = document.getPage(document.getCurrentPageNumber() + 1, false);
                }
            } else {
                // Past the end of the document the right slot is emptied rather than left holding
                // a page from another spread.
                mPages[3] = null;
            }
        } else {
            if (document.pageExists(document.getCurrentPageNumber() - 1)) {
                if (mPages[2] == null || !mPages[2].mIsReady
                        || mPages[2].getBitmap() == null
                        || mPages[2].getPageNumber() != document.getCurrentPageNumber() - 1) {
                    mPages[2] = document.getPage(document.getCurrentPageNumber() - 1, false);
                }
            } else {
                // An odd current page with no page before it leaves the left slot empty.
                mPages[2] = null;
            }
            if (mPages[3] == null || !mPages[3].mIsReady
                    || mPages[3].getBitmap() == null
                    || mPages[3].getPageNumber() != document.getCurrentPageNumber()) {
                mPages[3] = document.getPage(document.getCurrentPageNumber(), false);
            }
        }
        loadPage(document);
    }

    /**
     * Unlike setStartPage, a slot here is replaced only when it is empty or holds a different page
     * number, not when its bitmap is still pending, and the one-argument getPage is used. Example:
     * current page 7 gives pageNumber 6, so slots 4 and 5 want pages 8 and 9, and slots 1 and 0
     * want pages 5 and 4.
     */
    public void loadPage(final Document document) {
        int pageNumber = document.getCurrentPageNumber();
        // Odd pages are right pages, so stepping back one gives the left page of the current
        // spread.
        if (document.getCurrentPageNumber() % 2 == 1) {
            pageNumber--;
        }
        // When no next spread exists, slots 4 and 5 are cleared, so no page of another spread is
        // drawn beyond the last one.
        if (document.pageExists(pageNumber + 2)) {
            if (mPages[4] != null) {
                if (mPages[4].getPageNumber() != pageNumber + 2) {
                    mPages[4] = document.getPage(pageNumber + 2);
                    Log.w("LOADING PAGE_NEXT_LEFT", pageNumber + 2 + "");
                }
            } else {
                mPages[4] = document.getPage(pageNumber + 2);
                Log.w("LOADING PAGE_NEXT_LEFT", pageNumber + 2 + "");
            }
            // The next spread's right page is checked only once its left page exists; a missing
            // right page on its own clears just slot 5.
            if (document.pageExists(pageNumber + 3)) {
                if (mPages[5] != null) {
                    if (mPages[5].getPageNumber() != pageNumber + 3) {
                        mPages[5] = document.getPage(pageNumber + 3);
                        Log.w("LOADING PAGE_NEXT_RIGHT", pageNumber + 3 + "");
                    }
                } else {
                    mPages[5] = document.getPage(pageNumber + 3);
                    Log.w("LOADING PAGE_NEXT_RIGHT", pageNumber + 3 + "");
                }
            } else {
                mPages[5] = null;
            }
        } else {
            mPages[4] = null;
            mPages[5] = null;
        }
        // The previous spread is keyed off pageNumber - 1, the right page of the prior pair; if it
        // is missing, slots 1 and 0 are cleared as well.
        if (document.pageExists(pageNumber - 1)) {
            if (mPages[1] != null) {
                if (mPages[1].getPageNumber() != pageNumber - 1) {
                    mPages[1] = document.getPage(pageNumber - 1);
                    Log.w("LOADING PAGE_PREV_RIGHT", pageNumber - 1 + "");
                }
            } else {
                mPages[1] = document.getPage(pageNumber - 1);
                Log.w("LOADING PAGE_PREV_RIGHT", pageNumber - 1 + "");
            }
            // Example: pageNumber 2 puts page 1 into slot 1 and page 0 into slot 0.
            if (document.pageExists(pageNumber - 2)) {
                if (mPages[0] != null) {
                    if (mPages[0].getPageNumber() != pageNumber - 2) {
                        mPages[0] = document.getPage(pageNumber - 2);
                        Log.w("LOADING PAGE_PREV_LEFT", pageNumber - 2 + "");
                    }
                } else {
                    mPages[0] = document.getPage(pageNumber - 2);
                    Log.w("LOADING PAGE_PREV_LEFT", pageNumber - 2 + "");
                }
            } else {
                mPages[0] = null;
            }
        } else {
            mPages[1] = null;
            mPages[0] = null;
        }
    }

    /**
     * Because && binds tighter than ||, this is true when the page exists and the slot is either
     * empty, or stale (not ready, no bitmap or wrong number) while not already loading.
     */
    private boolean isInvalidPage(final int index, final Document document, final int pagenr) {
        return document.pageExists(pagenr) && (mPages[index] == null ||
                (!mPages[index].mIsReady || mPages[index].getBitmap() == null ||
                        mPages[index].getPageNumber() != pagenr) && !mPages[index].mIsLoading);
    }

    /**
     * The current spread is drawn first, then the next and previous spreads at whole multiples of
     * the page width from the same offset, so all six slots move together during a swipe. The
     * offset is copied once so every slot uses the same value within this frame.
     */
    protected void drawTurn(Canvas canvas) {
        mReaderStateHelper.mTmpOffsetX = mReaderStateHelper.mCurrentOffsetX;

        try {
            if (isDrawable(2)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX + mReaderStateHelper.mHorizontalSpace,
                        mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[2].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }

            if (isDrawable(3)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                // The right page uses half the screen width instead of pageWidth plus
                // horizontalSpace; updateMatrix sets horizontalSpace to (width - 2 * pageWidth) /
                // 2, so both agree up to rounding, e.g. width 1000 and pageWidth 480 give space 20
                // and 480 + 20 = 500.
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mWidth / 2f
                        + mReaderStateHelper.mTmpOffsetX, mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[3].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }

            if (isDrawable(4)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX
                        + 2 * mReaderStateHelper.mPageWidth + mReaderStateHelper.mHorizontalSpace,
                        mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[4].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }
            if (isDrawable(5)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX
                        + 3 * mReaderStateHelper.mPageWidth + mReaderStateHelper.mHorizontalSpace,
                        mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[5].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }

            // The previous spread sits left of the current one: its right page one page width to
            // the left, its left page two.
            if (isDrawable(1)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX
                        - mReaderStateHelper.mPageWidth + mReaderStateHelper.mHorizontalSpace,
                        mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[1].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }

            if (isDrawable(0)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX
                        - 2 * mReaderStateHelper.mPageWidth + mReaderStateHelper.mHorizontalSpace,
                        mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[0].getBitmap(), mModifiedDrawMatrix,
                        mPaint);
            }
        } catch (Exception e) {
            // happens when pages are disposed while drawing -> we can safely ignore.
        }

        // Fill the horizontal margins left and right of the pages.
        canvas.drawRect(0, 0, mReaderStateHelper.mHorizontalSpace, mReaderStateHelper.mHeight, mPaint);
        // The margin bars are drawn after all pages, so they cover any part of a page that has
        // slid into a margin.
        canvas.drawRect(mReaderStateHelper.mWidth - mReaderStateHelper.mHorizontalSpace, 0, mReaderStateHelper.mWidth,
                mReaderStateHelper.mHeight, mPaint);
    }

    /**
     * Moves each spread one position left. The previous spread's pages are deinitialized before
     * their references are overwritten, since after the shift no slot points to them. The
     * next-spread slots are left empty for loadPage to refill, and the lock on mPages keeps other
     * code that also synchronizes on the array from seeing a half-shifted state.
     */
    public void switchToNext() {
        // move following pages
        synchronized (mPages) {
            if (mPages[0] != null) {
                mPages[0].deinitialize();
            }
            if (mPages[1] != null) {
                mPages[1].deinitialize();
            }
            mPages[0] = mPages[2];
            mPages[1] = mPages[3];
            mPages[2] = mPages[4];
            mPages[3] = mPages[5];
            mPages[4] = null;
            mPages[5] = null;
        }
    }

    /**
     * Mirror of switchToNext: the next spread is deinitialized, every page moves one spread right,
     * and the previous-spread slots are emptied.
     */
    public void switchToPrevious() {
        // move following pages
        synchronized (mPages) {
            if (mPages[4] != null) {
                mPages[4].deinitialize();
            }
            if (mPages[5] != null) {
                mPages[5].deinitialize();
            }
            mPages[4] = mPages[2];
            mPages[5] = mPages[3];
            mPages[2] = mPages[0];
            mPages[3] = mPages[1];
            mPages[0] = null;
            mPages[1] = null;
        }
    }

    /**
     * Fits one page into half the screen width and the full height. Example: a 1200 x 1600 bitmap
     * on a 1000 x 800 screen gives horizontal factor 1200 / 500 = 2.4 and vertical factor 1600 /
     * 800 = 2.0. So scaleFactor is 1 / 2.4 ≈ 0.417, pageWidth 500, horizontalSpace 0, pageHeight
     * 666 and an initial vertical space of 67.
     */
    public void updateMatrix() {
        if (mPages == null) {
            return;
        }
        Page tmpPage;
        // The right page is preferred and the left one is the fallback; with neither ready, or no
        // bitmap, the method returns and all matrices and sizes keep their previous values.
        if (mPages[3] != null && mPages[3].mIsReady) {
            tmpPage = mPages[3];
        } else if (mPages[2] != null && mPages[2].mIsReady) {
            tmpPage = mPages[2];
        } else {
            return;
        }
        if (tmpPage.getBitmap() == null) {
            return;
        }

        mZoomMatrix.reset();
        mCalculationMatrix.reset();

        float horizontalScaleOutFactor = tmpPage.getBitmap().getWidth()
                / (mReaderStateHelper.mWidth * 0.5f);
        float verticalScaleOutFactor = tmpPage.getBitmap().getHeight() / (mReaderStateHelper.mHeight * 1f);

        float scaleFactor = 1f / Math.max(verticalScaleOutFactor, horizontalScaleOutFactor);
        mDrawMatrix.setScale(scaleFactor, scaleFactor);
        mDrawMatrix.getValues(mDrawMatrixValues);

        mZoomMatrix.setScale(scaleFactor, scaleFactor, 0f, 0f);
        mCalculationMatrix.setScale(scaleFactor, scaleFactor, 0f, 0f);

        // This is how many screen halves a page bitmap spans at scale 1; ensureWithinBorders
        // multiplies it by the screen width to get the width of a whole spread.
        mMaximalZoomIn = horizontalScaleOutFactor;

        // mMaxScaleX is the smaller scaleFactor
        if (scaleFactor > 1f / mMaximalZoomIn) {
            scaleFactor = 1f / mMaximalZoomIn;
        }
        if (1f / horizontalScaleOutFactor < scaleFactor) {
            mMaxScaleX = horizontalScaleOutFactor;
        } else {
            mMaxScaleX = scaleFactor;
        }
        if (verticalScaleOutFactor < 1f / mMaximalZoomIn) {
            mMaxScaleY = scaleFactor;
        } else {
            mMaxScaleY = 1f / mMaximalZoomIn;
        }
        // After this swap mMaxScaleX is never larger than mMaxScaleY, so mScaleDiff is zero or
        // negative. In the example both end up as 1 / 2.4, giving a difference of 0.
        if (mMaxScaleY < mMaxScaleX) {
            float helper = mMaxScaleX;
            mMaxScaleX = mMaxScaleY;
            mMaxScaleY = helper;
        }

        mScaleDiff = mMaxScaleX - mMaxScaleY;

        // Page width and height are truncated to whole pixels.
        mReaderStateHelper.mPageWidth = (int) (tmpPage.getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]);
        mReaderStateHelper.mHorizontalSpace = (mReaderStateHelper.mWidth - 2 * mReaderStateHelper.mPageWidth) / 2;
        mReaderStateHelper.mPageHeight = (int) (tmpPage.getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]);
        if (mReaderStateHelper.getVerticalSpace() == -1f && mReaderStateHelper.mHeight > 0) { // still initial
            setVerticalSpace((mReaderStateHelper.mHeight - mReaderStateHelper.mPageHeight) / 2f);
        }

        reCalculateMatrix(tmpPage);
    }

    @Override
    public void reCalculateMatrix(final Page tmpPage) {
        mCalculationMatrix.getValues(mMatrixValues);
        ensureZoomLevel();
        ensureWithinBorders(tmpPage);
        mCalculationMatrix.setValues(mMatrixValues);
    }

    /**
     * A scale below mMaxScaleX snaps back to the fit scale and resets the position to the left
     * edge and the initial vertical space. A scale above 1 is capped at 1 on both axes, and the
     * translation is restored to the last accepted top-left, so a zoom gesture past the limit
     * stays where it was. The result then becomes the new last accepted position.
     */
    private void ensureZoomLevel() {
        // check for minimal zoom level
        if (mMatrixValues[Matrix.MSCALE_X] < mMaxScaleX) {
            mMatrixValues[Matrix.MSCALE_X] = mMaxScaleX;
            mMatrixValues[Matrix.MTRANS_X] = 0f;
        }
        if (mMatrixValues[Matrix.MSCALE_Y] < mMaxScaleX) {
            mMatrixValues[Matrix.MSCALE_Y] = mMaxScaleX;
            mMatrixValues[Matrix.MTRANS_Y] = mReaderStateHelper.getVerticalSpace();
        }
        // compare zoom In
        if (mMatrixValues[Matrix.MSCALE_X] > 1 || mMatrixValues[Matrix.MSCALE_Y] > 1) {
            mMatrixValues[Matrix.MSCALE_X] = 1f;
            mMatrixValues[Matrix.MSCALE_Y] = 1f;
            mMatrixValues[Matrix.MTRANS_X] = mLastTopLeftX;
            mMatrixValues[Matrix.MTRANS_Y] = mLastTopLeftY;
        }
        mCalculationMatrix.setValues(mMatrixValues);
        mLastTopLeftX = mMatrixValues[Matrix.MTRANS_X];
        mLastTopLeftY = mMatrixValues[Matrix.MTRANS_Y];
    }

    /**
     * tmpMax is the screen width minus the width of a whole spread at the current scale, because
     * mMaximalZoomIn times the screen width equals twice the bitmap width. Example: the 1200 pixel
     * bitmap at scale 1 gives a 2400 wide spread on a 1000 wide screen, so tmpMax is -1400 and X
     * stays between -1400 and 0.
     */
    private void ensureWithinBorders(final Page tmpPage) {
        float tmpMax = mReaderStateHelper.mWidth - mMatrixValues[Matrix.MSCALE_X]
                * mReaderStateHelper.mWidth * mMaximalZoomIn;
        if (mMatrixValues[Matrix.MTRANS_X] < tmpMax) {
            mMatrixValues[Matrix.MTRANS_X] = tmpMax;
        }

        // When the spread is narrower than the screen, the lower bound tmpMax lies above tmpMax /
        // 2, so X always ends at tmpMax / 2, which centres the spread.
        if (tmpMax > 0 && mMatrixValues[Matrix.MTRANS_X] > tmpMax / 2.0f) {
            mMatrixValues[Matrix.MTRANS_X] = tmpMax / 2.0f;
        } else if (mMatrixValues[Matrix.MTRANS_X] > 0f) {
            mMatrixValues[Matrix.MTRANS_X] = 0f;
        }

        // The lower bound keeps the page bottom at or below the screen bottom. Example: height 800
        // and a scaled page height of 666 give a bound of 134, while a page 1600 high gives -800.
        if (mMatrixValues[Matrix.MTRANS_Y] < mReaderStateHelper.mHeight
                - mMatrixValues[Matrix.MSCALE_Y] * tmpPage.getBitmap().getHeight()) {
            mMatrixValues[Matrix.MTRANS_Y] = mReaderStateHelper.mHeight
                    - mMatrixValues[Matrix.MSCALE_Y] * tmpPage.getBitmap().getHeight();
        }

        // The upper bound is half the leftover height, never negative, or 0 when the vertical
        // space is 0. In the 666 example the bounds 134 and 67 leave Y at 67, so the page is
        // centred; a 1600 high page allows Y from -800 to 0.
        float paddingTopBottom = 0f;
        if (mReaderStateHelper.getVerticalSpace() != 0f) {
            paddingTopBottom = (mReaderStateHelper.mHeight
                    - mMatrixValues[Matrix.MSCALE_Y] * tmpPage.getBitmap().getHeight()) / 2f;
            paddingTopBottom = Math.max(paddingTopBottom, 0.0f);
        }
        if (mMatrixValues[Matrix.MTRANS_Y] > paddingTopBottom) {
            mMatrixValues[Matrix.MTRANS_Y] = paddingTopBottom;
        }
    }

    /**
     * Each id is also the index in view.mReaderStateCache. A state is created once per view, but
     * it is re-initialised and a redraw is requested on every call, even when cached. Any unlisted
     * id falls back to ShiftStateLandscapeInitial at index 8. The method is synchronized on this
     * instance, so calls through it cannot both create the same cache entry.
     */
    @Override
    public synchronized IReaderState getNewState(final int state, final ReaderView view) {
        switch (state) {
            case 12:
                if (view.mReaderStateCache[12] == null) {
                    view.mReaderStateCache[12] = new ShiftStateLandscapeRollback(view);
                }
                view.mReaderStateCache[12].init();
                mView.redraw();
                return view.mReaderStateCache[12];
            case 11:
                if (view.mReaderStateCache[11] == null) {
                    view.mReaderStateCache[11] = new ShiftStateLandscapeFollowTouch(view);
                }
                view.mReaderStateCache[11].init();
                mView.redraw();
                return view.mReaderStateCache[11];
            case 9:
                if (view.mReaderStateCache[9] == null) {
                    view.mReaderStateCache[9] = new ShiftStateLandscapeAnimation(view);
                }
                view.mReaderStateCache[9].init();
                mView.redraw();
                return view.mReaderStateCache[9];
            case 13:
                if (view.mReaderStateCache[13] == null) {
                    view.mReaderStateCache[13] = new ShiftStateLandscapeContextMenu(view);
                }
                view.mReaderStateCache[13].init();
                mView.redraw();
                return view.mReaderStateCache[13];
            case 14:
                if (view.mReaderStateCache[14] == null) {
                    view.mReaderStateCache[14] = new ShiftStateLandscapeDrag(view);
                }
                view.mReaderStateCache[14].init();
                mView.redraw();
                return view.mReaderStateCache[14];
            case 15:
                if (view.mReaderStateCache[15] == null) {
                    view.mReaderStateCache[15] = new ShiftStateLandscapeZoom(view);
                }
                view.mReaderStateCache[15].init();
                mView.redraw();
                return view.mReaderStateCache[15];
            default:
                if (view.mReaderStateCache[8] == null) {
                    view.mReaderStateCache[8] = new ShiftStateLandscapeInitial(view);
                }
                view.mReaderStateCache[8].init();
                mView.redraw();
                return view.mReaderStateCache[8];
        }
    }
}
