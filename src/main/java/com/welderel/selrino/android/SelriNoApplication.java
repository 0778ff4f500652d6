/*
 * Process-wide holder of app state, built once in onCreate: branding properties, database adapter,
 * application context, connectivity manager and a shared progress dialog, all kept in static
 * fields and read through static getters. onCreate must run before most getters are useful; the
 * property getters return null or fallback values while the properties are unset, and
 * isNetworkAvailable relies on the connectivity manager stored there. Property lookups see fixed
 * defaults, which branding.xml entries override. The UI blocker is a single dialog, replaced by
 * each setUpUiBlocker call and shown or dismissed from anywhere.
 */
package com.welderel.selrino.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.IOException;
import java.util.Properties;

/**
 * this class is used to initialize the branding properties, the database and the file helper
 */
public class SelriNoApplication extends Application {

	private static final String LOG_TAG = "SelriNoApplication";

	private static DatabaseAdapter mDb;
	private static SelriNoApplication mInstance;
	private static ReaderActivity mReaderActivity = null;

	// whether the splash screen should be shown
	private static boolean mShowSplash = true;
	/**
	 * Created eagerly at class load, so getParseProfileTask is non-null before onCreate; callers
	 * may replace it through setParseProfileTask.
	 */
	private static ParseProfileTask mParseProfileTask = new ParseProfileTask();
	private static ConnectivityManager mConnManager;
	public static DatabaseAdapter getDatabaseAdapter() {
		return mDb;
	}

	public static Context getApplicationInstance() {
		return mInstance;
	}

	/** Branding properties: defaults, overridden by branding.xml from the assets. */
	private static Properties mProperties = null;
	
	/** Progress dialog used to block the UI. */
	private static ProgressDialog mUiBlocker;

	@Override
	public void onCreate() {
		super.onCreate();

		Log.w(LOG_TAG, "Application::onCreate");
		
		// load the branding properties of this app
		initBrandingProperties(this);
		// Init static variables
		initStatics(this);	
		// Initialize flurry
		initFlurry();
		// init the external storage handler
		FileHelper.init(this);
		
		// Stored statically so isNetworkAvailable can check connectivity without a context; that
		// method depends on this line having run.
		mConnManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		//Set up crash reporting
		ExceptionHandler.register(this, "https://crash-reports.example/trace/report.php");
		
	}

	/**
	 * starts a new flurry session for open application event
	 */
	private void initFlurry() {
		// Opens and closes a session of its own so the open_application event is logged
		// independently of any activity's session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryHelper.logEvent("open_application", FlurryHelper.collectParams());
		FlurryAgent.onEndSession(this);
	}

