package com.welderel.selrino.android.reader.state.shift;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;

import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Portrait shift state base class that shows one page at a time and keeps neighbours in mPages:
 * slots 0 to 4 hold prev-prev, prev, current, next and next-next.
 */
public abstract class AbstractShiftStatePortrait extends AbstractBaseState {

    public static int PAGE_PREV_PREV = 0;
    public static int PAGE_PREV = 1;
    public static int PAGE_CURRENT = 2;
    public static int PAGE_NEXT = 3;
    public static int PAGE_NEXT_NEXT = 4;

    public long mStartFpsTime = 0L;
    public long mEndFpsTime = 0L;

    /**
     * Creates a new instance of this class. Stores the reference to the Readers SurfaceView and sets the paint color.
     */
    public AbstractShiftStatePortrait(ReaderView surfaceview) {
        setView(surfaceview);
        mPaint.setColor(Color.BLACK);
    }

    /**
     * Clamps the page number to at least 1, fills the current slot if needed, then loads its
     * neighbours.
     */
    public void setStartPage(Document document) {
        // 0 and negative should start with 1
        if (document.getCurrentPageNumber() <= 0) {
            document.setCurrentPageNumber(1);
        }

        // load page if page not ready for single page view
        if (isInvalidPage(PAGE_CURRENT, document, document.getCurrentPageNumber())) {
            // The second argument false is passed only for the current page; the neighbour loads
            // in loadPage use the one-argument overload.
            mPages[PAGE_CURRENT] = document.getPage(document.getCurrentPageNumber(), false);
        } else if (isInvalidPage(PAGE_CURRENT, document, document.getCurrentPageNumber())) {
            Log.e("startpage", "loading page " + document.getCurrentPageNumber() + " for PAGE_CURRENT");
            mPages[PAGE_CURRENT] = document.getPage(document.getCurrentPageNumber(), false);
        }
        // load visible pages
        loadPage(document);
    }

    /**
     * Load other pages.
     *
     * @param document The Document where the data should gathered from
     */
    public void loadPage(Document document) {
        // 0 and negative should start with 1
        if (document.getCurrentPageNumber() <= 0) {
            document.setCurrentPageNumber(1);
        }

        // load next page if it is not already ready
        if (isInvalidPage(PAGE_NEXT, document, document.getCurrentPageNumber() + 1)) {
            Log.e("loadpage", "loading page " + (document.getCurrentPageNumber() + 1) + " for PAGE_NEXT");
            mPages[PAGE_NEXT] = document.getPage(document.getCurrentPageNumber() + 1);
        }

        // load previous page
        if (isInvalidPage(PAGE_PREV, document, document.getCurrentPageNumber() - 1)) {
            Log.e("loadpage", "loading page " + (document.getCurrentPageNumber() - 1) + " for PAGE_PREV");
            mPages[PAGE_PREV] = document.getPage(document.getCurrentPageNumber() - 1);
        }
    }

    /**
     * Helper method for checking if a page has to be loaded.
     *
     * @param position   The position in mPages array
     * @param document   The reference to Document
     * @param pageNumber The page which would be loaded
     * @return True if the page exists and is missing, not ready or another page and not loading, false otherwise
     */
    private boolean isInvalidPage(int position, Document document, int pageNumber) {
        // A page that is still loading is never requested again, even when it is for another page
        // number, so one page is not fetched twice at once.
        return (document.pageExists(pageNumber)) &&
                (mPages[position] == null || ((!mPages[position].mIsReady
                || mPages[position].getBitmap() == null
                || mPages[position].getPageNumber() != pageNumber)
                && !mPages[position].mIsLoading));
    }

    /**
     * Draws the shift of pages.
     *
     * @param canvas      the canvas to draw on
     * @param currentPage the bitmap of the current page
     */
    protected void drawTurn(Canvas canvas, Bitmap currentPage) {

        // Copies the offset once so all three pages in this frame are shifted by the same value
        // while another thread may change mCurrentOffsetX.
        mReaderStateHelper.mTmpOffsetX = mReaderStateHelper.mCurrentOffsetX;

        // Any exception while drawing, such as from a bitmap released during a switch, is
        // swallowed and the frame is drawn only partly.
        try {
            //draw current page
            mModifiedDrawMatrix.set(mDrawMatrix);
            mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX, mReaderStateHelper.getVerticalSpace());
            canvas.drawBitmap(currentPage, mModifiedDrawMatrix, mPaint);

            //draw next page
            if (isDrawable(PAGE_NEXT)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                // The next page sits one screen width to the right; with width 800 and offset -300
                // it is drawn at x 500.
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX + mReaderStateHelper.mWidth, mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[PAGE_NEXT].getBitmap(), mModifiedDrawMatrix, mPaint);
            }

