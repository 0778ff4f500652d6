/*
 * Draws a circular menu at a center point over the reader page: a background bitmap with icons
 * spaced evenly around a ring, each icon tied to an OnTouchListener that handleTouch calls when a
 * touch falls inside the icon's bounds. setContextMenu fills the menu with one bookmark add or
 * remove entry, chosen by whether the current page or the hotzone resource under the menu is
 * already bookmarked in the database. Touching that entry deletes the bookmark directly or starts
 * an add task, then swaps the icon through setupContextIcon. moveTo runs an AnimationThread that
 * slides the center with setCenter and postInvalidate; icons are hidden while it runs, and when no
 * resource id was given the menu is rebuilt at the new spot from that thread, which is why access
 * to mContextIcons is mostly synchronized. showAt and hide fade the view in and out.
 */
package com.welderel.selrino.android.reader.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.SaveBitmapAndAddBookmarkTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Circular context menu shown over the reader page, used for bookmarking.
 */
public class ContextMenuOverlay extends View implements IAsyncTaskCallback, IOverlay {

    /* Constants */
    private static final String LOG_TAG = ContextMenuOverlay.class.getSimpleName();

    /**
     * Center of the menu in view coordinates, written by showAt on the caller's thread and by the
     * animation thread; drawContextMenu clamps it so the circle stays inside the background.
     */
    private float mCenterY = 0;
    private float mCenterX = 0;

    /**
     * Half the overlay bitmap's width, used as the radius for clamping, the touch rectangle and
     * icon placement; a 300 px wide bitmap gives 150.
     */
    private final int mContextMenuRadius;
    /**
     * Height of the most recently added icon's bitmap; every icon is drawn as a square of this
     * size.
     */
    private int mIconSize = 0;

    private final Bitmap mOverlayImg;

    /**
     * Id given to the last setContextMenu call; 0 means the hotzone is detected at the menu
     * center, and the menu is rebuilt after each move.
     */
    private long mResourceId;

    private AnimationThread mAnimationThread;

    /**
     * Hotzone found by setContextMenu; null or a page type sends bookmarking down the page path.
     */
    private ViewHotzone mTappedHotzone;

    public ReaderActivity mReaderActivity;

    /**
     * LinkedHashMap keeps insertion order, so icons are placed around the ring in the order they
     * were added.
     */
    private final Map<Drawable, OnTouchListener> mContextIcons = new LinkedHashMap<Drawable, OnTouchListener>();

    public ContextMenuOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources res = getResources();

        // The overlay bitmap is decoded once here, and the radius is derived from its width.
        mOverlayImg = BitmapFactory.decodeResource(res, R.drawable.context_menu_overlay);
        mContextMenuRadius = mOverlayImg.getWidth() / 2;

