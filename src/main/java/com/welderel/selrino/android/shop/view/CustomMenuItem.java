/*
 * Holds a menu entry's label and level-list icon, whose level CustomMenu switches between 0 and 1
 * on a tap, while subclasses supply the click action.
 */
package com.welderel.selrino.android.shop.view;

import android.content.res.Resources;
import android.graphics.drawable.LevelListDrawable;

public abstract class CustomMenuItem {
    public final String mText;
    public final LevelListDrawable mDrawable;

    public CustomMenuItem(String text, Resources res, int resID) {
        mText = text;
        mDrawable = (LevelListDrawable) res.getDrawable(resID);
    }

    public abstract void onClick();
}
