package com.welderel.selrino.android.util;

import android.content.Intent;

import com.welderel.selrino.android.SelriNoApplication;

/**
 * Builds and sends the app's UI update broadcasts. Every method relies on the application instance
 * being set.
 */
public final class BroadcastHelper {

    /**
     * The action of the intent used to request a refresh of the UI.
     */
    public static final String UPDATE_UI = "UPDATE_UI";
    public static final String RELOAD_DETAILS = "RELOAD_DETAILS";
    public static final String RELOAD_SHOP = "RELOAD_SHOP";
    public static final String FORCE_IMAGE_RELOAD = "FORCE_IMAGE_RELOAD";
    public static final String IMAGE_EMAG_ID = "IMAGE_EMAG_ID";
    public static final String UPDATE_CATEGORY_UI = "UPDATE_CATEGORY_UI";
    public static final String NOTIFY_CATEGORY_UI = "NOTIFY_CATEGORY_UI";
    public static final String SHOW_NO_CONNECTION = "SHOW_NO_CONNECTION";
    public static final String HIDE_NO_CONNECTION = "HIDE_NO_CONNECTION";

    private BroadcastHelper() {
    }

    /**
     * Sends a broadcast to notify that an update in the UI is required. This
     * can be called from any class as long as SelriNoApplication.getApplicationInstance()
     * is valid.
     */
    public static void updateUI() {
        // RELOAD_DETAILS is always set to true on this broadcast, so receivers cannot tell a plain
        // update request apart from a details reload.
        Intent i = new Intent(UPDATE_UI);
        i.putExtra(RELOAD_DETAILS, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Sends a broadcast to notify that the category list UI should be updated
     */
    public static void updateCategoryUI() {
        Intent i = new Intent(UPDATE_CATEGORY_UI);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Sends a broadcast to notify that the category list UI should be updated
     * and the user notified of something new
     */
    public static void notifyCategoryUI() {
        Intent i = new Intent(UPDATE_CATEGORY_UI);
        i.putExtra(NOTIFY_CATEGORY_UI, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Sends a broadcast to notify the user that there's no connection
     */
    public static void showNoConnection() {
        // Uses the UPDATE_CATEGORY_UI action rather than its own action; receivers distinguish it
        // by the SHOW_NO_CONNECTION extra. hideNoConnection uses the same action.
        Intent i = new Intent(UPDATE_CATEGORY_UI);
        i.putExtra(SHOW_NO_CONNECTION, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Sends a broadcast to notify that the no connection alert can be hidden
     */
    public static void hideNoConnection() {
        Intent i = new Intent(UPDATE_CATEGORY_UI);
        i.putExtra(HIDE_NO_CONNECTION, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Helper method to send a broadcast requesting a reload of the shop
     */
    public static void reloadShop() {
        // reloadShop, forceReloadImages and forceReloadImage all reuse the UPDATE_UI action and
        // differ only in their extras.
        Intent i = new Intent(UPDATE_UI);
        i.putExtra(RELOAD_SHOP, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Helper method to send a broadcast requesting a reload of all images
     */
    public static void forceReloadImages() {
        Intent i = new Intent(UPDATE_UI);
        i.putExtra(FORCE_IMAGE_RELOAD, true);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }

    /**
     * Helper method to send a broadcast requesting a reload of the image for a particular emag id
     * 
     * @param emagId
     *            the id of the emag whose image should be reloaded
     */
    public static void forceReloadImage(long emagId) {
        Intent i = new Intent(UPDATE_UI);
        i.putExtra(FORCE_IMAGE_RELOAD, true);
        // Receivers can tell a single-image reload apart from forceReloadImages by whether
        // IMAGE_EMAG_ID is present.
        i.putExtra(IMAGE_EMAG_ID, emagId);
        SelriNoApplication.getApplicationInstance().sendBroadcast(i);
    }
}
