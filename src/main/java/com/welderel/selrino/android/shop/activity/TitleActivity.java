/*
 * Runs the kiosk screen: a grid of magazine editions read from the local database and filtered to
 * all or purchased editions and to the stored category, plus a details pane in a ViewAnimator, a
 * delete mode, a custom menu and a splash or help flow. updateEditionStates fills the static
 * mEditionStates map from the database and the downloaded content. ImageAdapter.getView reads that
 * map, together with mProgressMap and the current download progress fields, to draw cover overlays
 * and progress. Refreshes arrive as UPDATE_UI broadcasts: the receiver registered in onCreate
 * rebuilds states, reloads the edition list, invalidates cached covers and notifies the adapter.
 * updateTitleMeta creates the adapter on first use, so it has to run before the adapter is touched
 * elsewhere; onResume does this through loadFromDbAndShowShop.
 */
package com.welderel.selrino.android.shop.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.jsonentity.Price;
import com.welderel.selrino.android.jsonentity.TitleMeta;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.shop.view.CustomMenu;
import com.welderel.selrino.android.shop.view.CustomMenuItem;
import com.welderel.selrino.android.shop.view.EditionDetailsView;
import com.welderel.selrino.android.shop.view.EditionGridView;
import com.welderel.selrino.android.task.DownloadEditionCoverTask;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.task.SplashAsyncTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the filter and edit buttons through onClick. It also implements the task
 * callback (preTask and postTaskFinished), because it passes itself to SplashAsyncTask.
 */
public class TitleActivity extends BaseActivity implements View.OnClickListener, IAsyncTaskCallback {

	private static final String LOG_TAG = TitleActivity.class.getSimpleName();

	/**
	 * Intent extra info for emag details
	 */
	public static final String INTENT_KEY_EDITION_ID = "com.welderel.selrino.android.shop.activity.TitleActivity.editionId";
	/**
	 * These keys name the entries of the Bundle built by getEditionAsBundle and passed to
	 * EditionDetailsView.setUp. The document id is stored under a separate key string that does
	 * not follow this prefix.
	 */
	public static final String INTENT_KEY_COVER_URL = "com.welderel.selrino.android.shop.activity.TitleActivity.coverUrl";
	public static final String INTENT_KEY_PUBLISHED_DATE = "com.welderel.selrino.android.shop.activity.TitleActivity.publishedDate";
	public static final String INTENT_KEY_EDITION_TITLE = "com.welderel.selrino.android.shop.activity.TitleActivity.editionTitle";
	public static final String INTENT_KEY_PRICE = "com.welderel.selrino.android.shop.activity.TitleActivity.price";
	public static final String INTENT_KEY_CURRENCY = "com.welderel.selrino.android.shop.activity.TitleActivity.currency";
	public static final String INTENT_KEY_TITLE_NAME = "com.welderel.selrino.android.shop.activity.TitleActivity.titleName";
	public static final String INTENT_KEY_EDITION_URI = "com.welderel.selrino.android.shop.activity.TitleActivity.editionUri";
	public static final String INTENT_KEY_EDITION_PREVIEW_URI = "com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri";
	public static final String INTENT_KEY_EDITION_PREVIEW_HTML = "com.welderel.selrino.android.shop.activity.TitleActivity.previewHtml";
	public static final String INTENT_KEY_EDITION_CONTENT_HTML = "com.welderel.selrino.android.shop.activity.TitleActivity.contentHtml";
	public static final String INTENT_KEY_EDITION_PURCHASED = "com.welderel.selrino.android.shop.activity.TitleActivity.purchased";
	public static final String INTENT_KEY_EDITION_PURCHASE_URL = "com.welderel.selrino.android.shop.activity.TitleActivity.purchase_url";

	/**
	 * The purchased column is compared to these strings after equalsIgnoreCase, so "yes" and "YES"
	 * also count as purchased.
	 */
	public static final String STATUS_EDITION_OPEN = "Open";
	public static final String STATUS_EDITION_PURCHASED = "Yes";
	public static final String STATUS_EDITION_NOT_PURCHASED = "No";

	/**
	 * The cover download state
	 */
	public static final int EDITION_STATE_FORCE_COVER_REFRESH = -1;
	/**
	 * The numeric order matters. getView treats 2 to 5 (QUEUED to EXTRACTING) as in progress and
	 * fades those covers, and checkEditButtonState treats 6 and above as purchased. The value -1
	 * is only written into the adapter's cached states, where it can never equal a real state, so
	 * it forces a redraw.
	 */
	public static final int EDITION_STATE_NORMAL = 0;
	public static final int EDITION_STATE_COVER_DOWNLOADING = 1;
	public static final int EDITION_STATE_QUEUED = 2;
	public static final int EDITION_STATE_LOADING_CONNECTING = 3;
	public static final int EDITION_STATE_LOADING = 4;
	public static final int EDITION_STATE_EXTRACTING = 5;
	public static final int EDITION_STATE_PURCHASED = 6;
	public static final int EDITION_STATE_PURCHASED_NOT_LOADED = 7;

	/**
	 * Map containing the edition's download progress.
	 */
	public static final HashMap<Long, Integer> mProgressMap = new HashMap<Long, Integer>();

	/**
	 * Map containing the edition's various states
	 */
	public static final Map<Long, Integer> mEditionStates = Collections.synchronizedMap(new HashMap<Long, Integer>());

	/**
	 * State of magazin download (<CurrentMb, TotalMb>).
	 */
	public static Pair<Float, Float> mCurrentMagazinDownloadProgress;

	/**
	 * State of magazin remaining download time.
	 */
	public static Date mCurrentMagazinDownloadRemainingTime;

	/**
	 * Date Formats used to present the publication date of an edition
	 */
	private static final SimpleDateFormat mMonthYearFormat = new SimpleDateFormat("MMMMMMMMMM yyyy");
	private static final SimpleDateFormat mDayMonthYearFormat = new SimpleDateFormat("dd. MMMMMMMMMM yyyy");


	/**
	 * Helper Object. Gets reused For performance reasons.
	 */
	private static final Date mDate = new Date();

	/**
	 * Private helpers
	 */
	private CustomMenuItem mSpecialInterestsMenuItem;
	private SharedPreferences.OnSharedPreferenceChangeListener mSpecialInterestsPreferenceListener;
	private ViewTreeObserver.OnGlobalLayoutListener mEditionButtonsLayoutFix;
	/**
	 * Current filter, FILTER_ALL_EDITIONS or FILTER_PURCHASED_EDITIONS. It is saved in
	 * onSaveInstanceState and restored in onCreate.
	 */
	public int mCurrentState;

	/**
	 * Time when the splash or help task started. postTaskFinished uses it to keep the splash up
	 * for the minimum duration.
	 */
	private long mStartTime;

	private RelativeLayout mMainLayout;
	private ImageView mSplashImage;
	/**
	 * This field is static, so it survives recreation of the activity. It lets a RESULT_REOPEN
	 * from the reader reopen the last edition.
	 */
	private static String mLastOpenedEmagId;

	/**
	 * Buttons
	 */
	private Button mAllEditionsButton;
	private Button mMyEditionsButton;
	private Button mButtonEdit;

	/**
	 * Delete mode
	 */
	private boolean mDeleteMode;

	/**
	 * GUI Elements
	 */
	private RelativeLayout mHeader;
	private EditionDetailsView mDetails;

	public ImageAdapter mImageAdapter;
	private EditionGridView mEditionGrid;


	/**
	 * Private helpers
	 */
	private BroadcastReceiver mUpdateUIReceiver;

	public ViewAnimator mAnimator;
	private CustomMenu mCustomMenu;
	/**
	 * Despite its name this pattern prints one decimal place: 12.34 becomes "12.3" and 0.5 becomes
	 * "0.5".
	 */
	private final DecimalFormat mProgressTwoDigitsFormat = new DecimalFormat("#0.0");
	/**
	 * Formats the remaining download time Date as minutes and seconds for the grid item's progress
	 * text.
	 */
	private final SimpleDateFormat mRemainingTimeFormat = new SimpleDateFormat("mm:ss");

	/**
	 * Read by ImageAdapter to size the merged cover bitmaps, and by onCreate for the button width
	 * fix and the small-display test.
	 */
	public DisplayMetrics mDisplayMetrics;
	/**
	 * The filter flag smooths bitmaps when drawImageOnCanvas scales them. Each draw changes the
	 * alpha and then restores it to ALPHA_HIGH.
	 */
	public Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/**
	 * Min and max values for alpha (Transparency)
	 */
	public static final int ALPHA_LOW = 80;
	/**
	 * ALPHA_LOW fades covers of editions that are downloading or extracting, and of items that
	 * cannot be deleted in delete mode.
	 */
	public static final int ALPHA_HIGH = 255;

	/**
	 * Edition filters
	 */
	public static final int FILTER_ALL_EDITIONS = 0;
	/**
	 * These values are also passed straight to updateTitleMeta. Any other value falls into its
	 * default branch, which loads all editions.
	 */
	public static final int FILTER_PURCHASED_EDITIONS = 1;

	private TitleMeta mTitleMeta;
	private ImageView mTitleLogo;
	private SharedPreferencesHelper mPreferences;

	/**
	 * Bundle keys for onSaveInstanceState. onCreate reads back the state, child, bundle and
	 * edit-state entries.
	 */
	private final String SAVED_INSTANCE_KEY_STATE_FILTER = "STATE_FILTER";
	private final String SAVED_INSTANCE_KEY_CHILD_FILTER = "CHILD_FILTER";
	private final String SAVED_INSTANCE_KEY_BUNDLE_FILTER = "BUNDLE_FILTER";
	private final String SAVED_INSTANCE_KEY_EDIT_STATE_FILTER = "EDIT_STATE_FILTER";
	private final String SAVED_INSTANCE_KEY_MENU_VISIBILITY_FILTER = "MENU_VISIBILITY_FILTER";

