/*
 * JSON node names for the settings object, and the two string values read under them.
 */
package com.welderel.selrino.android.jsonentity;

public class Settings {
	
	public static final String KEY_SETTINGS = "settings";
    public static final String KEY_HOTZONES_ICON = "hotzones_icon";
    public static final String KEY_PAGE_TURN = "page_turn";
	
    public String mHotzonesIcon;
    public String mPageTurn;
}