	/**
	 * initializes the app with default branding properties
	 */
	private void initBrandingProperties(
			SelriNoApplication application) {
		// init properties
		mProperties = new Properties();
		// Defaults go in first; loadFromXML below adds branding.xml entries on top, replacing any
		// default with the same key.
		mProperties.put("server_title_meta_xml_pre_hash",
				"https://workbench.example/");
		mProperties.put("server_title_meta_xml_server_version", "v1");
		mProperties.put("server_title_meta_xml_post_hash", "/profiles/");
		mProperties.put("server_voucher_post_hash", "/vouchers");
		// If the asset cannot be opened or read, the defaults stay in place and a long toast
		// reports the failure.
		try {
			mProperties.loadFromXML(application.getResources().getAssets()
					.open("branding.xml"));
		} catch (IOException e) {
			Log.e(LOG_TAG, "branding.xml could not be loaded...", e);
			Toast.makeText(SelriNoApplication.this,
					"branding.xml could not be loaded... BRANDING FAILURE!",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Must run before getDatabaseAdapter or getApplicationInstance return anything but null.
	 */
	private static void initStatics(SelriNoApplication application) {

		mInstance = application;
		mDb = new DatabaseAdapter();
	}

	@Override
	public void onTerminate() {
		// Closes both databases the adapter manages before the framework's own teardown.
		mDb.close(DatabaseAdapter.DATABASE_EMAG);
		mDb.close(DatabaseAdapter.DATABASE_INTERNAL);
		Log.d(LOG_TAG, "::onTerminate::");
		super.onTerminate();
	}
	
	/**
	 * Creates the UI_Blocker for the given activity.
	 */
	public static void setUpUiBlocker(Activity act) {

		// Each call replaces the previous dialog without dismissing it, so the blocker belongs to
		// the most recent activity passed in.
		mUiBlocker = new ProgressDialog(act);
		synchronized (mUiBlocker) {
			mUiBlocker.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mUiBlocker.setMessage(act.getString(R.string.please_wait));
		}
	}
	
	
	/**
	 * Dismisses the UI_Blocker.
	 */
	public static void dismissUiBlocker() {
		try {
			if (mUiBlocker != null) {
				synchronized (mUiBlocker) {
					// An IllegalArgumentException thrown while hiding or dismissing is logged
					// instead of propagated.
					mUiBlocker.hide();
					mUiBlocker.dismiss();
				}
			}
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG,
					"UI Blocker leaked - shouldnt result in a crash...");
		}
	}
	
	/**
	 * Returns whether the UI_Blocker is showing.
	 */
	public static boolean isUiBlockerVisible() {
		// False when no blocker has been set up yet.
		return mUiBlocker != null ? mUiBlocker.isShowing() : false;
	}
	
	/**
	 * Shows the UI_Blocker if it has been set up.
	 */
	public static void showUiBlocker() {
		try {
			if (mUiBlocker != null) {
				synchronized (mUiBlocker) {
					// Any exception from show is logged and not rethrown, so the caller continues
					// with no dialog shown.
					mUiBlocker.show();
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,
					"UI Blocker cant be added...");
		}
	}

	public static ReaderActivity getReaderActivity() {
		return mReaderActivity;
	}

	public static void setReaderActivity(ReaderActivity readerActivity) {
		mReaderActivity = readerActivity;
	}

	public static boolean showSplash() {
		return mShowSplash;
	}

	public static void setShowSplash(boolean showSplash) {
		SelriNoApplication.mShowSplash = showSplash;
	}
	
	public static ParseProfileTask getParseProfileTask() {
		return mParseProfileTask;
	}

	public static void setParseProfileTask(ParseProfileTask parseTask) {
		SelriNoApplication.mParseProfileTask = parseTask;
	}

	public static String getStringValue(String key) {
		// Null before onCreate loads the properties, and for keys absent from both the defaults
		// and branding.xml.
		return mProperties == null ? null : mProperties.getProperty(key);
	}

	public static boolean getBooleanValue(String key) {
		boolean returnValue = false;
		if (mProperties != null) {
			// Boolean.parseBoolean yields true only for "true" in any letter case, so a missing
			// key (null) or "yes" gives false.
			returnValue = Boolean.parseBoolean(mProperties.getProperty(key));
		}
		return returnValue;
	}

	public static int getIntegerValue(String key) {
		// -1 is returned before initialization and for any value parseInt rejects, such as "12px";
		// a missing key passes null, which also throws NumberFormatException.
		int returnValue = -1;
		if (mProperties != null) {
			try {
				returnValue = Integer.parseInt(mProperties.getProperty(key));
			} catch (NumberFormatException nfe) {
				returnValue = -1;
				Log.e(LOG_TAG, "Property " + key + " not parsable to integer: " + mProperties.getProperty(key), nfe); 
			}
		}
		return returnValue;
	}

	public static float getFloatValue(String key) {
		float returnValue = -1;
		if (mProperties != null) {
			try {
				returnValue = Float.parseFloat(mProperties.getProperty(key));
			} catch (NumberFormatException | NullPointerException nfe) {
				returnValue = -1f;
				Log.e(LOG_TAG, "Property " + key + " not parsable to float: " + mProperties.getProperty(key), nfe);
			}
		}
		return returnValue;
	}
	
	public static boolean isNetworkAvailable () {
	    // False when there is no active network; otherwise whether the active network is
	    // connected.
	    return (mConnManager.getActiveNetworkInfo()!=null) ? mConnManager.getActiveNetworkInfo().isConnected() : false;
	}
	
	public static DisplayMetrics getDisplayMetrics() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		
		// Uses the application instance's window manager, so onCreate must have set it; the
		// metrics describe the default display.
		WindowManager wm = (WindowManager) getApplicationInstance().getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);

		return metrics;
	}
	
}