	/**
	 * Prevents stacking several SD-card alerts. updateEditionStates runs from onCreate, onResume
	 * and every UPDATE_UI broadcast.
	 */
	private boolean mAlertIsVisible = false;

	/**
	 * Initializes View and Image Adapter, adds listeners on buttons, sets the
	 * fonts for the rendering and binds the adapter to the grid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_title);

		// Must be set before the layout listener and the small-display check below, and before
		// ImageAdapter computes cover sizes.
		mDisplayMetrics = this.getResources().getDisplayMetrics();

		initBrandableHeader();

		// Holds selectedCategory, special_interests_timestamp, title_meta_title_text and the
		// requested_id_ entries read or written in this class.
		mPreferences = new SharedPreferencesHelper(this, "com.welderel.selrino.android");

		mMainLayout = (RelativeLayout)findViewById(R.id.relative_layout_title);
		mSplashImage = (ImageView)findViewById(R.id.splash_image);
		// With the splash shown, the category picker and the splash removal wait for
		// postTaskFinished. Otherwise the splash view is dropped at once.
		if (SelriNoApplication.showSplash()) {
			mSplashImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Consumes clicks while the splash is shown
				}
			});
			// Records the start so postTaskFinished can compute how long the splash must still
			// remain visible.
			mStartTime = System.currentTimeMillis();
			// Runs with an empty argument array. The help menu item runs the same task with a
			// single true argument.
			new SplashAsyncTask(this).execute(new Boolean[0]);

		} else {
			// The view is both removed from the layout and set to GONE, so it takes no space and
			// receives no touches.
			mMainLayout.removeView(mSplashImage);
			mSplashImage.setVisibility(View.GONE);
		}

		mAllEditionsButton = (Button)findViewById(R.id.title_grid_all_editions_image_view);
		mMyEditionsButton = (Button)findViewById(R.id.title_grid_my_editions_image_view);
		mButtonEdit = (Button)findViewById(R.id.title_edit_button);

		mAllEditionsButton.setOnClickListener(this);
		mMyEditionsButton.setOnClickListener(this);

		// get buttons corrected width (if needed) to fill complete display
		// width
		mEditionButtonsLayoutFix = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Waits until both buttons have been measured; a width of 0 means layout has not
				// finished yet. Example: screen 800 px, buttons 300 and 280 px: maxWidth 300,
				// diffWidth 800 - 600 = 200, so each button is set to 300 + 50 = 350 px.
				int minWidth = Math.min(mAllEditionsButton.getWidth(), mMyEditionsButton.getWidth());
				if (minWidth > 0) {
					int maxWidth = Math.max(mAllEditionsButton.getWidth(), mMyEditionsButton.getWidth());
					int diffWidth = mDisplayMetrics.widthPixels - (maxWidth * 2);
					mAllEditionsButton.setWidth((int)(maxWidth + (diffWidth * 0.25)));
					mMyEditionsButton.setWidth((int)(maxWidth + (diffWidth * 0.25)));

					// The listener removes itself after the first real measurement. Otherwise
					// every later layout pass would widen the buttons again.
					mAllEditionsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mMyEditionsButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		};
		mAllEditionsButton.getViewTreeObserver().addOnGlobalLayoutListener(mEditionButtonsLayoutFix);
		mMyEditionsButton.getViewTreeObserver().addOnGlobalLayoutListener(mEditionButtonsLayoutFix);


		mButtonEdit.setOnClickListener(this);

		// Fills mEditionStates before the receiver is registered and before any grid item is
		// drawn.
		updateEditionStates();

		// Handles UPDATE_UI broadcasts. RELOAD_SHOP rebuilds the whole grid; otherwise only
		// states, details, cached covers and the adapter are refreshed.
		mUpdateUIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// A full reload re-reads the database for the current filter and reattaches the
				// adapter, then re-derives states and checks whether the open details edition was
				// bought.
				if (intent.getBooleanExtra("RELOAD_SHOP", false)) {
					loadFromDbAndShowShop(mCurrentState);
					updateEditionStates();
					checkDetailsView();
				} else {
					// RELOAD_DETAILS defaults to true, so a broadcast without extras still
					// refreshes states and the details pane.
					if (intent.getBooleanExtra("RELOAD_DETAILS", true)) {
						updateEditionStates();
						checkDetailsView();	
					}
					if (intent.getBooleanExtra("FORCE_IMAGE_RELOAD", false)) {
						// An IMAGE_EMAG_ID of -1, or a missing one, invalidates every cached
						// cover. Any other id invalidates only that edition's cover.
						long emagId = intent.getLongExtra("IMAGE_EMAG_ID", -1);
						if (emagId != -1) {
							mImageAdapter.forceReload(emagId);
						} else {
							mImageAdapter.forceReloadAll();
						}
					}
					// Re-reads the edition list so the adapter sees current rows before
					// notifyDataSetChanged redraws the items.
					updateTitleMeta(mCurrentState);
					mImageAdapter.notifyDataSetChanged();
				}
			}
		};
		// Paired with unregisterReceiver in onDestroy. The receiver stays active while the
		// activity is paused or stopped.
		registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_UI"));

		// Inits View Animator Animators
		mAnimator = (ViewAnimator)findViewById(R.id.title_view_animator);

		// Inits the logo+title
		mTitleLogo = (ImageView)findViewById(R.id.title_grid_logo);

		// Set logo 'link' if brandable parameter is present
		if ( ( SelriNoApplication.getStringValue("kiosk_logo_link") != null ) &&
				( SelriNoApplication.getStringValue("kiosk_logo_link").length() > 0 ) ) {
			mTitleLogo.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the branded link in whatever activity handles ACTION_VIEW for that
					// URI.
					Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(SelriNoApplication.getStringValue("kiosk_logo_link")));
					TitleActivity.this.startActivity(openBrowser);

				}
			});
		}

		// Setup details view
		mDetails = (EditionDetailsView)findViewById(R.id.title_edition_details_view);
		int smallDisplay = 750;
		// The shorter screen side in pixels is multiplied by density and compared with 750.
		// Example: 480 px × 1.5 = 720 < 750 marks a small display; 800 px × 1.0 = 800 does not.
		// Small displays lock the details pane to portrait.
		if (Math.min(mDisplayMetrics.heightPixels, mDisplayMetrics.widthPixels) * mDisplayMetrics.density < smallDisplay) {
			mDetails.mSmallDisplay = true;
		}

		// Setup view animator
		final TranslateAnimation in = new TranslateAnimation(getWindowManager().getDefaultDisplay().getWidth(), 0.0f, 0.0f, 0.0f);
		in.setDuration(Constants.VIEW_ANIMATION_DURATION);
		// The incoming child starts one display width to the right and slides to x 0. The outgoing
		// child slides from 0 to the right edge.
		mAnimator.setInAnimation(in);

		final TranslateAnimation out = new TranslateAnimation(0.0f, getWindowManager().getDefaultDisplay().getWidth(), 0.0f, 0.0f);
		out.setDuration(Constants.VIEW_ANIMATION_DURATION);
		mAnimator.setOutAnimation(out);

		// Initing Cutom Title Menu
		mCustomMenu = (CustomMenu)findViewById(R.id.title_activity_custom_menu);
		// Needs mAnimator, because it may change the animator's layout rules.
		initCustomMenu();

		// Create grid view (needs to be created after brandable header init)
		mEditionGrid = (EditionGridView)findViewById(R.id.title_grid_view);
		// The grid gets the header view that initBrandableHeader has already configured; the
		// ordering comment above depends on this.
		mEditionGrid.setHeader(mHeader);

		// Get background and pass it on
		String brandingEditionGridBackground = SelriNoApplication.getStringValue("edition_grid_background");
		mEditionGrid.setBrandableBackground(brandingEditionGridBackground);

		// Restores either the grid (child 0) with its filter and delete mode, or the details pane
		// from the saved edition Bundle.
		if(savedInstanceState != null) {
			// setState applies the button backgrounds and loads the data. setDeleteMode then sets
			// the edit button to match the saved mode.
			if (savedInstanceState.getInt(SAVED_INSTANCE_KEY_CHILD_FILTER) == 0) {
				setState(savedInstanceState.getInt(SAVED_INSTANCE_KEY_STATE_FILTER));
				setDeleteMode(savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_EDIT_STATE_FILTER));
			} else {
				// Only the field is restored here. The grid data is loaded later in onResume,
				// while openDetails shows the saved edition at once.
				mCurrentState = savedInstanceState.getInt(SAVED_INSTANCE_KEY_STATE_FILTER);
				openDetails(savedInstanceState.getBundle(SAVED_INSTANCE_KEY_BUNDLE_FILTER));
			}
		}
		
		// Passes every touch to the grid's own onTouch, for example to move the header.
		mEditionGrid.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mEditionGrid.onTouch(event);
				// Returning false leaves the event unconsumed, so normal grid scrolling and item
				// clicks still work.
				return false;
			}
		});
	}

	/**
	 * Applies branding values to the header: an optional solid background colour, fixed padding
	 * and the logo text colour. It sets mHeader, which the grid setup in onCreate needs.
	 */
	private void initBrandableHeader() {

		// Check (for) brandable values
		String brandingHeaderTitleBackground = SelriNoApplication.getStringValue("title_header_background");
		String brandingHeaderTextColor = SelriNoApplication.getStringValue("title_header_text_color");

		// Setup values in layout   
		LayerDrawable composite = (LayerDrawable)getResources().getDrawable(R.drawable.title_header_bg);

		// Update header background
		if (brandingHeaderTitleBackground != null && brandingHeaderTitleBackground.startsWith("#")) {
			// The background layer is replaced only when the value starts with "#". Other values
			// leave the drawable's default layer.
			Drawable brandedHeaderBackgroundDrawable = new ColorDrawable(Color.parseColor(brandingHeaderTitleBackground));
			composite.setDrawableByLayerId(R.id.header_background, brandedHeaderBackgroundDrawable);
		}

		mHeader = (RelativeLayout)findViewById(R.id.title_header_layout);
		mHeader.setBackgroundDrawable(composite);

		final float scale = getResources().getDisplayMetrics().density;

		// Converts dp to pixels and rounds to nearest. At density 1.5 the left padding is 23 × 1.5
		// + 0.5 = 35 and the top padding is 10 × 1.5 + 0.5 = 15.5, truncated to 15.
		mHeader.setPadding((int)(23 * scale + 0.5f), (int)(10 * scale + 0.5f), (int)(20 * scale + 0.5f), (int)(25 * scale + 0.5f));

		// Set logo text color
		((TextView)findViewById(R.id.title_logo_text_view)).setTextColor(brandingHeaderTextColor != null ? Color.parseColor(brandingHeaderTextColor) : getResources().getColor(R.color.title_header_text));
	}

