/*
 * Collapses a separate RelativeLayout header while the user drags over this grid, keeping its
 * height between 20 dp and its fully laid-out height. setHeader must run before resetHeader,
 * openHeader, closeHeader or onTouch, because they all use mHeader. mNewHeight holds the current
 * header height between drags and is also the height closeHeader applies. onTouch is a plain
 * public method, not a View override, so the hosting code has to pass touch events to it.
 */
package com.welderel.selrino.android.shop.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.R;

public class EditionGridView extends GridView {
    /**
     * Pixels per dp, used to turn the 20 dp minimum and the 15 dp padding into pixels.
     */
    private final float mDisplayDensity;

    private float mMinHeight;

    private float mMaxHeight;

    private RelativeLayout mHeader;

    /**
     * Current header height in pixels, set by dragging and by the layout listener.
     */
    private float mNewHeight;

    /**
     * On ACTION_DOWN this holds the header height; on each ACTION_MOVE it holds the finger's
     * travel since the previous event, positive when moving up.
     */
    public float mScrollPosition;

    public float mStartY;

    private RelativeLayout.LayoutParams mParams;


    public EditionGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final DisplayMetrics dm = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        mDisplayDensity = dm.density;
    }

    public void setBrandableBackground(final String rgb) {
        if (rgb != null && rgb.startsWith("#")) {
            setBackgroundColor(Color.parseColor(rgb));
        } else {
            setBackgroundResource(R.drawable.title_grid_background_image);
            // Converts 15 dp to pixels and rounds by adding 0.5 before truncating, so a density of
            // 2.0 gives 30.5, which becomes 30.
            setPadding(0, (int) (15.0f * mDisplayDensity + 0.5f), 0, 0);
        }
    }

    public void setHeader(final RelativeLayout header) {
        mHeader = header;
        // getHeight is 0 until the header has been laid out, so the max height is then filled in
        // later by updateHeights.
        mMaxHeight = mNewHeight = mHeader.getHeight();
        mMinHeight = 20 * mDisplayDensity;

        if (mMaxHeight == 0) {
            updateHeights();
        }
    }

    /**
     * Returns the header to wrap-content and measures its natural height again after the next
     * layout pass.
     */
    public void resetHeader() {
        mParams =
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mHeader.setLayoutParams(mParams);

        updateHeights();
    }

    public void openHeader() {
        mParams =
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        mHeader.setLayoutParams(mParams);

    }

    public void closeHeader() {
        mParams =
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, (int) mNewHeight);
        mHeader.setLayoutParams(mParams);
    }

    private void updateHeights() {
        mMinHeight = 20 * mDisplayDensity;

        // the header height is only known once it has been laid out
        mHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mHeader.getHeight() > 0) {
                    mMaxHeight = mNewHeight = mHeader.getHeight();

                    // The listener is removed only after a positive height has been seen, so it
                    // keeps firing on every layout until then.
                    mHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });
    }

    public boolean onTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getRawY();
                mScrollPosition = mNewHeight;
                return true;
            case MotionEvent.ACTION_MOVE:
                // shrink or grow the header between min and max height while dragging
                mScrollPosition = mStartY - ev.getRawY();
                // Resizes only when the grid is scrolled to its top, or when dragging up while the
                // header is still above its minimum. Example: height 200, min 40, startY 500, rawY
                // 470 gives a delta of 30 and a new height of 170.
                if (computeVerticalScrollOffset() == 0
                        || (mNewHeight > mMinHeight && mScrollPosition > 0)) {
                    mNewHeight =
                            Math.min(mMaxHeight, Math.max(mMinHeight, (mNewHeight - mScrollPosition)));

                    mParams =
                            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
                                    (int) mNewHeight);
                    mHeader.setLayoutParams(mParams);
                }

                // Resets the reference point so the next move measures only its own step.
                mStartY = ev.getRawY();
                return false;
            default:
                return false;
        }
    }
}
