/*
 * Wraps one private SharedPreferences file, chosen by name in the constructor or later through
 * load, behind typed getters and writers and a set of shared key names. While no file is loaded,
 * as after a null name, the getters return their default (or null) and the writers do nothing.
 * Each write opens its own editor and calls commit, so the value is stored before the method
 * returns, and the boolean result of commit is dropped.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesHelper {
    
    public static final String ANIMATION_SHIFT = "slide";
    public static final String ANIMATION_FLIP = "flip";
    /* * * * * * * 
     * Shared    *
     * * * * * * */
    public static final String ANIMATION_TYPE = "animation_type";
    public static final String OFFLINE_DIALOG = "offlineDialog";
    public static final String SPECIAL_INTERESTS_TIMESTAMP = "special_interests_timestamp";
    public static final String SHARED_PREFERENCES = "com.welderel.selrino.android";
    public static final String TITLE_META_TITLE_TEXT = "title_meta_title_text";
    public static final String REQUESTED_ID = "requested_id_";
    public static final String SELECTED_CATEGORY = "selectedCategory";
    /**
     * Key of the auth token LoginHelper saves after a successful login and sends as the temporary
     * user's original token.
     */
    public static final String HASH = "hash";
    private final Context mContext;
    /**
     * Stays null until load receives a non-null name; the null checks below depend on it.
     */
    private SharedPreferences mSharedPreferences;
    
    public static final String BUTTON_OVERLAYS_DISPLAY_MODE = "button_overlays_display_mode";
    
    /* * * * * * * 
     * Constructor
     * * * * * * */ 
    public SharedPreferencesHelper(final Context context, final String nameOfPreferences){
        mContext = context;
        load(nameOfPreferences);
    }

    /* * * * * * *
     * Public    *
     * * * * * * */ 
    public void load(final String nameOfPreferences){
        // A null name keeps whichever file was loaded before, so load(null) leaves the helper
        // unchanged.
        if(nameOfPreferences != null) {
            mSharedPreferences = mContext.getSharedPreferences(nameOfPreferences, Context.MODE_PRIVATE);
        }
    }

    public boolean contains(final String key){
    	return (mSharedPreferences != null) ? mSharedPreferences.contains(key) : false;
    }
    
    public void remove(final String key){
    	if(mSharedPreferences != null) {
    		mSharedPreferences.edit().remove(key).commit();
    	}
    }
    
    public void putLong(final String key, final long value){
    	if(mSharedPreferences != null) {
    		mSharedPreferences.edit().putLong(key, value).commit();
    	}
    }
    
    public void clear(){
    	if(mSharedPreferences != null) {
    		// Drops every key in this file, including the hash and login type that LoginHelper
    		// reads.
    		mSharedPreferences.edit().clear().commit();
    	}
    }
    
    public String getString(final String key){
    	// Returns null both for a missing key and for an unloaded file, so callers cannot tell
    	// them apart.
    	return (mSharedPreferences != null) ? mSharedPreferences.getString(key, null) : null;
    }
    
    public String getString(final String key, final String def){ 
        return (mSharedPreferences != null) ? mSharedPreferences.getString(key, def) : def;
    }
    
    public long getLong(final String key, final long def){
    	return (mSharedPreferences != null) ? mSharedPreferences.getLong(key, def) : def;
    }

    public void putString(final String key, final String value){
        if(mSharedPreferences != null) {
            mSharedPreferences.edit().putString(key, value).commit();
        }
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