	/**
	 * Initializes the CustomMenuItems to be used in the menu
	 */
	private void initCustomMenu() {
		// Sets the state to full screen again
		if (!mCustomMenu.mHasMenuButton) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mAnimator.getLayoutParams();
			// Without a hardware menu button the custom menu stays on screen, so the animator is
			// laid out above it instead of underneath it.
			params.addRule(RelativeLayout.ABOVE, R.id.title_activity_custom_menu);
		}

		// Collecting view parameters for subsequent listeners
		final ArrayList<CustomMenuItem> items = new ArrayList<CustomMenuItem>();

		// Adding default items regardless if actually needed
		items.add(new CustomMenuItem(getString(R.string.button_text_bookmarks), getResources(), R.drawable.title_activity_menu_item_bookmarks_levellist) {

			@Override
			public void onClick() {
				Intent intent = new Intent(getBaseContext(), BookmarksActivity.class);
				startActivity(intent);
				FlurryHelper.logEvent("kiosk_show_bookmarks", FlurryHelper.collectParams());
			}
		});

		// Only show searchbutton if search isn't disabled.
		if (!SelriNoApplication.getBooleanValue("settings_disable_search")) {
			// The same setting is checked again in onSearchRequested, so the search key is blocked
			// as well as this item.
			items.add(new CustomMenuItem(getString(R.string.button_text_search), getResources(), R.drawable.title_activity_menu_item_search_levellist) {

				@Override
				public void onClick() {
					onSearchRequested();
				}
			});
		}

		// Init spInterestsMenuItem regardless (for later use)
		mSpecialInterestsMenuItem = new CustomMenuItem(getString(R.string.button_text_special), getResources(), R.drawable.title_activity_menu_item_spinterests_levellist) {

			@Override
			public void onClick() {
				Intent specialInterestsIntent = new Intent(TitleActivity.this, SpecialInterestsActivity.class);
				TitleActivity.this.startActivity(specialInterestsIntent);
				FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
			}
		};

