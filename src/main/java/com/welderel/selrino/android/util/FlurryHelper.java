/*
 * Builds the parameter maps sent with Flurry analytics events and forwards events to FlurryAgent,
 * writing a debug log line for each. Callers pick an event name and parameter keys from the public
 * constants, optionally fill a HashMap with event-specific values, and pass it through
 * collectParams to add the shared device, app and session values. They then hand the result to one
 * of the logEvent overloads. Each collectParams call reads fresh state from the application
 * singleton, its shared preferences and the telephony service, so values such as the timestamp and
 * orientation reflect the moment of the call.
 */
package com.welderel.selrino.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {

	// Logger
	private static final String LOG_TAG = FlurryHelper.class.getSimpleName();

	/**
	 * Keys for the parameter map. getBasisParams fills bundleIdentifier, profileId, clientVersion,
	 * userToken, deviceToken, orientation, categoryId and timestamp. The other keys are not set in
	 * this class and are left for event-specific values.
	 */
	public static final String KEY_BUNDLE_IDENT = "bundleIdentifier";
	public static final String KEY_PROFILE_ID = "profileId";
	public static final String KEY_CLIENT_VERSION = "clientVersion";
	public static final String KEY_USER_TOKEN = "userToken";
	public static final String KEY_DEVICE_TOKEN = "deviceToken";
	public static final String KEY_ORIENTATION = "orientation";
	public static final String KEY_EDITION_ID = "editionId";
	public static final String KEY_STATE = "state";
	public static final String KEY_BYTES = "bytes";
	public static final String KEY_CATEGORY_ID = "categoryId";
	public static final String KEY_TIMESTAMP = "timestamp";
	public static final String KEY_NEW_CATEGORY_ID = "newCategoryId";
	public static final String KEY_PAGE_NUMBER = "pageNumber";
	public static final String KEY_RESOURCE_ID = "resourceId";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ARTICLE_ID = "articleId";
	public static final String KEY_METHODE = "methode";

	public static final String TYPE_PURCHASED_EDITIONS = "Purchased";
	public static final String TYPE_ALL_EDITIONS = "All";
	public static final String METHODE_GOOGLE_CHECKOUT = "Google Checkout";
	public static final String METHODE_PAYPAL = "Paypal";

	private static final String ORIENTATION_LANDSCAPE = "Landscape";
	private static final String ORIENTATION_PORTRAIT = "Portrait";

	// EVENTS
	public static final String EVENT_OPEN_APPLICATION = "open_application";
	/**
	 * Event names are passed unchanged as the first argument of logEvent, so changing a value
	 * changes the name under which the event is recorded.
	 */
	public static final String EVENT_KIOSK_CHANGE_FILTER = "kiosk_change_filter";
	public static final String EVENT_KIOSK_CHANGE_CATEGORY = "kiosk_change_category";
	public static final String EVENT_KIOSK_SHOW_SEARCH = "kiosk_show_search";
	public static final String EVENT_KIOSK_SHOW_BOOKMARKS = "kiosk_show_bookmarks";
	public static final String EVENT_KIOSK_SHOW_SETTINGS = "kiosk_show_settings";
	public static final String EVENT_KIOSK_SHOW_HELP = "kiosk_show_help";
	public static final String EVENT_KIOSK_SHOW_SOCIAL_MEDIA = "kiosk_show_social_media";
	public static final String EVENT_PREVIEW_DOWNLOAD = "preview_download";
	public static final String EVENT_PREVIEW_DOWNLOAD_COMPLETE = "preview_download_complete";
	public static final String EVENT_PREVIEW_OPEN = "preview_open";
	public static final String EVENT_PREVIEW_CLOSE = "preview_close";
	public static final String EVENT_EDITION_DETAILS_VIEW = "edition_details_view";
	public static final String EVENT_EDITION_DOWNLOAD_COMPLETE = "edition_download_complete";
	public static final String EVENT_EDITION_PREPARE_COMPLETE = "edition_prepare_complete";
	public static final String EVENT_EDITION_DOWNLOAD = "edition_download";
	public static final String EVENT_EDITION_DOWNLOAD_CANCLE = "edition_download_cancle";
	public static final String EVENT_EDITION_PREPARE = "edition_prepare";
	public static final String EVENT_EDITION_PREPARE_CANCLE = "edition_prepare_cancle";
	public static final String EVENT_EDITION_OPEN = "edition_open";
	public static final String EVENT_EDITION_CLOSE = "edition_close";
	public static final String EVENT_READER_OPEN_IMAGE = "reader_open_image";
	public static final String EVENT_READER_CLOSE_IMAGE = "reader_close_image";
	public static final String EVENT_READER_OPEN_AUDIO = "reader_open_audio";
	public static final String EVENT_READER_OPEN_VIDEO = "reader_open_video";
	public static final String EVENT_READER_OPEN_PAGELINK = "reader_open_pagelink";
	public static final String EVENT_READER_OPEN_WEBLINK = "reader_open_weblink";
	public static final String EVENT_READER_OPEN_WIDGET = "reader_open_widget";
	public static final String EVENT_READER_CLOSE_WIDGET = "reader_close_widget";
	public static final String EVENT_READER_SHOW_PAGE = "reader_show_page";
	public static final String EVENT_READER_OPEN_TEXT = "reader_open_text";
	public static final String EVENT_READER_CLOSE_TEXT = "reade_close_text";

	public static final String EVENT_READER_SHOW_BOOKMARKS = "reader_show_bookmarks";
	public static final String EVENT_READER_SET_BOOKMARK = "reader_set_bookmark";
	public static final String EVENT_READER_SHOW_IMAGE_GALLERY = "reader_show_image_gallery";
	public static final String EVENT_READER_SHOW_HELP = "reader_show_help";
	public static final String EVENT_READER_SHOW_SEARCH = "reader_show_search";

	public static final String EVENT_SUBSCRIPTION_PURCHASE = "subscription_purchase";
	public static final String EVENT_EDITION_PURCHASE = "edition_purchase";

	/**
	 * get basis params needed for all flurry events
	 */
	private static Map<String, String> getBasisParams() {

		// A new map is built on each call, so callers may modify the result without affecting
		// later calls.
		Map<String, String> params = new HashMap<String, String>();

		// get version of the package
		String version = "unknown";
		// If the package lookup fails, the version stays "unknown" and the remaining parameters
		// are still collected.
		try {
			PackageInfo pInfo = SelriNoApplication
					.getApplicationInstance()
					.getPackageManager()
					.getPackageInfo(
							SelriNoApplication.getApplicationInstance()
									.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(LOG_TAG, "Can't find name of the package", ex);
		}

		long timestamp = System.currentTimeMillis();
		// Only Configuration.ORIENTATION_PORTRAIT maps to Portrait; landscape, square and
		// undefined configurations all end up as Landscape.
		String orientation = SelriNoApplication.getApplicationInstance()
				.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ORIENTATION_PORTRAIT
				: ORIENTATION_LANDSCAPE;

		// get needed infos
		SharedPreferencesHelper sharedPref = new SharedPreferencesHelper(
				SelriNoApplication.getApplicationInstance(),
				"com.welderel.selrino.android");
		TelephonyManager mTelephonyMgr = (TelephonyManager) SelriNoApplication
				.getApplicationInstance().getSystemService(
						Context.TELEPHONY_SERVICE);

		// request parameters
		params.put(
				KEY_BUNDLE_IDENT,
				SelriNoApplication.getApplicationInstance()
						.getPackageName());
		params.put(KEY_PROFILE_ID, SelriNoApplication.getStringValue("server_title_meta_xml_profile_id"));
		params.put(KEY_CLIENT_VERSION, version);
		// Falls back to "unknown" when no hash has been stored in the preferences.
		params.put(KEY_USER_TOKEN,
				sharedPref.getString("hash", "unknown"));
		params.put(KEY_DEVICE_TOKEN,
				mTelephonyMgr.getDeviceId());
		// The selection is stored as a long and sent as text, so with no stored selection the
		// value is "-1".
		params.put(KEY_CATEGORY_ID, String.valueOf(sharedPref.getLong(
				"selectedCategory", -1)));
		// Sent as the decimal string of System.currentTimeMillis taken above.
		params.put(KEY_TIMESTAMP, String.valueOf(timestamp));
		params.put(KEY_ORIENTATION, orientation);

		return params;
	}

	/**
	 * Combine the basic parameters with the event parameters
	 */
	public static Map<String, String> collectParams(
			HashMap<String, String> params) {

		// Basis values are added after the caller's entries, so for a shared key the basis value
		// wins. For example, a caller's categoryId of "5" with a stored selection of 3 is sent as
		// "3". The caller's map itself is modified and returned, not copied.
		params.putAll(getBasisParams());

		return params;
	}

	/**
	 * Basic flurry params
	 */
	public static Map<String, String> collectParams() {

		return getBasisParams();
	}

	/**
	 * Wrapper for the log event.
	 * 
	 * @param eventName
	 *            name of the event
	 * @param params
	 *            parameters of the event
	 */
	public static void logEvent(String eventName, Map<String, String> params) {

		Log.d(LOG_TAG, "::FlurryLog:: " + eventName);

		FlurryAgent.logEvent(eventName, params);
	}

	/**
	 * Wrapper for the timed log event.
	 * 
	 * @param eventName
	 *            name of the event
	 * @param params
	 *            parameters of the event
	 * @param status
	 *            true if the event is timed
	 */
	public static void logEvent(String eventName, Map<String, String> params,
			boolean status) {

		Log.d(LOG_TAG, "::FlurryLogTimed:: " + eventName);

		// The third argument is passed straight through as FlurryAgent's timed flag; this class
		// makes no call that ends a timed event.
		FlurryAgent.logEvent(eventName, params, status);
	}

}
