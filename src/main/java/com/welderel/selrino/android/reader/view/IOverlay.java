package com.welderel.selrino.android.reader.view;

/**
 * Interface that defines the overlay views behavior.
 * 
 */
public interface IOverlay {

    /**
     * Implementations may leave this empty.
     */
    public void show();
    public void hide();
    /**
     * True only while the overlay is visible.
     */
    public boolean isVisible();
}