		// Set depending if data is available
		if (mPreferences.contains("special_interests_timestamp")) {
			// Data is already present, so the item takes its normal place after bookmarks and
			// search.
			items.add(mSpecialInterestsMenuItem);
		} else {
			// The item is added later, once special_interests_timestamp is written. The listener
			// then unregisters itself, so the item is added a single time.
			mSpecialInterestsPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// Inserted at position 2, which is its normal place after bookmarks and search
					// when search is enabled.
					if (key.equalsIgnoreCase("special_interests_timestamp")) {
						// Add item
						mCustomMenu.addLayoutItem(2, mSpecialInterestsMenuItem);

						// Unregister listener
						mPreferences.unregisterOnSharedPreferenceChangeListener(this);
					}
				}
			};

			// The registration is held in a field; only the listener's own callback removes it.
			mPreferences.registerOnSharedPreferenceChangeListener(mSpecialInterestsPreferenceListener);
		}

		items.add(new CustomMenuItem(getString(R.string.button_text_help), getResources(), R.drawable.title_activity_menu_item_help_levellist) {

			@Override
			public void onClick() {
				// If the help content folder is missing, the splash task runs with true to prepare
				// it and postTaskFinished opens the reader. The UI blocker covers the screen until
				// then.
				String helpEmagFolder = FileHelper.getFullPath("content/1");
				if (!(new File(helpEmagFolder).exists())) {
					SelriNoApplication.setUpUiBlocker(TitleActivity.this);
					SelriNoApplication.showUiBlocker();
					
					mStartTime = System.currentTimeMillis();
					new SplashAsyncTask(TitleActivity.this).execute(new Boolean[] {
						true
					});
				} else {
					// The help content is already on disk, so the reader opens directly.
					openEmag(Constants.HELP_EMAG_ID, false);
				}
				FlurryHelper.logEvent("kiosk_show_help", FlurryHelper.collectParams());
			}
		});

		// Adding items only if needed
		if (SelriNoApplication.getBooleanValue("settings_show_settings")) {
			items.add(new CustomMenuItem(getString(R.string.button_text_settings), getResources(), R.drawable.title_activity_menu_item_settings_levellist) {

				@Override
				public void onClick() {
					Intent settingsIntent = new Intent(TitleActivity.this, SettingsActivity.class);
					TitleActivity.this.startActivity(settingsIntent);
					FlurryHelper.logEvent("kiosk_show_settings", FlurryHelper.collectParams());
				}
			});

		}
		// Fixes the menu order: bookmarks, optional search, optional special interests, help,
		// optional settings.
		mCustomMenu.setLayoutItems(items);

	}

	@Override
	public boolean onSearchRequested() {
		// When search is disabled the method returns true without starting a search, so the key
		// counts as handled.
		boolean result = true;
		if (!SelriNoApplication.getBooleanValue("settings_disable_search")) {
			FlurryHelper.logEvent("kiosk_show_search", FlurryHelper.collectParams());
			result = super.onSearchRequested();
		}
		return result;
	}

	// --- Life cycle methods ------------------------------

	/**
	 * Updates the UI when the user returns: refreshes the edition states,
	 * asks for a category if none is selected yet and reloads the shop.
	 */
	@Override
	protected void onResume() {
		Log.v(LOG_TAG, "::onResume::");
		super.onResume();

		// Starts the profile download each time the screen becomes visible.
		SelriNoApplication.getParseProfileTask().startDownload();

		updateEditionStates();

		// After the splash has been shown once, a missing category opens the picker here. During
		// the splash postTaskFinished does this instead.
		if (!SelriNoApplication.showSplash() && !mPreferences.contains("selectedCategory")) {
			Intent intent = new Intent(this, CategoryActivity.class);
			startActivityForResult(intent, Constants.REQUEST_CODE_PICK_CATEGORY);
		}

		mEditionGrid.resetHeader();

		// Reloads the editions for the current filter, so changes made in other activities appear
		// on return.
		loadFromDbAndShowShop(mCurrentState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops focus from menu items so no item stays highlighted on return.
		mCustomMenu.clearFocus();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Unregister
		unregisterReceiver(mUpdateUIReceiver);
		// Frees the adapter's cached bitmaps. This relies on updateTitleMeta having created the
		// adapter earlier in the lifecycle.
		mImageAdapter.clearCache();

		// Null references and events
		mAllEditionsButton.setOnClickListener(null);
		mMyEditionsButton.setOnClickListener(null);
		mButtonEdit.setOnClickListener(null);

		super.onDestroy();
	}

	// ---- Menu and click listeners ----------------------


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The displayed child (0 grid, 1 details) decides in onCreate whether the details pane is
		// reopened.
		savedInstanceState.putInt(SAVED_INSTANCE_KEY_STATE_FILTER, mCurrentState);
		savedInstanceState.putInt(SAVED_INSTANCE_KEY_CHILD_FILTER, mAnimator.getDisplayedChild());
		savedInstanceState.putBoolean(SAVED_INSTANCE_KEY_EDIT_STATE_FILTER, mDeleteMode);
		savedInstanceState.putInt(SAVED_INSTANCE_KEY_MENU_VISIBILITY_FILTER, mCustomMenu.getVisibility());

		// When the details pane shows its web view (inner child 1), the page state is stored in
		// the same Bundle that reopens the details.
		if (mDetails.mAnimator.getDisplayedChild() == 1) {
			mDetails.mWebView.saveState(mDetails.mSetUpBundle);
		}

		savedInstanceState.putBundle(SAVED_INSTANCE_KEY_BUNDLE_FILTER, mDetails.mSetUpBundle);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		switch(requestCode) {
			// Request code 1 is a purchase flow. RESULT_OK sets the buy button to pending while
			// the purchase is confirmed.
			case 1:

				// If the launched activity returns a result update the buy
				// button's state
				switch (resultCode) {
					case RESULT_OK:
						mDetails.setButtonStatePending();
						break;

					default:
						break;
				}
				break;

			case Constants.REQUEST_CODE_PICK_CATEGORY: 
				// The category picker opened during or after the splash has returned, so the
				// splash can now be removed.
				mMainLayout.removeView(mSplashImage);
				mSplashImage.setVisibility(View.GONE);
				break;

			case Constants.REQUEST_CODE_OPEN_EMAG:
				// Returning from the reader activity
				switch(resultCode) {
					// The reader asked for the help edition; true is passed as the reopen extra.
					case Constants.RESULT_HELP_EMAG:
						openEmag(Constants.HELP_EMAG_ID, true);
						break;

					case Constants.RESULT_REOPEN:
						// Reopens the edition stored by navigateTo; the id is static, so it
						// survives recreation.
						openEmag(mLastOpenedEmagId, false);
						break;
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Reacts to clicks on the filter buttons and the edit button
	 */
	@Override
	public void onClick(View v) {
		// Clears menu focus first, so a highlighted menu item does not linger after a button
		// press.
		mCustomMenu.clearFocus();
		HashMap<String, String> eventParams = new HashMap<String, String>();
		if (v.getId() == R.id.title_grid_all_editions_image_view) {
			eventParams.put("type", "All");
			FlurryHelper.logEvent("kiosk_change_filter", FlurryHelper.collectParams(eventParams));
			setState(TitleActivity.FILTER_ALL_EDITIONS);
		} else if (v.getId() == R.id.title_grid_my_editions_image_view) {
			eventParams.put("type", "Purchased");
			FlurryHelper.logEvent("kiosk_change_filter", FlurryHelper.collectParams(eventParams));
			setState(TitleActivity.FILTER_PURCHASED_EDITIONS);
		} else if (v.getId() == R.id.title_edit_button) {
			toggleDeleteMode();
		}
	}

	/**
	 * Change the delete mode.
	 */
	private void toggleDeleteMode() {
		// Flips the mode, restyles the edit button and broadcasts a UI update, so getView redraws
		// the items with or without delete indicators.
		mDeleteMode = !mDeleteMode;
		if (mDeleteMode) {
			mButtonEdit.setBackgroundResource(R.drawable.button_gray_light);
			mButtonEdit.setText(R.string.button_text_finish_edit);
		} else {
			mButtonEdit.setBackgroundResource(R.drawable.button_gray_dark);
			mButtonEdit.setText(R.string.button_text_edit);
		}
		// Requests an UPDATE_UI refresh, so grid items pick up the new mDeleteMode.
		BroadcastHelper.updateUI();
	}
	
	private void setDeleteMode(boolean deleteMode) {
		// Pre-sets the opposite value so that toggleDeleteMode ends on the requested one and also
		// updates the button and the grid. Example: setDeleteMode(true) stores false, then toggles
		// to true.
		mDeleteMode = !deleteMode;
		toggleDeleteMode();
	}


	/**
	 * reacts on physical device key-strokes
	 * 
	 * @param keyCode
	 *            ID of the hw key
	 * @param event
	 *            details of the event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is handled in a fixed priority order: leave delete mode, then close a visible
		// custom menu, then leave details. If none applies, the key falls through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mDeleteMode) {
				toggleDeleteMode();
				return result;
			} else if (mCustomMenu.mHasMenuButton && mCustomMenu.getVisibility() == View.VISIBLE) {
				mCustomMenu.toggleMenu();
				return result;
			} else if (mAnimator.getDisplayedChild() == 1) {
				// The details view may handle back itself, for example within its own animator;
				// the pane closes only when it returns false.
				if (!mDetails.onBackPressed()) {
					closeDetails();
				}
				return result;
			}
		}
		// The menu key toggles the custom menu only on the grid, and it leaves delete mode first.
		// With details shown it goes to super.
		if (keyCode == KeyEvent.KEYCODE_MENU && mAnimator.getDisplayedChild() == 0) {
			if (mDeleteMode) {
				toggleDeleteMode();
			}
			mCustomMenu.toggleMenu();
		} else{
			// Also reached by back when nothing is open, so the default handling applies.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}


	/**
	 * Handles a click on a grid item. In delete mode a downloaded edition can
	 * be deleted; otherwise a running download can be cancelled, a downloaded
	 * purchased edition is opened or the details are shown.
	 * 
	 * @param clickPosition
	 *            position of the clicked edition in the grid
	 */
	private void navigateTo(int clickPosition) {
		// Positions at or beyond the edition list size are ignored.
		if (clickPosition < mTitleMeta.mEditions.size()) {

			final Edition clickedEdition = mTitleMeta.mEditions.get(clickPosition);
			if (mDeleteMode) {

				final String eMagContentPath = FileHelper.getFullPath("content/" + clickedEdition.mId);
				// Only folders for which FileHelper.exists returns -1 can be deleted. Other clicks
				// in delete mode do nothing.
				if (FileHelper.exists(eMagContentPath) == -1) {
					final File editionFolder = new File(eMagContentPath);
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
					alertBuilder.setTitle(R.string.delete_emag);
					alertBuilder.setMessage(R.string.delete_edition);
					alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Void>(){

								@Override
								protected void onPreExecute() {
									SelriNoApplication.setUpUiBlocker(TitleActivity.this);
									SelriNoApplication.showUiBlocker();
									super.onPreExecute();
								}

								@Override
								protected Void doInBackground(Void... params) {
									// The folder is renamed with a timestamp suffix before the
									// recursive delete. The content path then no longer exists
									// once the rename succeeds, even while files are still being
									// removed.
									File newLocation = new File(editionFolder.getAbsolutePath() + System.currentTimeMillis());
									editionFolder.renameTo(newLocation);
									FileHelper.deleteDirectory(newLocation);
									
									// If free mark it as NOT purchased
									if (clickedEdition.mPrice.mValue.equalsIgnoreCase("0")) {
										// A free edition (price "0") loses its purchased flag and
										// returns to the normal state. A paid one stays purchased
										// but is marked as not loaded.
										SelriNoApplication.getDatabaseAdapter().unsetPurchasedEmag(Long.valueOf(clickedEdition.mId));

										mEditionStates.put(Long.valueOf(clickedEdition.mId), TitleActivity.EDITION_STATE_NORMAL);
									} else {
										mEditionStates.put(Long.valueOf(clickedEdition.mId), TitleActivity.EDITION_STATE_PURCHASED_NOT_LOADED);
									}
									return null;
								}
								
								@Override
								protected void onPostExecute(Void result) {
									// Runs on the UI thread after the background work, so the grid
									// refresh sees the new state before the blocker is dismissed.
									BroadcastHelper.updateUI();
									SelriNoApplication.dismissUiBlocker();
									super.onPostExecute(result);
								}
							}.execute();
						}
					});
					alertBuilder.setNegativeButton(R.string.cancel, null);
					alertBuilder.show();
				}
			} else if (DownloadManager.getInstance().isLowPrioDownloadInQueue(Long.valueOf(clickedEdition.mId))) {
				// A click on an edition whose download is queued offers to cancel it instead of
				// opening anything.
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				alertBuilder.setTitle(R.string.cancel_download_title);
				alertBuilder.setMessage(R.string.cancel_download_text);
				alertBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadManager.getInstance().removeLowPrioDownload(clickedEdition.mId);
					}
				});

				// Negative button will simply close the dialog
				alertBuilder.setNegativeButton(R.string.no, null);
				alertBuilder.show();
			} else if (clickedEdition.mPurchased.trim().equalsIgnoreCase(TitleActivity.STATUS_EDITION_PURCHASED) && (new File(FileHelper.getFullPath("content/" + clickedEdition.mId)).exists())) {
				// When the edition has already been purchased and downloaded
				// it is opened directly
				mLastOpenedEmagId = clickedEdition.mId;
				// Purchased and present on disk: the edition opens in the reader, and the id is
				// kept for RESULT_REOPEN.
				openEmag(clickedEdition.mId, false);
			} else {
				// Everything else (not bought, or bought but missing) shows the details pane for
				// this position.
				openDetails(clickPosition);
			}
		}
	}

	/**
	 * Sets up the {@link EditionDetailsView} object with the information
	 * corresponding to the selected edition
	 * 
	 * @param clickPosition
	 *            The click position that has been passed by the onClick method
	 */
	private void setUpDetails(int clickPosition) {
		// Uses the same position as navigateTo, so it must index the list the grid currently
		// shows.
		mDetails.setUp(getEditionAsBundle(mTitleMeta.mEditions.get(clickPosition)));
	}

	/**
	 * Bundle representation of an Edition data object
	 * 
	 * @param edition
	 *            The selected edition
	 * @return A Bundle with all the relevant data set
	 */
	private Bundle getEditionAsBundle(Edition edition) {
		Bundle extras = new Bundle();
		// The document id key is the one checkDetailsView later reads from mDetails.mSetUpBundle.
		extras.putString("com.welderel.android.selrino.DOCUMENT_ID", edition.mId);
		extras.putString(INTENT_KEY_EDITION_TITLE, edition.mTitle);
		extras.putString(INTENT_KEY_PUBLISHED_DATE, edition.mPublishedDate);
		extras.putString(INTENT_KEY_COVER_URL, edition.mCover);
		// The price value comes from updateTitleMeta as a decimal integer string, so free editions
		// carry "0".
		extras.putString(INTENT_KEY_PRICE, edition.mPrice.mValue);
		extras.putString(INTENT_KEY_CURRENCY, edition.mPrice.mCurrency);
		// Both the edition title key and the title name key receive the edition's title.
		extras.putString(INTENT_KEY_TITLE_NAME, edition.mTitle);
		extras.putString(INTENT_KEY_EDITION_URI, edition.mUri);
		extras.putString(INTENT_KEY_EDITION_PREVIEW_URI, edition.mPreviewUri);
		extras.putString(INTENT_KEY_EDITION_CONTENT_HTML, edition.mPreviewText);
		extras.putString(INTENT_KEY_EDITION_PREVIEW_HTML, edition.mPreviewHtml);
		extras.putString(INTENT_KEY_EDITION_PURCHASED, edition.mPurchased);
		extras.putString(INTENT_KEY_EDITION_PURCHASE_URL, edition.mPurchaseUrl);
		return extras;
	}

	/**
	 * Reads the editions for the given filter from the database and shows
	 * them in the grid.
	 * 
	 * @param state
	 *            {@link TitleActivity#FILTER_ALL_EDITIONS} or
	 *            {@link TitleActivity#FILTER_PURCHASED_EDITIONS}
	 */
	private void loadFromDbAndShowShop(int state) {
		// Reloads the list, sets the header text and reattaches the adapter and click listener.
		// Any exception is logged and leaves the current grid as it was.
		try {
			updateTitleMeta(state);

			if (mTitleMeta.mTitleText != null) {
				((TextView)findViewById(R.id.title_grid_title_text_view)).setText(mTitleMeta.mTitleText);
			}
			
			// Reassigning the adapter makes the grid rebuild its items from the new edition list.
			mEditionGrid.setAdapter(mImageAdapter);
			// Each click clears menu focus and then goes through navigateTo, which picks delete,
			// cancel, open or details.
			mEditionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					mCustomMenu.clearFocus();
					navigateTo(position);
				}
			});
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
	}

	/**
	 * Reads all or purchased emag rows, keeps those matching the stored category, and rebuilds
	 * mTitleMeta and the adapter's list. The cursor is closed on the normal path; exceptions are
	 * logged.
	 */
	private void updateTitleMeta(int state) {
		try {
			Cursor cursor = null;
			switch (state) {
				case FILTER_ALL_EDITIONS:
					cursor = SelriNoApplication.getDatabaseAdapter().getAllEmags();
					break;

				case FILTER_PURCHASED_EDITIONS:
					cursor = SelriNoApplication.getDatabaseAdapter().getPurchasedEmags();
					break;

				default:
					// An unknown filter falls back to all editions and resets mCurrentState.
					mCurrentState = FILTER_ALL_EDITIONS;
					cursor = SelriNoApplication.getDatabaseAdapter().getAllEmags();
					break;
			}
			// Runs before the list is rebuilt. It queries purchased emags separately and does not
			// depend on mTitleMeta.
			checkEditButtonState();
			mTitleMeta = new TitleMeta();
			mTitleMeta.mEditions = new ArrayList<Edition>();
			// A stored category of 0 keeps every row. Any other value, including the default -1
			// when nothing is stored, keeps only rows whose category_id equals it.
			long selectedCategoryId = mPreferences.getLong("selectedCategory", -1);
			while (cursor != null && cursor.moveToNext()) {
				if (selectedCategoryId != 0 && (cursor.getInt(cursor.getColumnIndex("category_id")) != selectedCategoryId)) {
					continue;
				}
				Edition e = new Edition();
				e.mId = String.valueOf(cursor.getLong(cursor.getColumnIndex("original_id")));
				e.mTitle = cursor.getString(cursor.getColumnIndex("title_name"));
				e.mCover = cursor.getString(cursor.getColumnIndex("cover_url"));
				e.mPrice = new Price();
				// The price is read as an integer and turned back into a string, so a stored 0
				// becomes "0" for later free-edition checks.
				e.mPrice.mValue = String.valueOf(cursor.getInt(cursor.getColumnIndex("price_value")));
				e.mPrice.mCurrency = cursor.getString(cursor.getColumnIndex("price_currency"));
				e.mPurchased = cursor.getString(cursor.getColumnIndex("purchased"));
				e.mPurchaseUrl = cursor.getString(cursor.getColumnIndex("purchase_url"));
				e.mUri = cursor.getString(cursor.getColumnIndex("uri"));
				e.mPreviewUri = cursor.getString(cursor.getColumnIndex("preview_uri"));
				e.mPublishedDate = cursor.getString(cursor.getColumnIndex("release_date"));
				e.mPreviewText = cursor.getString(cursor.getColumnIndex("content_html"));
				e.mPreviewHtml = cursor.getString(cursor.getColumnIndex("preview_html"));
				mTitleMeta.mEditions.add(e);
			}
			
			// The header title text comes from preferences, not from the cursor.
			mTitleMeta.mTitleText = mPreferences.getString("title_meta_title_text");
			
			// The adapter is created once and reused; only its edition list is replaced on later
			// reloads.
			if (mImageAdapter == null) {
				mImageAdapter = new ImageAdapter();
			}

			// Pass the new editions set on to the adapter
			mImageAdapter.setEditions(mTitleMeta.mEditions);

			// A null cursor leaves the list empty, so the grid shows no items.
			if (cursor != null) {
				cursor.close();
			}
		} catch(Exception e){
			Log.e(LOG_TAG, e.toString(), e);
		}
	}

	/**
	 * Makes the 'edit' button on title screen visible.<br>
	 * <br>
	 * This button is only visible while the grid is shown and at least one
	 * purchased edition has been downloaded. If it is hidden, delete mode is
	 * switched off.
	 */
	private void checkEditButtonState() {
		// The edit button is shown only when the grid is visible and at least one purchased
		// edition passes the folder check with a state of PURCHASED or higher.
		boolean isVisible = false;

		// With the details pane shown the loop is skipped, so the button is hidden.
		if (mAnimator.getDisplayedChild() == 0) {
			Cursor cursor = SelriNoApplication.getDatabaseAdapter().getPurchasedEmags();
			while (cursor != null && cursor.moveToNext()) {
				final long currentId = cursor.getLong(cursor.getColumnIndexOrThrow("original_id"));
				final File editionFolder = new File(FileHelper.getFullPath("content/" + currentId));
				// Among purchased rows, only those whose folder check returns -1 and whose state
				// is 6 or 7 make the button visible.
				if (FileHelper.exists(editionFolder.getPath()) == -1) {
					Integer state = mEditionStates.get(currentId);
					if (state >= TitleActivity.EDITION_STATE_PURCHASED) {
						isVisible = true;
						break;
					}
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		}

		// Hide/Show the button
		if (isVisible) {
			mButtonEdit.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the button's space in the header, so the layout does not shift.
			mButtonEdit.setVisibility(View.INVISIBLE);
			if (mDeleteMode) {
				// Hiding the button also leaves delete mode. setDeleteMode(false) updates the
				// button and the grid.
				setDeleteMode(false);
			}
		}
	}

	/**
	 * Multiplies the text timestamp by UNIX_TIME_TO_MILLIS_MULTIPLIER and formats it as the full
	 * month name and a four-digit year. Null or non-numeric input makes Long.valueOf throw, which
	 * is logged, and "" is returned.
	 */
	public static String convertUnixTimeToMonthYearString(String unixTime) {
		String result = "";
		try {
			mDate.setTime(Long.valueOf(unixTime) * Constants.UNIX_TIME_TO_MILLIS_MULTIPLIER);
			result = mMonthYearFormat.format(mDate);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Same conversion as above, but formats a two-digit day, the full month name and the year.
	 * Both methods reuse the static mDate.
	 */
	public static String convertUnixTimeToFullDateString(String unixTime) {
		String result = "";
		try {
			mDate.setTime(Long.valueOf(unixTime) * Constants.UNIX_TIME_TO_MILLIS_MULTIPLIER);
			result = mDayMonthYearFormat.format(mDate);
		} catch (Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Sets the button state and the grid state for the respective state. This
	 * method is responsible for showing the right icons in the top bar. The
	 * current view is adjusted with the header. <br>
	 * <br>
	 * <b>IMPORTANT:</b> This also triggers the reading of data from the database
	 * 
	 * @param state
	 *            The state to be set, can be
	 *            {@link TitleActivity#FILTER_ALL_EDITIONS} or
	 *            {@link TitleActivity#FILTER_PURCHASED_EDITIONS}
	 */
	public void setState(int state) {
		// Any filter change leaves delete mode first.
		if (mDeleteMode) {
			toggleDeleteMode();
		}
		switch (state) {
			case FILTER_ALL_EDITIONS:
				mAllEditionsButton.setBackgroundResource(R.drawable.title_activity_button_left_active);
				mMyEditionsButton.setBackgroundResource(R.drawable.title_activity_button_right_inactive);
				break;

			case FILTER_PURCHASED_EDITIONS:
				mAllEditionsButton.setBackgroundResource(R.drawable.title_activity_button_left_inactive);
				mMyEditionsButton.setBackgroundResource(R.drawable.title_activity_button_right_active);
				break;

			default:
				break;
		}

		// Reads from the database with the new filter before mCurrentState is updated.
		loadFromDbAndShowShop(state);

		// Stored so onResume, the receiver and onSaveInstanceState use the same filter.
		mCurrentState = state;
		mEditionGrid.resetHeader();
	}

	/**
	 * Updates the edition states from the database and the downloaded
	 * content. Shows an alert and finishes if the sd card is not accessible.
	 */
	private void updateEditionStates() {
		// Without SD-card access no states change, and a single alert lets the user close the
		// activity.
		if (FileHelper.ensureSdcardAccess()) {
			Cursor cursor = SelriNoApplication.getDatabaseAdapter().getAllEmags();
			while (cursor != null && cursor.moveToNext()) {
				// Compares the text form of price_value with "0"; any other value counts as a paid
				// edition.
				boolean isPurchaseable = !cursor.getString(cursor.getColumnIndex("price_value")).equalsIgnoreCase("0");
				String isPurchased = cursor.getString(cursor.getColumnIndex("purchased"));
				long id = cursor.getLong(cursor.getColumnIndex("original_id"));
				// A purchased edition whose download is queued keeps its current state, for
				// example QUEUED or LOADING, so its progress display is not reset.
				if (isPurchased.equalsIgnoreCase(TitleActivity.STATUS_EDITION_PURCHASED) && !DownloadManager.getInstance().isLowPrioDownloadInQueue(id)) {
					if (FileHelper.isEmagDownloaded(id)) {
						// Magazin has been successfully downloaded
						mPreferences.remove("requested_id_" + id);
						// The edition is on disk, so its requested_id_ preference entry is removed
						// and it is marked PURCHASED.
						mEditionStates.put(id, TitleActivity.EDITION_STATE_PURCHASED);
					} else {
						// Paid but missing on disk becomes PURCHASED_NOT_LOADED. A free edition
						// that is missing loses its purchased flag in the database.
						if (isPurchaseable) {
							// Purchased, but not downloaded
							mEditionStates.put(id, TitleActivity.EDITION_STATE_PURCHASED_NOT_LOADED);
						} else {
							// Free and not downloaded
							mEditionStates.put(id, TitleActivity.EDITION_STATE_NORMAL);
							SelriNoApplication.getDatabaseAdapter().unsetPurchasedEmag(id);
						}
					}
				} else {
					// Rows that are not purchased are reset to NORMAL unless a download for them
					// is queued.
					if (!DownloadManager.getInstance().isLowPrioDownloadInQueue(id)) {
						mEditionStates.put(id, TitleActivity.EDITION_STATE_NORMAL);
					}
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} else if (mAlertIsVisible == false){
			// Set before showing the dialog, so further calls during this access failure skip the
			// alert.
			mAlertIsVisible = true;
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.no_sd_card_title);
			alertBuilder.setMessage(R.string.no_sd_card_message);
			alertBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mAlertIsVisible = false;
					dialog.dismiss();
					// Confirming the alert finishes the activity, so the user cannot continue
					// without storage.
					finish();
				}
			});
			alertBuilder.show();
		}
	}

	/**
	 * Checks whether the details of an edition are displayed in the view
	 * animator and if so whether that edition has been purchased. If it has,
	 * a toast is shown, the edition is queued for download and the details
	 * are closed; otherwise the details' button state is updated.
	 */
	private void checkDetailsView() {
		// Runs only while the details pane is shown, because it reads the id from the Bundle the
		// pane was set up with.
		if (mAnimator.getDisplayedChild() > 0) {
			// Reads the purchased flag fresh from the database, since a purchase may have finished
			// while the pane was open.
			boolean eMagIsPurchased = SelriNoApplication.getDatabaseAdapter().
					getEmag(Long.valueOf(mDetails.mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"))).purchased.
					equalsIgnoreCase(TitleActivity.STATUS_EDITION_PURCHASED);

			// Searches the current filtered list for the shown edition. If it is absent, nothing
			// happens.
			for (Edition edition : mTitleMeta.mEditions) {
				if (edition.mId.equalsIgnoreCase(mDetails.mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"))) {
					if (eMagIsPurchased) {
						Toast.makeText(this, getString(R.string.toast_magazin_already_bought), Toast.LENGTH_LONG).show();
						// Queues the edition's download through PrepareMagTask before the pane
						// closes, so the grid shows its progress.
						DownloadManager.getInstance().addLowPrioDownload(edition.mId, new PrepareMagTask(false, edition.mUri, edition.mId));
						closeDetails();
					} else {
						// Not purchased yet: only the pane's buy button is refreshed.
						mDetails.updateButtonState();
					}

					break;
				}
			}
		}
	}

	/**
	 * Recycle the bitmaps in the adapter's cache
	 */
	public void recycleImageAdapterCache() {
		// Recycles the cached bitmaps but keeps the map entries; clearCache also empties the maps.
		mImageAdapter.recycleCache();
	}

	/**
	 * Closes down the details screen (Value's get reset, as well as animation called)
	 */
	public void closeDetails() {
		// Undoes the portrait lock that openDetailsHelperMethod applies on small displays.
		if (mDetails.mSmallDisplay) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		mAllEditionsButton.setVisibility(View.VISIBLE);
		mMyEditionsButton.setVisibility(View.VISIBLE);
		// The grid must be the displayed child before checkEditButtonState runs, because that
		// method shows the edit button only for child 0.
		mAnimator.setDisplayedChild(0);
		checkEditButtonState();
		// Returns the shared header to its grid state, mirroring openHeader in
		// openDetailsHelperMethod.
		mEditionGrid.closeHeader();
	}

	/**
	 * Shows Details screen
	 * @param clickPosition the position which was clicked in the Grid
	 */
	public void openDetails(int clickPosition) {
		// Builds the details Bundle from the edition at this grid position.
		setUpDetails(clickPosition);
		openDetailsHelperMethod();
	}

	/**
	 * Shows Details screen
	 * @param setupBundle Bundle containing all the information about the edition to be opened
	 */
	public void openDetails(Bundle setupBundle) {
		// Used when restoring from saved state, where the Bundle may also hold the web view state.
		mDetails.setUp(setupBundle);
		openDetailsHelperMethod();
	}

	private void openDetailsHelperMethod() {
		// Small displays are locked to portrait while the details pane is open.
		if (mDetails.mSmallDisplay) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		mAllEditionsButton.setVisibility(View.INVISIBLE);
		mMyEditionsButton.setVisibility(View.INVISIBLE);
		// Switches to details before checkEditButtonState, so that the edit button is hidden.
		mAnimator.setDisplayedChild(1);
		checkEditButtonState();
		mEditionGrid.openHeader();
	}

	/**
	 * Opens up the reading screen
	 */
	public void openEmag(String id, boolean fromSplashScreen) {
		// Forcefully set preview mode to off
		AbstractBaseState.mIsPreview = false;

		// Prepare and launch intent
		Intent intent = new Intent(getBaseContext(), ReaderActivity.class);
		// Passed as the reader's reopen extra; it is true only when the reader reopens the help
		// edition after returning.
		intent.putExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.reopen", fromSplashScreen);
		// The reader receives the content folder path for this id and the id itself.
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_URI", FileHelper.getFullPath("content/" + id));
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_ID", id);
		// Started for a result, so onActivityResult can handle the help and reopen results.
		startActivityForResult(intent, Constants.REQUEST_CODE_OPEN_EMAG);
	}

	@Override
	public void preTask() {
		// Restarts the splash timer when a task begins.
		mStartTime = System.currentTimeMillis();
	}

	@Override
	public void postTaskFinished(Integer arg, boolean showReader) {
		// Keeps the splash up until TIMEOUT_SPLASH_SCREEN ms after mStartTime. With a 3000 ms
		// timeout and 1200 ms elapsed the runnable waits 1800 ms; once more time than the timeout
		// has passed, Math.max clamps the delay to 0. If no category is stored, the picker opens
		// instead, and onActivityResult removes the splash.
		mMainLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!mPreferences.contains("selectedCategory")) {
					Intent intent = new Intent(TitleActivity.this, CategoryActivity.class);
					startActivityForResult(intent, Constants.REQUEST_CODE_PICK_CATEGORY);
				} else {
					// Remove Splash Screen
					mMainLayout.removeView(mSplashImage);
					mSplashImage.setVisibility(View.GONE);
				}
			}
		}, Math.max(Constants.TIMEOUT_SPLASH_SCREEN - (System.currentTimeMillis() - mStartTime), 0L));
		// Marks the splash as shown, so onResume now opens the category picker itself when needed.
		SelriNoApplication.setShowSplash(false);
		SelriNoApplication.dismissUiBlocker();
		if (showReader) {
			// arg matters only when the reader is requested: -1 opens the help edition, and any
			// other value shows the extraction failure toast.
			if (arg.intValue() == -1) {
				openEmag(Constants.HELP_EMAG_ID, false);
			} else {
				Toast.makeText(this, R.string.error_zip_extraction_failed, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Adapter which supplies the edition covers and texts to the grid view
	 */

	public class ImageAdapter extends BaseAdapter {

		// Draw the current bitmap instead of a resource
		private static final int USE_CURRENT_BITMAP = -1;
		// Scale so that the image covers the target rectangle
		private static final int MAX = 1;
		// Scale so that the image fits into the target rectangle
		private static final int MIN = 0;
		// Stretch the image to the target rectangle
		private static final int FIT = 2;
		// No scaling, the image is only moved to the middle of the rectangle
		private static final int NONE = 3;

		/**
		 * Replaced by setEditions on each updateTitleMeta. Positions in this list match the grid
		 * positions used by navigateTo.
		 */
		public List<Edition> mEditions;

		private final String LOG_TAG = ImageAdapter.class.getSimpleName();
		/**
		 * Decoded overlay resources keyed by resource id, so each drawable is decoded once and
		 * reused for every item.
		 */
		private final HashMap<Integer, Bitmap> mBitmapCache = new HashMap<Integer, Bitmap>();
		/**
		 * Finished cover images keyed by edition id. getView reuses one unless its state changed.
		 */
		private final HashMap<Long, Bitmap> mMergedBitmapCache = new HashMap<Long, Bitmap>();
		/**
		 * The edition state each cached cover was drawn for. A mismatch with the current state, or
		 * a stored -1, forces a redraw.
		 */
		private final HashMap<Long, Integer> mMergedBitmapStates = new HashMap<Long, Integer>();
		/**
		 * Set per getView call. While false, drawImageOnCanvas does nothing, so a cached cover is
		 * reused untouched.
		 */
		private boolean mRefreshCover = true;

		/**
		 * Holder of the item being built; it is set on every getView call from a new inflate or
		 * from the recycled view's tag.
		 */
		private ViewHolder mHolder;

		/**
		 * Work fields shared between getView and drawImageOnCanvas. They only describe the item
		 * currently being built.
		 */
		Canvas mMergedCanvas;
		Bitmap mMergedBitmap;
		Bitmap mBitmap;
		long mCurrentId;
		int mStatus;
		/**
		 * Target cover size in pixels, set before each redraw and used by every scale mode.
		 */
		private int mTargetWidth;
		private int mTargetHeight;
		/**
		 * The three text colours are resolved once: branding values when present, resource colours
		 * otherwise.
		 */
		private final int mDateTextColor;
		private final int mTitleTextColor;
		private final int mProgressTextColor;

		/**
		 * Inflater for the grid items, created lazily
		 */
		private LayoutInflater mInflater;

		/**
		 * Inner class, so getResources and the branding lookups use the enclosing activity.
		 */
		public ImageAdapter() {
			String brandingEditionGridTitleText = SelriNoApplication.getStringValue("edition_grid_title_text");
			String brandingEditionGridDateText = SelriNoApplication.getStringValue("edition_grid_date_text");
			String brandingEditionGridProgressText = SelriNoApplication.getStringValue("edition_grid_progress_text");
			// Set text and progress colors
			mDateTextColor = brandingEditionGridDateText != null ? Color.parseColor(brandingEditionGridDateText) : getResources().getColor(R.color.white);
			// A branding value that is not null is passed straight to Color.parseColor.
			mTitleTextColor = brandingEditionGridTitleText != null ? Color.parseColor(brandingEditionGridTitleText) : getResources().getColor(R.color.font);
			mProgressTextColor = brandingEditionGridProgressText != null ? Color.parseColor(brandingEditionGridProgressText) : getResources().getColor(R.color.white);
		}

		/**
		 * Builds the grid item for an edition. The cover overlay, the texts
		 * and the progress indicators depend on the edition's state
		 * (EDITION_STATE_*). The merged cover bitmap is cached per edition
		 * and only redrawn when the state changes. In delete mode only
		 * downloaded editions show the delete indicator, all others are
		 * drawn transparent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// New views are inflated and their child views cached in a ViewHolder tag.
				// Recycled views reuse the tag, so findViewById runs once per view.
				if (convertView == null) {
					if (mInflater == null) {
						// The inflater is fetched once on first need and then kept.
						mInflater = getLayoutInflater();
					}
					convertView = mInflater.inflate(R.layout.activity_title_grid_item, null);
					mHolder = new ViewHolder();
					mHolder.mCover = (ImageView)convertView.findViewById(R.id.grid_item_cover);
					mHolder.mPublicationDateTextView = (TextView)convertView.findViewById(R.id.grid_item_publication_date_text_view);
					mHolder.mEditionTitleTextView = (TextView)convertView.findViewById(R.id.grid_item_edition_title_text_view);
					mHolder.mDownloadProgressTextView = (TextView)convertView.findViewById(R.id.grid_item_download_progress_text_view);
					mHolder.mProgressBar = (ProgressBar)convertView.findViewById(R.id.grid_item_edition_progress_bar);
					mHolder.mProgressCircle = (ProgressBar)convertView.findViewById(R.id.grid_item_edition_progress_circle);
					mHolder.mDeleteIndicator = (ImageView)convertView.findViewById(R.id.grid_item_overlay_delete);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder)convertView.getTag();
				}
				// Edition ids are numeric strings, converted to the Long keys used by all the
				// state, progress and cache maps.
				mCurrentId = Long.valueOf(mEditions.get(position).mId);
				// Editions missing from mEditionStates are drawn as NORMAL.
				if (mEditionStates.containsKey(mCurrentId)) {
					mStatus = mEditionStates.get(mCurrentId);
				} else {
					mStatus = TitleActivity.EDITION_STATE_NORMAL;
				}
				// Path where covers are stored; DownloadEditionCoverTask is given the same
				// downloads/ folder.
				String bitmapPath = FileHelper.getFullPath("downloads/" + mCurrentId + ".png");
				mBitmap = null;
				// Defaults to redrawing; reset to false below only when a cached cover exists for
				// the same state.
				mRefreshCover = true;
				Matrix matrix = new Matrix();

				// Checks if merged bitmap and corresponding state exists
				if (mMergedBitmapStates.containsKey(mCurrentId) && mMergedBitmapCache.containsKey(mCurrentId)) {
					// Example: an edition first drawn as COVER_DOWNLOADING has that state cached.
					// Once its file exists the map state is NORMAL, the states differ, and the
					// cover is redrawn from the file.
					int oldState = mMergedBitmapStates.get(mCurrentId);
					mMergedBitmap = mMergedBitmapCache.get(mCurrentId);

					// If mStatus and oldState still the same, there is no need to refresh bitmap
					if (mStatus == oldState && mMergedBitmap != null) {
						// Nothing is drawn for this item now; only texts, progress and visibility
						// are updated below.
						mRefreshCover = false;
					}
				}
				if (mRefreshCover) {
					// The cover is 150 × 200 dp. At density 2 the bitmap is 300 × 400 px, and at
					// density 1.5 it is 225 × 300 px.
					mTargetWidth = (int)(TitleActivity.this.mDisplayMetrics.density * 150);// Width of Emag Cover, multiply with density for high resolution
					mTargetHeight = (int)(TitleActivity.this.mDisplayMetrics.density * 200);// Height of Emag Cover

					// RGB_565 stores no alpha channel, so ALPHA_LOW draws blend with pixels
					// already on the canvas. It also uses half the memory of ARGB_8888.
					mMergedBitmap = Bitmap.createBitmap(mTargetWidth, mTargetHeight, Bitmap.Config.RGB_565);
					mMergedCanvas = new Canvas(mMergedBitmap);

					// Check if bitmap exists
					if ((new File(bitmapPath)).exists()) {
						// Covers on disk are read through BitmapLoader.getDecryptedBitmap rather
						// than decoded directly.
						mBitmap = BitmapLoader.getDecryptedBitmap(bitmapPath);
					} else {
						// Cover not downloaded yet: queue its download unless it is already queued
						if (DownloadManager.getInstance().isHighPrioDownloadInQueue(mCurrentId)) {
							// The missing-cover state is only used for drawing and for the cached
							// state. mEditionStates is left unchanged.
							mStatus = EDITION_STATE_COVER_DOWNLOADING;
						} else {
							mStatus = TitleActivity.EDITION_STATE_NORMAL;
							// Queues the cover download when it is not already queued, so each
							// missing cover is requested once while it is pending.
							DownloadManager.getInstance().addHighPrioDownload(new DownloadEditionCoverTask(mEditions.get(position).mCover, String.valueOf(mCurrentId), "downloads/"));
						}
					}
					// Draw magazine cover
					if (mBitmap == null) {
						// The default cover stands in until the real one is on disk or could be
						// loaded.
						mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default);
					}
					// Reduces transparency of the cover, if the magazine is downloading or extracting 
					if (mStatus >= EDITION_STATE_QUEUED && mStatus <= EDITION_STATE_EXTRACTING) {
						// The cover is scaled with MAX so it fills the whole target, and faded for
						// states 2 to 5.
						drawImageOnCanvas(USE_CURRENT_BITMAP, matrix, MAX, mMergedCanvas, ALPHA_LOW);
					} else {
						drawImageOnCanvas(USE_CURRENT_BITMAP, matrix, MAX, mMergedCanvas, ALPHA_HIGH);
					}
				}
				mHolder.mPublicationDateTextView.setTextColor(mDateTextColor);
				mHolder.mEditionTitleTextView.setTextColor(mTitleTextColor);
				mHolder.mDownloadProgressTextView.setTextColor(mProgressTextColor);
				// Null or unparsable dates give an empty string.
				mHolder.mPublicationDateTextView.setText(convertUnixTimeToFullDateString(mEditions.get(position).mPublishedDate));

				// Progress states replace the title with a status text. All other states show the
				// edition title.
				switch (mStatus) {
					case EDITION_STATE_QUEUED:
						mHolder.mEditionTitleTextView.setText(R.string.waiting_for_download_magazine);
						break;

					case EDITION_STATE_LOADING_CONNECTING:
						mHolder.mEditionTitleTextView.setText(R.string.connecting);
						break;

					case EDITION_STATE_LOADING:
						mHolder.mEditionTitleTextView.setText(R.string.downloading_magazine);
						break;

					case EDITION_STATE_EXTRACTING:
						mHolder.mEditionTitleTextView.setText(R.string.extracting_magazine);
						break;

					default:
						mHolder.mEditionTitleTextView.setText(mEditions.get(position).mTitle);
						break;
				}
				// The MB and time text is shown only in the LOADING state, and only once both
				// static progress fields are set; until then the view is visible but keeps its old
				// text.
				if (mStatus == TitleActivity.EDITION_STATE_LOADING) {
					mHolder.mDownloadProgressTextView.setVisibility(View.VISIBLE);
					if (mCurrentMagazinDownloadProgress != null && mCurrentMagazinDownloadRemainingTime != null) {
						// Example: progress (12.34, 48.0) gives "12.3", the download_progress_of
						// string, "48.0 MB (~", the minutes:seconds of the remaining time, and
						// ")".
						mHolder.mDownloadProgressTextView.setText(
								mProgressTwoDigitsFormat.format(mCurrentMagazinDownloadProgress.first) + TitleActivity.this.getResources().getString(R.string.download_progress_of) + mProgressTwoDigitsFormat.format(mCurrentMagazinDownloadProgress.second) + " MB (~" + mRemainingTimeFormat.format(mCurrentMagazinDownloadRemainingTime) + ")");
					}
				} else {
					mHolder.mDownloadProgressTextView.setVisibility(View.INVISIBLE);
					mHolder.mDownloadProgressTextView.setText("");
				}


				// Each state chooses which progress indicator is visible and which overlays are
				// drawn over the cover. The draw calls here do nothing when the cached cover is
				// reused.
				switch (mStatus) {
					case EDITION_STATE_NORMAL:
						// Sets visibility off
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
						// Without a download the shine overlay is stretched over the cover at full
						// opacity.
						drawImageOnCanvas(R.drawable.cover_shine, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_COVER_DOWNLOADING:
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.VISIBLE);
						drawImageOnCanvas(R.drawable.cover_shine, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_QUEUED:
					case EDITION_STATE_LOADING:
						mHolder.mProgressBar.setVisibility(View.VISIBLE);
						mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
						drawImageOnCanvas(R.drawable.cover_shine, matrix, FIT, mMergedCanvas, ALPHA_LOW);
						// The download symbol is drawn unscaled, centred horizontally, with its
						// top at mid-height.
						drawImageOnCanvas(R.drawable.title_activity_grid_item_overlay_download, matrix, NONE, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_LOADING_CONNECTING:
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.VISIBLE);
						drawImageOnCanvas(R.drawable.cover_shine, matrix, FIT, mMergedCanvas, ALPHA_LOW);
						drawImageOnCanvas(R.drawable.title_activity_grid_item_overlay_download, matrix, NONE, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_EXTRACTING:
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.VISIBLE);
						drawImageOnCanvas(R.drawable.cover_shine, matrix, FIT, mMergedCanvas, ALPHA_LOW);
						drawImageOnCanvas(R.drawable.title_activity_grid_item_overlay_unzip, matrix, NONE, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_PURCHASED:
						// Sets visibility off
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
						// Purchased editions draw cover_basic and then cover_loaded.
						// PURCHASED_NOT_LOADED draws cover_basic and then cover_not_loaded.
						drawImageOnCanvas(R.drawable.cover_basic, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						drawImageOnCanvas(R.drawable.cover_loaded, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						break;
					case EDITION_STATE_PURCHASED_NOT_LOADED:
						// Sets visibility off
						mHolder.mProgressBar.setVisibility(View.INVISIBLE);
						mHolder.mProgressCircle.setVisibility(View.INVISIBLE);
						drawImageOnCanvas(R.drawable.cover_basic, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						drawImageOnCanvas(R.drawable.cover_not_loaded, matrix, FIT, mMergedCanvas, ALPHA_HIGH);
						break;
				}
				// Caches the new cover with the state it was drawn for. That state may be the
				// missing-cover override, not the map value.
				if (mRefreshCover) {
					mMergedBitmapCache.put(mCurrentId, mMergedBitmap);
					mMergedBitmapStates.put(mCurrentId, mStatus);
				}
				// The same cached Bitmap object is handed to the ImageView, so recycling the cache
				// also affects what visible items show.
				mHolder.mCover.setImageBitmap(mMergedBitmap);

				// Dropped so that no drawing outlives this item.
				mMergedCanvas = null;

				// Progressbar
				int progress = mProgressMap.get(mCurrentId) == null ? 0 : mProgressMap.get(mCurrentId);
				// Editions without a progress entry show 0.
				mHolder.mProgressBar.setProgress(progress);

				// Reset for every item, since recycled views keep the settings of the item they
				// showed before.
				mHolder.mDeleteIndicator.setVisibility(View.INVISIBLE);
				mHolder.mCover.setAlpha(ALPHA_HIGH);

				// In delete mode only PURCHASED items get the delete indicator at full opacity;
				// every other item is faded to ALPHA_LOW.
				if (mDeleteMode) {
					switch(mStatus) {
						case EDITION_STATE_PURCHASED:
							// Sets visibility on
							mHolder.mDeleteIndicator.setVisibility(View.VISIBLE);
							mHolder.mCover.setAlpha(ALPHA_HIGH);
							break;
						default:
							mHolder.mCover.setAlpha(ALPHA_LOW);
							break;
					}
				}
			} catch(Exception e) {
				// Any failure is logged, and the possibly half-filled view is still returned, so
				// one bad row does not stop the grid.
				Log.e(LOG_TAG, "Exception in [getView]", e);
				e.printStackTrace();
			}
			return convertView;
		}



		/**
		 * Helper method for getView. Draws images as a merged image
		 * 
		 * @param resourceIdentifier
		 *            resouce id
		 * @param matrix
		 *            mather for resizing the image
		 * @param type
		 *            MAX / MIN / FIT / NONE
		 */
		private void drawImageOnCanvas(int resourceIdentifier, Matrix matrix, int type, Canvas mergedCanvas, int alpha) {

			// Drawing happens only while a cover is being rebuilt; otherwise the call has no
			// effect.
			if (mRefreshCover) {
				// Check if bitmap has been created yet
				if (resourceIdentifier != USE_CURRENT_BITMAP) {
					// If it has bitmap is taken out of the cache
					if (mBitmapCache.containsKey(resourceIdentifier)) {
						// For overlays, mBitmap is switched to the cached resource bitmap, which
						// replaces the cover loaded earlier for this item.
						mBitmap = mBitmapCache.get(resourceIdentifier);
					} else {
						 // A resource that fails to decode is not cached. mBitmap is then null and
						 // the size lookup below throws, which getView logs.
						 mBitmap = BitmapFactory.decodeResource(getResources(), resourceIdentifier);
						 if (mBitmap != null) {
							 mBitmapCache.put(resourceIdentifier, mBitmap);
						 }
					 }
				}
				int width = mBitmap.getWidth();
				int height = mBitmap.getHeight();

				float scale = 0f;
				// The shared matrix is cleared, so scales from earlier draws do not build up.
				matrix.reset();
				switch (type) {
					case NONE:
						// Centres horizontally and puts the top edge at half the target height. A
						// 60 px wide overlay in a 150 × 200 target lands at x 45, y 100.
						matrix.setTranslate(mTargetWidth * 0.5f - width / 2.0f, mTargetHeight * 0.5f);
						break;

					case MIN:
						// Uniform scale that fits the whole image inside the target. A 300 × 300
						// image in 150 × 200 uses min(0.5, 0.667) = 0.5 and becomes 150 × 150.
						scale = Math.min((mTargetWidth * 1.0f / width), (mTargetHeight * 1.0f / height));
						matrix.setScale(scale, scale);
						break;

					case MAX:
						// Uniform scale that covers the target. A 300 × 300 image in 150 × 200
						// uses max(0.5, 0.667) = 0.667 and becomes 200 × 200. With no translation,
						// the extra 50 px extend past the right edge.
						scale = Math.max((mTargetWidth * 1.0f / width), (mTargetHeight * 1.0f / height));
						matrix.setScale(scale, scale);
						break;

					case FIT:
						// Scales each axis separately to stretch the image. A 300 × 400 image in
						// 150 × 200 gets x 0.5 and y 0.505, so it is 202 px tall and covers the
						// last row.
						matrix.setScale(mTargetWidth * 1.0f / width, mTargetHeight * 1.0f / height + 0.005f);
						// The ImageViews in the grid view have a dark backgroundColor which is visible on the border pixels. To prevent this effect the scale y is increased slightly
						break;
				}
				// The alpha applies only to this draw. It is restored right after, because mPaint
				// is shared by all draws.
				mPaint.setAlpha(alpha);
				mergedCanvas.drawBitmap(mBitmap, matrix, mPaint);
				mPaint.setAlpha(ALPHA_HIGH);
			}
		}

		/**
		 * Sets all bitmaps states to -1 so they will be redrawn with next getView
		 */
		public void forceReloadAll() {
			// Setting every stored state to -1 makes each cached cover differ from its edition's
			// state on the next getView call.
			for (Map.Entry<Long, Integer> entry : mMergedBitmapStates.entrySet()) {
				entry.setValue(EDITION_STATE_FORCE_COVER_REFRESH);
			}
		}

		public void forceReload(long emagId) {
			// Also works for an id without a cached cover; the extra entry has no effect until a
			// cover is cached for that id.
			mMergedBitmapStates.put(emagId, EDITION_STATE_FORCE_COVER_REFRESH);
		}

		public void setEditions(List<Edition> editions) {
			// The list is kept by reference, so later changes to it show up on the next getCount
			// or getView.
			mEditions = editions;
		}

		public int getCount() {
			// The grid shows exactly one item per edition in the current filtered list.
			return mEditions.size();
		}

		public Object getItem(int position) {
			return mEditions.get(position);
		}

		public long getItemId(int position) {
			// Item ids are positions, so they change whenever the list is filtered differently.
			return position;
		}

		public void clearCache() {
			// Recycles first, then empties all three maps, so the next getView decodes and draws
			// everything again.
			recycleCache();
			mBitmapCache.clear();
			mMergedBitmapCache.clear();
			mMergedBitmapStates.clear();
			System.gc();
		}

		public void recycleCache() {
			// Every cached bitmap is recycled; later draws with these bitmaps are not possible
			// until the maps are refilled.
			for (Map.Entry<Integer, Bitmap> entry : mBitmapCache.entrySet()) {
				entry.getValue().recycle();
			}
			for (Map.Entry<Long, Bitmap> entry : mMergedBitmapCache.entrySet()) {
				entry.getValue().recycle();
			}
		}

		/**
		 * Internal view holder
		 */
		private class ViewHolder {
			/**
			 * Child views of one grid item, looked up once per inflated view and stored as its
			 * tag.
			 */
			TextView mPublicationDateTextView;
			TextView mEditionTitleTextView;
			TextView mDownloadProgressTextView;
			ImageView mCover;
			ImageView mDeleteIndicator;
			ProgressBar mProgressBar;
			ProgressBar mProgressCircle;
		}
	}
}
