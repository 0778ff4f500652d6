/*
 * Builds a horizontally scrolling row of icon-and-label items and runs each item's action when it
 * is tapped. On devices judged to have a hardware menu key, the bar hides itself after its first
 * layout and slides up or down through toggleMenu. In that mode a tapped item's action runs only
 * after the bar loses focus and closes; otherwise it runs 100 ms after the tap. The height
 * recorded on the first layout pass sets how far both slide animations travel.
 */
package com.welderel.selrino.android.shop.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welderel.selrino.android.R;

import java.util.ArrayList;

public class CustomMenu extends HorizontalScrollView implements
        View.OnClickListener, View.OnFocusChangeListener {

    private final Context mContext;
    private int mHeight;
    /**
     * Set once in the constructor, this flag chooses between the slide-in menu mode and an
     * always-shown bar.
     */
    public boolean mHasMenuButton;
    private ArrayList<CustomMenuItem> mMenuItems;
    /**
     * Holds the item tapped in menu-key mode until a loss of focus closes the bar and runs the
     * item, after which it is cleared.
     */
    private CustomMenuItem mLastClickedItem = null;

    public CustomMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Height stays 0 until a real layout pass, so this waits for a positive
                        // size and then removes itself so it runs only once.
                        if (getHeight() > 0) {
                            mHeight = getHeight();
                            if (mHasMenuButton) {
                                setVisibility(View.GONE);
                            }
                            getViewTreeObserver().removeGlobalOnLayoutListener(
                                    this);
                        }
                    }
                });
        // Small screens and pre-Honeycomb devices are assumed to have a hardware menu button
        mHasMenuButton = (getResources().getConfiguration().screenLayout &
        	    Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE
        		    || Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
        // Only menu-key mode needs focus loss, which closes the bar and runs the pending item.
        if (mHasMenuButton) {
	        setOnFocusChangeListener(this);
        }
        // Lets the bar take focus after opening, so that its later loss of focus can be detected.
        setFocusableInTouchMode(true);
    }

    public void setLayoutItems(ArrayList<CustomMenuItem> items) {
        // The list is kept by reference, so addLayoutItem also inserts into the caller's list.
        mMenuItems = items;
        LinearLayout menuLayout = new LinearLayout(getContext());
        // A freshly created layout has not been measured, so this starts at 0; the total is the
        // sum of the items' measured widths, icon, label and padding.
        int menuWidth = menuLayout.getWidth();
        for (CustomMenuItem item : items) {
            LinearLayout itemLayout = (LinearLayout) inflate(getContext(),
                    R.layout.custom_menu_item, null);

            ImageView imageView = (ImageView) itemLayout
                    .findViewById(R.id.custom_menu_item_image);
            imageView.setImageDrawable(item.mDrawable);
            TextView textView = (TextView) itemLayout
                    .findViewById(R.id.custom_menu_item_text);
            textView.setText(item.mText);
            // Measuring with UNSPECIFIED gives each item its natural width. For example, items of
            // 200, 220 and 180 px sum to 600. On a 720 px display that row is centered, while on a
            // 480 px display it scrolls and its scrollbars never fade.
            itemLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            menuWidth += itemLayout.getMeasuredWidth();
            // All items share this view as their click listener and carry their CustomMenuItem as
            // a tag, which onClick reads back.
            itemLayout.setOnClickListener(this);
            itemLayout.setTag(item);
            menuLayout.addView(itemLayout);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (menuWidth < mContext.getResources().getDisplayMetrics().widthPixels) {
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        } else {
            setScrollbarFadingEnabled(false);
        }
        menuLayout.setLayoutParams(layoutParams);
        addView(menuLayout);
    }

    public void addLayoutItem(int index, CustomMenuItem newItem) {
        // Clears the old row because setLayoutItems adds a new one, and it needs setLayoutItems to
        // have run first so that the list exists.
        removeAllViews();
        mMenuItems.add(index, newItem);
        setLayoutItems(mMenuItems);
    }

    @Override
	public void onClick(final View v) {
        ((ImageView) v.findViewById(R.id.custom_menu_item_image)).setImageLevel(1);
        postDelayed(new Runnable() {

            @Override
            public void run() {
                ((ImageView) v.findViewById(R.id.custom_menu_item_image)).setImageLevel(0);
                // In menu-key mode, clearing focus triggers onFocusChange, which closes the bar
                // and runs the stored item.
                if (mHasMenuButton) {
                	clearFocus();
                } else {
                    ((CustomMenuItem) v.getTag()).onClick();
                }
            }
        }, 100);
        // Stored right away so that it is already set when the delayed task clears focus.
        mLastClickedItem = (CustomMenuItem) v.getTag();
    }

    private void openMenu() {
        if (getVisibility() == View.GONE) {
            // Starts mHeight pixels below its resting place and slides up into view over 500 ms.
            TranslateAnimation openingAnimation = new TranslateAnimation(0, 0,
                    mHeight, 0);
            setVisibility(View.VISIBLE);
            openingAnimation.setDuration(500);
            openingAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Focus is taken only after the slide ends, and losing it later is what closes
                    // the bar.
                    requestFocus();
                }
            });
            startAnimation(openingAnimation);
        }
    }

    private void closeMenu() {
        if (getVisibility() == View.VISIBLE) {
            // The view stays VISIBLE while it slides down and becomes GONE only when the animation
            // ends.
            TranslateAnimation closingAnimation = new TranslateAnimation(0, 0,
                    0, mHeight);
            closingAnimation.setDuration(500);
            closingAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setVisibility(View.GONE);
                }
            });
            startAnimation(closingAnimation);
        }
    }

    public void toggleMenu() {
        switch (getVisibility()) {
        case View.VISIBLE:
            closeMenu();
            break;
        case View.GONE:
            openMenu();
        // Other states, such as INVISIBLE, leave the bar unchanged.
        default:
            break;
        }
    }

    @Override
	public void onFocusChange(View v, boolean hasFocus) {
        // Reacts only when this bar itself loses focus while it is shown.
        if (v.getId() == this.getId()) {
            if (getVisibility() == View.VISIBLE && !hasFocus) {
                closeMenu();

                if (mLastClickedItem != null) {
                    mLastClickedItem.onClick();
                    mLastClickedItem = null;
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Keep the content one pixel away from either scroll edge
        if (this.computeHorizontalScrollOffset() == 0) {
            this.smoothScrollBy(1, 0);
        } else if (this.computeHorizontalScrollOffset()
                + this.computeHorizontalScrollExtent() == this
                .computeHorizontalScrollRange()) {
            this.smoothScrollBy(-1, 0);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