        mTappedHotzone = null;

    }

    /**
     * Has an empty body; showAt is the call that makes the menu visible.
     */
    public void show() {

    }

    public void addItem(int aDrawableId, OnTouchListener aOnTouchListener) {
        synchronized (mContextIcons) {
            // Keys are Drawable objects, a new one for each call; removeItemByType finds them by
            // their shared constant state.
            mContextIcons.put(getResources().getDrawable(aDrawableId), aOnTouchListener);
            // The resource is decoded a second time only to read its pixel height for mIconSize.
            mIconSize = BitmapFactory.decodeResource(getResources(), aDrawableId).getHeight();
        }
    }

    public void clearItems() {
        synchronized (mContextIcons) {
            mContextIcons.clear();
        }
    }

    /**
     * Compares constant states by identity, so every entry whose Drawable was loaded from this id
     * is removed, while other icons stay.
     */
    public void removeItemByType(int aDrawableId) {
        synchronized (mContextIcons) {
            // Each getDrawable call makes a new Drawable, so the icons of the id are found by the
            // state they share.
            Drawable.ConstantState state = getResources().getDrawable(aDrawableId).getConstantState();
            Iterator<Drawable> it = mContextIcons.keySet().iterator();
            while (it.hasNext()) {
                if (it.next().getConstantState() == state) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Clamps the center so the whole circle fits: x between the radius and the background's right
     * edge minus the radius, y between top plus radius and bottom minus radius. With radius 150
     * and a right edge of 1080, a center x of 1000 becomes 930.
     */
    protected void drawContextMenu(Canvas aCanvas) {
        float x;
        float y;

        // first icon is placed at the top of the circle
        double angle = 4.71238;
        double angleBetweenIcons;

            mCenterX = Math.max(mContextMenuRadius, mCenterX);
            mCenterX = Math.min(getBackground().getBounds().right - mContextMenuRadius, mCenterX);

            mCenterY = Math.max(getBackground().getBounds().top + mContextMenuRadius, mCenterY);
            mCenterY = Math.min(getBackground().getBounds().bottom - mContextMenuRadius, mCenterY);

            aCanvas.drawBitmap(mOverlayImg, mCenterX - mContextMenuRadius, mCenterY - mContextMenuRadius, null);

        // Icons are skipped while a move is in progress, so only the background slides; they
        // reappear once the thread reports finished.
        if (mContextIcons != null && (mAnimationThread == null || mAnimationThread.isFinished())) {
            // Icons share the full circle evenly; with four icons the step is a quarter turn,
            // giving top, right, bottom and left positions.
            angleBetweenIcons = 2 * Math.PI / mContextIcons.size();

            synchronized (mContextIcons) {
                Iterator<Drawable> it = mContextIcons.keySet().iterator();
                while (it.hasNext()) {
                    Drawable currentIcon = it.next();
                    // Icons sit on a ring at 0.65 of the radius, shifted by half the icon size to
                    // center them. With radius 150, center (400, 500) and icon size 60, the top
                    // icon gets x = 0 + 400 - 30 = 370 and y = -97.5 + 500 - 30 = 372.5, so bounds
                    // (370, 372, 430, 432).
                    x = (float) (mContextMenuRadius * Math.cos(angle)) * .65f + mCenterX - mIconSize / 2f;
                    y = (float) (mContextMenuRadius * Math.sin(angle)) * .65f + mCenterY - mIconSize / 2f;
                    // These bounds are also what handleTouch tests against, so an icon can be hit
                    // only after it has been drawn at its current position.
                    currentIcon.setBounds((int) x, (int) y, (int) x + mIconSize, (int) y + mIconSize);
                    currentIcon.draw(aCanvas);
                    angle += (angleBetweenIcons % (2 * Math.PI));
                }
            }
        }
    }

    /**
     * Returns false for a touch inside the menu's square but on no icon, and true for touches
     * outside the square or on an icon. Every icon whose bounds contain the point has its listener
     * called with the event, whatever its action.
     */
    public boolean handleTouch(MotionEvent lMotionEvent) {
        boolean result = true;
        // The hit area is the circle's bounding square, not the circle itself.
        Rect contextMenuRect = new Rect((int) mCenterX - mContextMenuRadius, (int) mCenterY - mContextMenuRadius, (int) mCenterX
                + mContextMenuRadius, (int) mCenterY + mContextMenuRadius);
        if (contextMenuRect.contains((int) lMotionEvent.getX(), (int) lMotionEvent.getY())) {

            result = false;
        }

        if (mContextIcons != null) {
            synchronized (mContextIcons) {
                Iterator<Drawable> it = mContextIcons.keySet().iterator();
                while (it.hasNext()) {
                    Drawable currentIcon = it.next();
                    if (currentIcon.getBounds().contains((int) lMotionEvent.getX(), (int) lMotionEvent.getY())) {
                        mContextIcons.get(currentIcon).onTouch(ContextMenuOverlay.this, lMotionEvent);
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns a new PointF each call, so callers get a snapshot of the center.
     */
    public PointF getCenter() {
        return new PointF(mCenterX, mCenterY);
    }

    /**
     * Fades out over 600 ms and sets GONE only when the animation ends; calling it while already
     * GONE does nothing.
     */
    public void hide() {
        if (getVisibility() != View.GONE) {
            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(600);
            anim.setInterpolator(new AccelerateInterpolator(1.7f));
            anim.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                    // Nothing to do
                }

                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do
                }

                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }
            });

            startAnimation(anim);
        }
    }

    public void hideNow() {
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return (this.getVisibility() == View.VISIBLE);
    }

    /**
     * A new move is ignored while a previous thread is still running. The delta is taken from the
     * center at call time: center (100, 200) and target (400, 200) give a delta of (300, 0).
     */
    public void moveTo(float toX, float toY) {
        if (mAnimationThread == null || !mAnimationThread.isRunning()) {
            // A fresh thread is made for each move because a Thread can be started only once.
            mAnimationThread = new AnimationThread(toX - mCenterX, toY - mCenterY);
            mAnimationThread.setDuration(300);
            mAnimationThread.setInterpolator(new AccelerateInterpolator());
            mAnimationThread.start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawContextMenu(canvas);

    }

    /**
     * No clamping happens here; drawContextMenu limits the stored values on the next draw.
     */
    private void setCenter(float centerX, float centerY) {

        mCenterX = centerX;

        mCenterY = centerY;
    }

    /**
     * Sets the center and fades in over 300 ms, but does not rebuild the icons; setContextMenu
     * does that.
     */
    public void showAt(float x, float y) {
        if (getVisibility() != View.VISIBLE)
            setVisibility(View.VISIBLE);

        setCenter(x, y);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());
        startAnimation(animation);
    }

    /**
     * Setup the Context Menu
     * 
     * @param aResourceHotzoneId
     */
    public void setContextMenu(long aResourceHotzoneId) {
        // Items are cleared first, so if the document is null the method returns leaving an empty
        // menu.
        try {
            this.clearItems();

            mResourceId = aResourceHotzoneId;

            if (mReaderActivity.getDocument() == null)
                return;

            // Look up the resource by id, or detect the hotzone at the menu center
            if (aResourceHotzoneId != 0) {
                mTappedHotzone = SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(
                        aResourceHotzoneId);
            }
            else {
                // Without a resource id, the hotzone under the current menu center is looked up in
                // the reader view.
                mTappedHotzone = mReaderActivity.mReaderView.detectArea(mCenterX, mCenterY);
            }

            // The page path is taken when the setting disables resource bookmarking, when no
            // hotzone was found, or when the hotzone is the page itself.
            if (SelriNoApplication.getBooleanValue("settings_disable_resource_bookmarking_over_context_menu") || mTappedHotzone == null
                    || mTappedHotzone.mTypeId == Constants.RESOURCE_TYPE_PAGE) {

                // If no resource was on the given position get the page number and
                // handle the bookmarking for pages.
                final int pageNumber = mReaderActivity.mReaderView.mCurrentTappedPageNumber;
                // The page number is captured in a final local, so the listener acts on the page
                // known when the menu was built.
                boolean bookmarked = SelriNoApplication.getDatabaseAdapter().isPageBookmarked(
                        mReaderActivity.getDocument().mId, pageNumber);

                if (bookmarked) {
                    addItem(R.drawable.context_menu_bookmark_remove, new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            // Removal runs synchronously on the touch, while adding goes through a
                            // task whose completion refreshes the adapter in postTaskFinished.
                            SelriNoApplication.getDatabaseAdapter().deletePageBookmark(mReaderActivity.getDocument().mId, pageNumber);

                            // Refresh Bookmarks List
                            if (mReaderActivity.mAdapter.mAdapterType == HorizontalListView.AdapterType.BOOKMARK)
                                mReaderActivity.mAdapter.notifyDataSetChanged();

                            setupContextIcon(R.drawable.context_menu_bookmark_remove, R.drawable.context_menu_bookmark_add);

                            return true;
                        }
                    });
                }
                else {
                    addItem(R.drawable.context_menu_bookmark_add, new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            // The task gets this overlay as callback, so postTaskFinished runs
                            // when it completes.
                            new AddBookmarkTask(mReaderActivity.getDocument(), null, ContextMenuOverlay.this).execute();
                            setupContextIcon(R.drawable.context_menu_bookmark_add, R.drawable.context_menu_bookmark_remove);
                            return true;
                        }

                    });
                }
            }
            else {
                boolean bResourceBookmarked = SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(mReaderActivity.getDocument().mId,
                        mTappedHotzone.mResourceId);

                if (bResourceBookmarked) {
                    addItem(R.drawable.context_menu_bookmark_remove, new OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            // Locks on the hotzone object held in the field when the touch
                            // arrives.
                            synchronized (mTappedHotzone) {

                                SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(mReaderActivity.getDocument().mId,
                                        mTappedHotzone.mResourceId);

                                // Refresh Bookmarks List
                                if (mReaderActivity.mAdapter.mAdapterType == HorizontalListView.AdapterType.BOOKMARK)
                                    mReaderActivity.mAdapter.notifyDataSetChanged();
                                setupContextIcon(R.drawable.context_menu_bookmark_remove, R.drawable.context_menu_bookmark_add);
                            }

                            return true;
                        }
                    });

                }
                else {

                    addItem(R.drawable.context_menu_bookmark_add, new OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            synchronized (mTappedHotzone) {

                                // Check if this is a snippet to be saved or just a resource bookmark
                                if (mTappedHotzone != null) {
                                    // For a clipping, the hotzone rectangle is cut out of the
                                    // decrypted page bitmap and saved with the bookmark; other
                                    // sources store only the bookmark data.
                                    if (mTappedHotzone.mSourceId == Constants.SOURCE_TYPE_CLIPPING) {
                                        // Get the Bitmap for the current page
                                        Bitmap currentPageBitmap = BitmapLoader.getDecryptedBitmapDoubleTry((mReaderActivity.getDocument().getCurrentPage()
                                                .getBitmapUri()));
                                        // Create new Bitmap with just the Resource

                                        Bitmap bm = Bitmap.createBitmap(currentPageBitmap, mTappedHotzone.mX, mTappedHotzone.mY,
                                                mTappedHotzone.mWidth, mTappedHotzone.mHeight);

                                        // Save BitmapUri in Database - add Bookmark
                                        SaveBitmapAndAddBookmarkTask saveBitmapTask = new SaveBitmapAndAddBookmarkTask(mReaderActivity
                                                .getDocument(),
                                                new Bookmark(mTappedHotzone.mResourceId, mTappedHotzone.mContent, mTappedHotzone.mTypeId,
                                                        mTappedHotzone.mSourceId), bm, ContextMenuOverlay.this);
                                        saveBitmapTask.execute();

                                    }
                                    else {
                                        new AddBookmarkTask(mReaderActivity.getDocument(), new Bookmark(mTappedHotzone.mResourceId, mTappedHotzone.mContent,
                                                mTappedHotzone.mTypeId, mTappedHotzone.mSourceId), ContextMenuOverlay.this).execute();
                                    }
                                }
                                else {
                                    new AddBookmarkTask(mReaderActivity.getDocument(), null, ContextMenuOverlay.this).execute();
                                }
                                // The analytics event is logged only on this resource add path,
                                // after either task has been started.
                                flurryBookmarking();
                                setupContextIcon(R.drawable.context_menu_bookmark_add, R.drawable.context_menu_bookmark_remove);
                            }

                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Failures while building the menu are logged and the menu keeps whatever items were
            // added before the failure.
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

    }

    /**
     * Takes the listener of the first entry and reinserts it under the new Drawable, so the menu
     * holds exactly one item afterwards; the map must not be empty, or next() throws
     * NoSuchElementException.
     */
    private void setupContextIcon(int aOldDrawableId, int aNewDrawableId) {

        // The single icon shown is swapped for the new one, which keeps its listener.
        OnTouchListener touchListener = mContextIcons.values().iterator().next();
        mContextIcons.clear();
        mContextIcons.put(getResources().getDrawable(aNewDrawableId), touchListener);
    }

    /**
     * Moves the menu center by a fixed delta over mDuration milliseconds, shaping progress with
     * mInterpolator; its flags are read by moveTo and drawContextMenu from other threads.
     */
    private class AnimationThread extends Thread {

        private boolean mIsRunning = false;
        private boolean mIsFinished = false;
        private int mDuration;
        private Interpolator mInterpolator = new LinearInterpolator();
        private final float mDeltaX;
        private final float mDeltaY;

        /**
         * Constructor
         * 
         * @param toXDelta
         *            Distance on the x-axis by which the menu center is moved.
         * @param toYDelta
         *            Distance on the y-axis by which the menu center is moved.
         */
        AnimationThread(float toXDelta, float toYDelta) {
            mDeltaX = toXDelta;
            mDeltaY = toYDelta;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        public boolean isFinished() {
            return mIsFinished;
        }

        @Override
        public void run() {
            mIsRunning = true;
            mIsFinished = false;

            // Startzeit merken für Interpolation
            final long startTime = SystemClock.uptimeMillis();

            PointF center = getCenter();

            while (mIsRunning) {
                // Stays 1 on the last step, so the center lands exactly on the target once time is
                // up.
                float intpolValue = 1.0f;
                long deltaTime = SystemClock.uptimeMillis() - startTime;
                // With a 300 ms duration and 150 ms elapsed, the linear default gives 0.5, while
                // the AccelerateInterpolator set by moveTo gives 0.25, so a 300 px delta has moved
                // 75 px.
                if (deltaTime >= mDuration) {
                    // Zeit für die Verschiebung abgelaufen
                    mIsRunning = false;
                }
                else {
                    // Zeit nicht abgelaufen; Zwischenschritt berechnen
                    intpolValue = mInterpolator.getInterpolation((float) deltaTime / mDuration);
                }
                // Each position is computed from the center captured at the start, not added to
                // the previous step, so steps do not accumulate rounding.
                setCenter(center.x + mDeltaX * intpolValue, center.y + mDeltaY * intpolValue);

                // Kurz schlafen zwischen den Animationsschritten
                try {
                    // About 30 ms per step means a 300 ms move draws roughly ten frames.
                    sleep(30);
                } catch (InterruptedException e) {
                    // Nothing to do
                }

                // die View neu zeichnen
                postInvalidate();
            }

            // Rebuild the menu for the new position when no resource was given
            if (mResourceId == 0) {
                // Rebuilds the menu from this background thread so its entry matches the hotzone
                // now under the center.
                setContextMenu(mResourceId);
            }

            // Marked finished only after the rebuild, so icons are drawn again only once the new
            // entry exists.
            mIsFinished = true;

            postInvalidate();
        }

        /**
         * @param duration
         *            The time for the animation in milliseconds.
         */
        public void setDuration(int duration) {
            this.mDuration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.mInterpolator = interpolator;
        }
    }

    /**
     * Sends the document id and current page number as parameters of the bookmark event.
     */
    private void flurryBookmarking() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("editionId", String.valueOf(mReaderActivity.getDocument().mId));
        params.put("pageNumber", String.valueOf(mReaderActivity.getDocument().getCurrentPageNumber()));

        FlurryHelper.logEvent("reader_set_bookmark", FlurryHelper.collectParams(params));
    }

    // IAsyncTaskCallback interface implementation
    public void preTask() {
    }

    /**
     * Every finished task refreshes the activity's adapter; the result and the download flag are
     * not read.
     */
    public void postTaskFinished(Integer aResult, boolean isDownload) {
        mReaderActivity.mAdapter.notifyDataSetChanged();
    }
}