            //draw previous page
            if (isDrawable(PAGE_PREV)) {
                mModifiedDrawMatrix.set(mDrawMatrix);
                // The previous page sits one screen width to the left of the current one.
                mModifiedDrawMatrix.postTranslate(mReaderStateHelper.mTmpOffsetX - mReaderStateHelper.mWidth, mReaderStateHelper.getVerticalSpace());
                canvas.drawBitmap(mPages[PAGE_PREV].getBitmap(), mModifiedDrawMatrix, mPaint);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Property gets changed when next page is loaded.
     */
    protected void switchToNext() {
        // Locks mPages so a draw or load never sees the array while it is shifted halfway.
        synchronized (mPages) {
            // Only the prev-prev page falls out, so only it is released; every other page moves
            // one slot toward the front.
            if (mPages[PAGE_PREV_PREV] != null) mPages[PAGE_PREV_PREV].deinitialize();

            mPages[PAGE_PREV_PREV] = mPages[PAGE_PREV];
            mPages[PAGE_PREV] = mPages[PAGE_CURRENT];
            mPages[PAGE_CURRENT] = mPages[PAGE_NEXT];
            mPages[PAGE_NEXT] = mPages[PAGE_NEXT_NEXT];

            // Next-next stays empty until a loader fills it.
            mPages[PAGE_NEXT_NEXT] = null;
        }
    }

    /**
     * Property gets changed when previous page is loaded.
     */
    protected void switchToPrevious() {
        synchronized (mPages) {
            // release the page that drops out at the end
            if (mPages[PAGE_NEXT_NEXT] != null) mPages[PAGE_NEXT_NEXT].deinitialize();

            mPages[PAGE_NEXT_NEXT] = mPages[PAGE_NEXT];
            mPages[PAGE_NEXT] = mPages[PAGE_CURRENT];
            mPages[PAGE_CURRENT] = mPages[PAGE_PREV];
            mPages[PAGE_PREV] = mPages[PAGE_PREV_PREV];

            mPages[PAGE_PREV_PREV] = null;
        }
    }

    /**
     * Re-calculates the drawing matrix for the current screen size and picture size.
     */
    public void updateMatrix() {
        // The first ready page among current, prev and next sets the scale; if none is ready the
        // old matrix stays.
        if (mPages != null) {
            Page reference = null;
            if (mPages[PAGE_CURRENT] != null && mPages[PAGE_CURRENT].mIsReady) {
                reference = mPages[PAGE_CURRENT];
            } else if (mPages[PAGE_PREV] != null && mPages[PAGE_PREV].mIsReady) {
                reference = mPages[PAGE_PREV];
            } else if (mPages[PAGE_NEXT] != null && mPages[PAGE_NEXT].mIsReady) {
                reference = mPages[PAGE_NEXT];
            } else {
                return;
            }

            // update matrix
            super.updateMatrix(reference);

            if (reference.getBitmap() != null) {
                // horizontal space and page width
                mReaderStateHelper.mPageWidth = (int) (reference.getBitmap().getWidth() * mDrawMatrixValues[Matrix.MSCALE_X]);
                // Centres the page: a 480 wide screen with a 400 wide page leaves 40 on each side.
                mReaderStateHelper.mHorizontalSpace = (mReaderStateHelper.mWidth - mReaderStateHelper.mPageWidth) / 2;

                // vertical space
                mReaderStateHelper.mPageHeight = (int) (reference.getBitmap().getHeight() * mDrawMatrixValues[Matrix.MSCALE_Y]);

                // -1 marks the vertical space as unset, so it is computed once and only when the
                // view height is known.
                if (mReaderStateHelper.getVerticalSpace() == -1f && mReaderStateHelper.mHeight > 0) {
                    setVerticalSpace((mReaderStateHelper.mHeight - mReaderStateHelper.mPageHeight) / 2);
                }
            }
        }
    }

    /**
     * Provides a instance of the target SurfaceView's state.
     *
     * @param state   the requested state
     * @param surface the reader view holding the state cache
     * @return the initialized state
     */
    @Override
    public synchronized IReaderState getNewState(int state, ReaderView surface) {
        // Each state is created once per ReaderView, kept in mReaderStateCache at the index of its
        // number, and reset with init() each time it is entered.
        IReaderState result;
        switch (state) {
            case 1:

                if (surface.mReaderStateCache[1] == null) surface.mReaderStateCache[1] = new ShiftStatePortraitAnimation(surface);
                surface.mReaderStateCache[1].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[1];
                break;

            case 2:
                if (surface.mReaderStateCache[2] == null) surface.mReaderStateCache[2] = new ShiftStatePortraitDrag(surface);
                surface.mReaderStateCache[2].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[2];
                break;

            case 3:
                if (surface.mReaderStateCache[3] == null) surface.mReaderStateCache[3] = new ShiftStatePortraitZoom(surface);
                surface.mReaderStateCache[3].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[3];
                break;

            case 5:
                if (surface.mReaderStateCache[5] == null) surface.mReaderStateCache[5] = new ShiftStatePortraitFollowTouch(surface);
                surface.mReaderStateCache[5].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[5];
                break;

            case 6:
                if (surface.mReaderStateCache[6] == null) surface.mReaderStateCache[6] = new ShiftStatePortraitRollback(surface);
                surface.mReaderStateCache[6].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[6];
                break;

            case 7:
                if (surface.mReaderStateCache[7] == null) surface.mReaderStateCache[7] = new ShiftStatePortraitContextMenu(surface);
                surface.mReaderStateCache[7].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[7];
                break;

            // Every number not listed, 4 included, falls back to the initial state in slot 0.
            default:
                if (surface.mReaderStateCache[0] == null) surface.mReaderStateCache[0] = new ShiftStatePortraitInitial(surface);
                surface.mReaderStateCache[0].init();

                //force to render the first frame
                mView.redraw();

                result = surface.mReaderStateCache[0];
                break;
        }

        return result;
    }
}
