/*
 * Wraps Android's GestureDetector so that detected touch gestures are delivered to one
 * CustomGestureListener.
 */
package com.welderel.selrino.android.reader.listener;

import android.view.GestureDetector;

public class CustomGestureDetector extends GestureDetector {

    CustomGestureListener mListener;

    public CustomGestureDetector(CustomGestureListener listener) {
        // Double taps also reach this listener, because it extends SimpleOnGestureListener.
        super(listener);
        mListener = listener;
    }
}
