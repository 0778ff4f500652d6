/*
 * Shows one edition document page by page, with a sliding menu that holds a horizontal strip and a
 * toolbar, and it opens the edition's resources (articles, images, widgets, video, audio) in other
 * activities. onCreate opens the edition's SQLite database, builds the Document from it, puts the
 * page thumbnails in the strip and then sets up the toolbar. Page changes from strip taps, Handler
 * messages, bookmarks, search results and activity results all reach navigateToPage(int, boolean).
 * That method sets the current page, stores it as the last opened page and gives the ReaderView a
 * new portrait or landscape state. Page slots, turn direction, draw matrix and preview mode live
 * in static AbstractBaseState fields and are shared with the state classes; screen sizes and
 * offsets live in the ReaderStateHelper singleton.
 */
package com.welderel.selrino.android.reader.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.adapter.HorizontalBaseAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalBookmarkAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalImageAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalPageAdapter;
import com.welderel.selrino.android.reader.adapter.HorizontalSearchAdapter;
import com.welderel.selrino.android.reader.listener.CustomGestureDetector;
import com.welderel.selrino.android.reader.listener.CustomGestureListener;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.reader.state.flip.BasePortraitFlipState;
import com.welderel.selrino.android.reader.state.shift.AbstractShiftStatePortrait;
import com.welderel.selrino.android.reader.view.ContextMenuOverlay;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.reader.view.ResourceButtonOverlay;
import com.welderel.selrino.android.shop.activity.SearchActivity;
import com.welderel.selrino.android.shop.activity.SpecialInterestsActivity;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.search.SearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ReaderActivity extends BaseActivity {
	/**
	 * Static, so it outlives one activity instance; onCreate closes any handle still open here
	 * before it opens the next edition's database, so this field refers to at most one open
	 * database.
	 */
	private static SQLiteDatabase mEmagDb;
	private static final String LOG_TAG = ReaderActivity.class.getSimpleName();

	/**
	 * Each launch method sets this before startActivity, and onResume clears it. While it is true,
	 * taps on bookmark, image and search items in the strip are ignored, and a configuration
	 * change moves back to the tapped page.
	 */
	public boolean mOverlayActivityIsOpen = false;
	/**
	 * Set by showOverlayGallery, hideOverlayGallery and the gallery switch touch listener to
	 * follow whether the sliding menu is open or opening.
	 */
	public boolean mMenuLayoutIsOpen = false;

	public FrameLayout mActivityReaderLayout;

	public ContextMenuOverlay mContextMenuOverlay;

	/** ReaderView that displays the received document (eMag) */
	public ReaderView mReaderView;
		
	private Document mCurrentDocument;

	public static final String INTENT_KEY_PAGE_ZONE = "com.welderel.selrino.android.reader.activity.ReaderActivity.pageZone";
	public static final String INTENT_KEY_PAGE_BITMAP_URI = "com.welderel.selrino.android.reader.activity.ReaderActivity.pageBitmapUri";
	public static final String INTENT_KEY_PARSED_HTML_DATA = "com.welderel.selrino.android.reader.activity.ReaderActivity.parsedHtmlData";
	public static final String INTENT_KEY_RESOURCE_ID = "com.welderel.selrino.android.reader.activity.ReaderActivity.resourceId";
	public static final String INTENT_KEY_SOURCE_TYPE = "com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType";
	public static final String INTENT_KEY_RESOURCE_PATH = "com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath";
	public static final String INTENT_KEY_REOPEN = "com.welderel.selrino.android.reader.activity.ReaderActivity.reopen";

	private static final int GALLERY_ITEM_IMAGE_PATH = 0;

	/**
	 * onDestroy empties this list and sets it to null.
	 */
	private ArrayList<HashMap<Integer, Object>> mGalleryPagesList;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult dispatches on the bookmark,
	 * gallery and search codes.
	 */
	public static final int REQUEST_BOOKMARK_ACTIVITY = 0;
	private static final int REQUEST_GALLERY_ACTIVITY = 1;
	public static final int REQUEST_WIDGET_ACTIVITY = 2;
	public static final int REQUEST_SEARCH_ACTIVITY = 3;

	private RelativeLayout mOuterMenuLayout;
	public RelativeLayout mMenuLayout;
	/**
	 * Measured once by the global layout listener in onCreate. It stays zero until the first
	 * layout, so before then the slide animations have no distance to move.
	 */
	private int mMenuLayoutHeight;

	private ImageButton mGallerySwitch;
	/**
	 * One instance is kept for the life of the activity because it holds the drag state across the
	 * down, move and up events of one gesture.
	 */
	private final GalleryOnTouchListener mGalleryToogleListener = new GalleryOnTouchListener();

	/**
	 * Its mAdapterType is read by the Handler and by the slide animation listeners, so
	 * highlighting and scrolling to the current page happen only while the strip shows pages.
	 */
	public HorizontalBaseAdapter mAdapter;
	public HorizontalListView mListView;

	private ViewSwitcher mToolbarViewSwitcher;

	private Button mToolbarButtonSearch;

	private AnimationListener mToolbarAnimationListenerRightOut;
	private AnimationListener mToolbarAnimationListenerLeftIn;
	private AnimationListener mToolbarAnimationListenerLeftOut;
	private AnimationListener mToolbarAnimationListenerRightIn;

	/**
	 * The toolbar button shown as selected. validateOnClick compares view ids with it, so a second
	 * tap on the already selected button does nothing.
	 */
	private View mLastSelectedToolbarView;
	
	/**
	 * Becomes true in onCreate when the system shared library list contains the maps library; the
	 * POI button is shown only when this is true.
	 */
	private boolean mHasGmaps = false;

	/** Represents resource on current page (image, video, audio, web link, etc) */
	public ResourceButtonOverlay[] mResourceButtonOverlays;

	/**
	 * navigateToPage sets this to true and every launch method sets it to false.
	 * setButtonsOverlays copies it into each overlay's mNeedToDraw, so overlays are drawn after a
	 * page change but not when returning from a resource.
	 */
	public boolean mAnimateResourceOverlayButton = true;
	/**
	 * Read from the launching intent. It chooses the result code on back (RESULT_REOPEN instead of
	 * RESULT_OK) and the back button's drawable for the edition with id "1".
	 */
	private boolean mReopen = false;

	/**
	 * arg1 of a message selects the action and arg2 carries a 1-based page number.
	 */
	public Handler mHandler;

	/**
	 * Static and shared with other classes. It is set to true again on resume, on navigation, and
	 * when a bookmark has no resource to open.
	 */
	public static boolean mReactOnTouchEvents = true;

	/**
	 * Set by strip item taps and cleared after the next message the Handler handles, so a
	 * scroll-to message caused by the tap does not highlight the item a second time.
	 */
	boolean mIsClicked = false;
	
	private SharedPreferencesHelper mPreferences;
	private SharedPreferences.OnSharedPreferenceChangeListener mSpecialInterestsPreferenceListener;
	
	/**
	 * Filled from an ACTION_SEARCH intent just before the SEARCH adapter is built, which passes it
	 * to HorizontalSearchAdapter.
	 */
	private String mSearchQuery = null;
	
	/**
	 * Order matters here: the database and Document are built before any code that reads
	 * mCurrentDocument (strip adapter, toolbar, analytics). If loading fails, the activity
	 * finishes and returns early.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v(LOG_TAG, "::onCreate");

		// The hardware acceleration window flag is only set on API levels above GINGERBREAD_MR1,
		// that is, from API 11 on.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		setContentView(R.layout.activity_reader);

		// Find activity view
		mActivityReaderLayout = (FrameLayout) findViewById(R.id.activity_reader);
		
		// Initialize preferences helper
		
		mPreferences = new SharedPreferencesHelper(SelriNoApplication.getApplicationInstance(),
				"com.welderel.selrino.android");

		// Built on the UI thread during onCreate, so messages run on the main looper and may
		// change views directly.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				if (message != null) {
					switch (message.arg1) {
					case Constants.HANDLER_MESSAGE_NAVIGATE_TO:
						// Animated navigation form mReaderView.
						navigateToPage(message.arg2);
						break;
					// arg2 is a 1-based page number while strip positions start at 0, so page 5
					// highlights position 4. The highlight is skipped when the scroll was caused
					// by a tap in the strip.
					case Constants.HANDLER_MESSAGE_SCROLL_TO:
						// Highlight list item
						if (!mIsClicked
								&& mAdapter.mAdapterType == HorizontalListView.AdapterType.PAGE) {
							mListView.setItemHighlighted(message.arg2 - 1, true);
						}

						mIsClicked = false;
						break;
					default:
						break;
					}
				}
				super.handleMessage(message);
			}
		};

		// The launching intent must carry extras. This read, and the document URI and id reads
		// below, fail without them.
		mReopen = getIntent().getExtras().getBoolean(INTENT_KEY_REOPEN);

		mContextMenuOverlay = (ContextMenuOverlay) this
				.findViewById(R.id.context_menu_overlay);

		// Open database and create Document object.
		try {
			String documentUri = getIntent().getExtras().getString("com.welderel.android.selrino.DOCUMENT_URI");
			String documentId = getIntent().getExtras().getString("com.welderel.android.selrino.DOCUMENT_ID");

			// Closes the database left open by an earlier instance, because mEmagDb is static and
			// would otherwise keep the old edition's database.
			if (mEmagDb!= null && mEmagDb.isOpen()) mEmagDb.close();
			
			// The file name is appended directly to the URI, so the URI must end with a separator;
			// "/data/x/" gives "/data/x/emag.db".
			mEmagDb = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_EMAG, documentUri + "emag.db");

			// Long.valueOf throws NumberFormatException, a subclass of IllegalArgumentException,
			// for a non-numeric id; the first catch handles it and the activity finishes.
			mCurrentDocument = DocumentFactory.getInstance().createDocument(
					mEmagDb, Long.valueOf(documentId), documentUri);
			
			// Display the article if a search result page number was passed
			if (getIntent().getExtras().getInt("com.welderel.selrino.android.reader.activity.SearchActivity.pageNumber") > 0) {
				// A page number above zero from SearchActivity opens the matching article at once.
				// The page is stored as the last opened page first, so onResume shows that page
				// under the article.
				int pageNumber = getIntent().getExtras().getInt("com.welderel.selrino.android.reader.activity.SearchActivity.pageNumber");
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(Long.valueOf(documentId), pageNumber);
				launchArticleActivity(getIntent().getExtras().getString("com.welderel.selrino.android.reader.activity.SearchActivity.htmlContent"), getIntent().getExtras().getLong("com.welderel.selrino.android.reader.activity.SearchActivity.resourceId"), getIntent().getExtras().getInt("com.welderel.selrino.android.reader.activity.SearchActivity.sourceType"));
			}
		}
		catch (IllegalArgumentException e) {
			// finish() does not end onCreate; it returns here, before the rest reads mCurrentDocument.
			Log.e(LOG_TAG, "IllegalArgumentException", e);
			// The return is needed because finish() does not stop onCreate; the rest of the method
			// reads mCurrentDocument.
			finish();
			return;
		}
		catch (IOException e) {
			Log.e(LOG_TAG, "IOException", e);
			finish();
			return;
		}

		// Searches the system shared library names for the maps library. The result feeds the POI
		// button check in setupToolbarButtons.
		String[] libs = this.getPackageManager().getSystemSharedLibraryNames();
		if (libs != null) {
			for (String lib : libs) {
				if("com.google.android.maps".equals(lib)) {
					mHasGmaps = true;
				}
			}
		}
		
		// Find List View on the activity
		mListView = (HorizontalListView) findViewById(R.id.list_view);
		// Construct thumbnail navigator
		setListViewAdapter(HorizontalListView.AdapterType.PAGE);

		// The PAGE adapter set just above has to be in place before setupToolbarButtons runs,
		// because that method reads mListView.getAdapter().mAdapterType to choose the first
		// selected button.
		mOuterMenuLayout = (RelativeLayout) findViewById(R.id.reader_activity_outer_menu_layout);

		mMenuLayout = (RelativeLayout) findViewById(R.id.reader_activity_menu_layout);
		mMenuLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// This is needed to prevent the gestures to reach the ReaderView
				return true;
			}
		});

		mMenuLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						// Get the height of the menu layout when the layouts were initialized
						// the menu height needs to be known, in order to calculate the animation offsets.
						if (mMenuLayout.getHeight() > 0 && mListView.getHeight() > 0) {
							mMenuLayoutHeight = mMenuLayout.getHeight();
							mMenuLayout.setVisibility(LinearLayout.GONE);
							mOuterMenuLayout.setVisibility(View.VISIBLE);
							
							mMenuLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						}
					}
				});
		
		// Initialize toolbar buttons.
		setupToolbarButtons();

		mReaderView = (ReaderView) (findViewById(R.id.reader_activity_surface_view));
		// Empties the page cache before the reader view is used for this edition.
		Page.freeMemory();

		// View switcher for the rotated gallery view
		mGallerySwitch =
		(ImageButton) findViewById(R.id.reader_activity_gallery_switch);
		mGallerySwitch.setOnTouchListener(mGalleryToogleListener);
		if (!AbstractBaseState.mIsPreview) {
			// Set visible only if there is no preview
			mGallerySwitch.setVisibility(View.VISIBLE);
		} else {
			mGallerySwitch.setVisibility(View.GONE);
		}

		// Opening from a bookmark: the reader view is initialised first because
		// openBookmarkResource calls navigateToPage, which replaces mReaderView.mReaderState.
		if (getIntent().getIntExtra("com.welderel.selrino.android.reader.activity.BookmarkActivity.pageNumber", 0) != 0) {
			// The activity opens through a bookmarked page, open reading
			// area.
			mReaderView.init(this);

			// Open bookmark
			openBookmarkResource(getIntent());
		}

		// In preview mode no open event is logged; onDestroy logs a preview close instead.
		if (!AbstractBaseState.mIsPreview) {
			// Log event to FlurryAnalytics.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("editionId", String.valueOf(mCurrentDocument.mId));
			FlurryHelper.logEvent("edition_open", FlurryHelper.collectParams(params));
		}
	}

	/**
	 * A search delivered to the running activity switches the strip to search results and moves
	 * the toolbar selection to the search button by hand, because no toolbar click took place.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			mSearchQuery = intent.getStringExtra(SearchManager.QUERY);
			setListViewAdapter(HorizontalListView.AdapterType.SEARCH);
			mLastSelectedToolbarView.setSelected(false);
			mToolbarButtonSearch.setSelected(true);
			mLastSelectedToolbarView = mToolbarButtonSearch;
		}
		super.onNewIntent(intent);
	}

	/**
	 * Replaces the strip's adapter, empty view and click listeners for the chosen content. Every
	 * case sets the long-click listener, and only BOOKMARK sets a non-null one, so bookmark
	 * deletion cannot stay active after a switch.
	 */
	private void setListViewAdapter(HorizontalListView.AdapterType adapterType) {
		switch (adapterType) {
		case BOOKMARK:
			mAdapter =
			new HorizontalBookmarkAdapter(this, mCurrentDocument);
			mListView.setAdapter(mAdapter);

			// Set empty view, if no bookmarks exist.
			mListView.setEmptyView(findViewById(R.id.empty_view_bookmarks));

			// Copies the bookmark's fields into an Intent under the same extra keys that
			// openBookmarkResource reads. A tap in the strip and a result from the bookmark
			// activity therefore take the same path.
			mListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long arg3) {
					if (!mOverlayActivityIsOpen) {
						mIsClicked = true;

						Bundle bundle = new Bundle();

						// Open bookmarked resource
						bundle.putInt(
								"com.welderel.selrino.android.reader.activity.BookmarkActivity.pageNumber",
								((HorizontalBookmarkAdapter) mAdapter)
								.getItem(position).page_number);

						bundle.putInt(
								"com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceType",
								((HorizontalBookmarkAdapter) mAdapter)
								.getItem(position).resource_type);

						bundle.putString(
								"com.welderel.selrino.android.reader.activity.BookmarkActivity.contentPath",
								((HorizontalBookmarkAdapter) mAdapter)
								.getItem(position).content_path);

						bundle.putLong(
								"com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceId",
								((HorizontalBookmarkAdapter) mAdapter)
								.getItem(position).resource_id);

						bundle.putInt(
								"com.welderel.selrino.android.reader.activity.BookmarkActivity.sourceType",
								((HorizontalBookmarkAdapter) mAdapter)
								.getItem(position).source_type);

						Intent resultIntent = new Intent();
						resultIntent.putExtras(bundle);

						openBookmarkResource(resultIntent);
					}
				}
			});
			mListView.setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> adapter, View view,
						int position, long arg3) {
					// Show dialog to delete bookmark.
					final int pos = position;
					// pos is copied into a final local so the dialog callback can still read it
					// after this method returns.
					final AlertDialog.Builder alert = new AlertDialog.Builder(
							ReaderActivity.this);
					alert.setTitle(R.string.delete_bookmark_title);
					alert.setMessage(R.string.delete_bookmark_text);
					alert.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									// A resource_id of 0 marks a bookmark on a whole page, which
									// is deleted by page number; otherwise the resource bookmark
									// is deleted. The strip refreshes only when the database
									// reports at least one deleted row.
									DatabaseAdapter databaseAdapter = SelriNoApplication.getDatabaseAdapter();
									Bookmark bookmark = (Bookmark) mAdapter.getItem(pos);
									long deleteResult = 0;
									if (bookmark.resource_id == 0) {
										deleteResult = databaseAdapter.deletePageBookmark(mCurrentDocument.mId, bookmark.page_number);

										if (deleteResult > 0) {
											mAdapter.notifyDataSetChanged();
										}
									} else {
										deleteResult = databaseAdapter.deleteResourceBookmark(mCurrentDocument.mId, bookmark.resource_id);

										if (deleteResult > 0) {
											mAdapter.notifyDataSetChanged();
										}
									}
								}
							});
					alert.setNegativeButton(R.string.cancel, null);
					alert.show();

					// Returning false leaves the long press unconsumed.
					return false;
				}

			});
			break;
		case IMAGEBOARD:
			// Image items are Object arrays read at the indices Constants.IMAGE_PATH, RESOURCE_ID
			// and PAGE_INDEX.
			mAdapter = new HorizontalImageAdapter(mCurrentDocument.mId);
			mListView.setAdapter(mAdapter);

			// Set empty view, if no images exist.
			mListView.setEmptyView(findViewById(R.id.empty_view_images));

			mListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					if (!mOverlayActivityIsOpen) {
						mIsClicked = true;
						// The image activity starts first and the page is turned after it, so the
						// reader shows the image's page when the user comes back.
						Object[] itemValues = (Object[]) mAdapter.getItem(position);

						// Open image resource
						launchImageActivity((String)itemValues[Constants.IMAGE_PATH], ((Integer)itemValues[Constants.RESOURCE_ID]), Constants.SOURCE_TYPE_LOCAL);

						// Set page
						navigateToPage(((Integer) itemValues[Constants.PAGE_INDEX]).intValue());
					}
				}
			});
			mListView.setOnItemLongClickListener(null);
			break;
		case PAGE:
			// Strip position n stands for page n + 1; a tap on position 0 turns to page 1.
			mAdapter = new HorizontalPageAdapter(this, mCurrentDocument.mRootFolder);
			mListView.setAdapter(mAdapter);

			// No empty view for pages.
			mListView.setEmptyView(null);

			mListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					mIsClicked = true;
					mListView.setItemHighlighted(position, true);
					navigateToPage(position + 1);
				}
			});
			mListView.setOnItemLongClickListener(null);
			// Scrolls to the current page's position, 1 less than its page number; current page 7
			// gives position 6.
			mListView.mScrollToPosition = mCurrentDocument.getCurrentPageNumber() - 1;
			mListView.setItemHighlighted(mCurrentDocument.getCurrentPageNumber()-1, false);
			break;
		case SEARCH: 
			// The application keeps a reference to this activity while search results are shown.
			SelriNoApplication.setReaderActivity(this);
			mAdapter = new HorizontalSearchAdapter(mCurrentDocument.mId, mSearchQuery);
			mListView.setAdapter(mAdapter);

			// Set empty view, if no results exist.
			mListView.setEmptyView(findViewById(R.id.empty_view_search));

			mListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view,
						int position, long id) {
					if (!mOverlayActivityIsOpen) {
						SearchResult searchResult = (SearchResult) mAdapter.getItem(position);
						// Each search result holds its page number, HTML content, resource id and
						// source type in a map. The reader turns to the page first and then opens
						// the article on top of it.
						navigateToPage((Integer) searchResult.getArticles().get(SearchResult.PAGE_NUMBER));
						launchArticleActivity((String)searchResult.getArticles().get(SearchResult.HTML_CONTENT), (Long) searchResult.getArticles().get(SearchResult.RESOURCE_ID), (Integer) searchResult.getArticles().get(SearchResult.SOURCE_TYPE_ID));
					}
				}
			});

			mListView.setOnItemLongClickListener(null);
			break;
		default:
			break;
		}
	}

	/**
	 * Hides the context menu overlay only when it is shown; every toolbar action and every
	 * navigation calls this first.
	 */
	private void hideContextMenuIfShown() {
		if (mContextMenuOverlay != null && mContextMenuOverlay.isShown()) {
			mContextMenuOverlay.hide();
		}
	}

	/**
	 * Builds the toolbar for the current screen width; it runs from onCreate, on every
	 * configuration change, and when the special interests preference appears. It adds the minimum
	 * background widths of the back and close buttons and of every visible button in both groups.
	 * With back 80, close 80 and six buttons of 90, the total is 700; a screen 800 pixels wide
	 * shows both groups, and a narrower one uses the view switcher with arrow buttons.
	 */
	private void setupToolbarButtons() {
		// Initialize view switcher.
		mToolbarViewSwitcher =
		(ViewSwitcher) findViewById(R.id.activity_reader_toolbar_switcher_buttons);
		// Find switch buttons.
		final Button toolbarButtonSwitchLeft =
		(Button) findViewById(R.id.activity_reader_toolbar_button_switch_left);
		final Button toolbarButtonSwitchRight =
		(Button) findViewById(R.id.activity_reader_toolbar_button_switch_right);
		// Determine, if toolbar contains all buttons.
		final LinearLayout toolbarButtonsLeft =
		(LinearLayout) findViewById(R.id.activity_reader_toolbar_buttons_left);
		final LinearLayout toolbarButtonsRight =
		(LinearLayout) findViewById(R.id.activity_reader_toolbar_buttons_right);
		final Button toolbarButtonBack =(Button) findViewById(R.id.activity_reader_toolbar_kiosk_button);
		final Button toolbarButtonClose = (Button) findViewById(R.id.activity_reader_toolbar_close_button);
		int toolbarButtonsWidth =
		toolbarButtonBack.getBackground().getMinimumWidth() +
		toolbarButtonClose.getBackground().getMinimumWidth();
		// Add the widths of the visible toolbar buttons.
		for (int childNumber = 0; childNumber < toolbarButtonsLeft.getChildCount(); childNumber++) {
			if (toolbarButtonsLeft.getChildAt(childNumber).getVisibility() == View.VISIBLE) {
				toolbarButtonsWidth +=
				toolbarButtonsLeft.getChildAt(childNumber).getBackground().getMinimumWidth();
			}
		}
		for (int childNumber = 0; childNumber < toolbarButtonsRight.getChildCount(); childNumber++) {
			if (toolbarButtonsRight.getChildAt(childNumber).getVisibility() == View.VISIBLE) {
				toolbarButtonsWidth +=
				toolbarButtonsRight.getChildAt(childNumber).getBackground().getMinimumWidth();
			}
		}

		// Set toolbar visibility to visible if it has enough space for the
		// buttons. Otherwise if buttons are not visible use view switcher.
		if (toolbarButtonsWidth <
				getResources().getDisplayMetrics().widthPixels) {
			// Set visibility of view switcher and buttons.
			mToolbarViewSwitcher.setVisibility(RelativeLayout.INVISIBLE);
			// Everything fits, so the switcher and its arrows stay invisible and both button
			// groups are shown side by side.
			toolbarButtonSwitchLeft.setVisibility(RelativeLayout.INVISIBLE);
			toolbarButtonSwitchRight.setVisibility(RelativeLayout.INVISIBLE);
			// Set visibility of toolbar buttons.
			toolbarButtonsLeft.setVisibility(RelativeLayout.VISIBLE);
			toolbarButtonsRight.setVisibility(RelativeLayout.VISIBLE);
		} else {
			// Set visibility of view switcher and buttons.
			mToolbarViewSwitcher.setVisibility(RelativeLayout.VISIBLE);
			// Only the left arrow is shown at first, matching child 0 of the switcher.
			toolbarButtonSwitchLeft.setVisibility(RelativeLayout.VISIBLE);
			toolbarButtonSwitchRight.setVisibility(RelativeLayout.GONE);
			// Set visibility of toolbar buttons.
			toolbarButtonsLeft.setVisibility(RelativeLayout.INVISIBLE);
			toolbarButtonsRight.setVisibility(RelativeLayout.INVISIBLE);

			// Add listeners for view switcher.
			mToolbarAnimationListenerRightOut = new AnimationListener() {

				// The four listeners form a cycle. When an animation ends, its listener sets up
				// the animation for the opposite direction, so each arrow tap slides the other way
				// from the last one. When an outgoing animation ends, the arrows also swap.
				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// After moving to child 1 the right arrow is the only one shown, and the next
					// outgoing animation becomes LEFT_OUT.
					setToolbarAnimation(ToolbarAnimationType.LEFT_OUT);
					toolbarButtonSwitchLeft.setSelected(false);
					toolbarButtonSwitchLeft.setVisibility(RelativeLayout.GONE);
					toolbarButtonSwitchRight.setVisibility(RelativeLayout.VISIBLE);
				}
			};
			mToolbarAnimationListenerLeftIn = new AnimationListener() {

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setToolbarAnimation(ToolbarAnimationType.RIGHT_IN);
				}
			};
			mToolbarAnimationListenerLeftOut = new AnimationListener() {

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// After moving back to child 0 the left arrow is the only one shown, and the
					// next outgoing animation becomes RIGHT_OUT again.
					setToolbarAnimation(ToolbarAnimationType.RIGHT_OUT);
					toolbarButtonSwitchRight.setSelected(false);
					toolbarButtonSwitchRight.setVisibility(RelativeLayout.GONE);
					toolbarButtonSwitchLeft.setVisibility(RelativeLayout.VISIBLE);
				}
			};
			mToolbarAnimationListenerRightIn = new AnimationListener() {

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setToolbarAnimation(ToolbarAnimationType.LEFT_IN);
				}
			};
			// Set initial view.
			mToolbarViewSwitcher.setDisplayedChild(0);
			// Initial pair for the first move from child 0 to child 1; the listeners above set up
			// the following pairs.
			setToolbarAnimation(ToolbarAnimationType.RIGHT_OUT);
			setToolbarAnimation(ToolbarAnimationType.LEFT_IN);
			// Set listeners for switch buttons.
			toolbarButtonSwitchLeft.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The arrow stays selected until its outgoing animation ends; that listener
					// clears the selection and hides the arrow.
					toolbarButtonSwitchLeft.setSelected(true);
					mToolbarViewSwitcher.setDisplayedChild(1);
				}
			});
			toolbarButtonSwitchRight.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toolbarButtonSwitchRight.setSelected(true);
					mToolbarViewSwitcher.setDisplayedChild(0);
				}
			});
		}

		View buttonsView;
		// Button ids are looked up in whichever container is visible, so both the switcher layout
		// and the plain buttons area must hold each id.
		if (mToolbarViewSwitcher.getVisibility() == RelativeLayout.VISIBLE) {
			buttonsView = mToolbarViewSwitcher;
		} else {
			buttonsView =
			findViewById(R.id.activity_reader_toolbar_buttons_area);
		}

		// Get buttons.
		final Button toolbarButtonSlider =
		(Button) buttonsView.findViewById(R.id.activity_reader_toolbar_slider_button);
		final Button toolbarButtonBookmarks =
		(Button) buttonsView.findViewById(R.id.activity_reader_toolbar_bookmark_button);
		final Button toolbarButtonImagegallery =
		(Button) buttonsView.findViewById(R.id.activity_reader_toolbar_gallery_button);
		mToolbarButtonSearch =
		(Button) buttonsView.findViewById(R.id.activity_reader_toolbar_search_button);
		final Button toolbarButtonHelp =
		(Button) buttonsView.findViewById(R.id.activity_reader_toolbar_help_button);
		// Special interests button
		final Button toolbarButtonInterests = (Button) buttonsView.findViewById(R.id.activity_reader_toolbar_interests_button);
		// POI button
		final Button toolbarButtonPoi = (Button) buttonsView.findViewById(R.id.activity_reader_toolbar_poi_button);

		// The first selection follows the adapter the strip currently shows. SEARCH has no case
		// here, so the previous selection reference stays.
		switch (mListView.getAdapter().mAdapterType) {
		case PAGE:
			toolbarButtonSlider.setSelected(true);
			mLastSelectedToolbarView = toolbarButtonSlider;
			break;
		case IMAGEBOARD:
			toolbarButtonImagegallery.setSelected(true);
			mLastSelectedToolbarView = toolbarButtonImagegallery;
			break;
		case BOOKMARK:
			toolbarButtonBookmarks.setSelected(true);
			mLastSelectedToolbarView = toolbarButtonBookmarks;
			break;
		default:
			break;
		}

		// The back button ends the reader with the same result code as the hardware back key in
		// onKeyDown.
		toolbarButtonBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(mReopen ? Constants.RESULT_REOPEN : RESULT_OK);
				finish();
			}
		});
		// Set listeners for buttons.
		toolbarButtonSlider.setOnClickListener(new ToolbarOnClickListener() {

			@Override
			public void onClick(View v) {
				// validateOnClick returns false when this button is already selected, so tapping
				// it again does not rebuild the adapter.
				if (validateOnClick(v)) {
					hideContextMenuIfShown();
					setListViewAdapter(HorizontalListView.AdapterType.PAGE);
				}
			}
		});
		toolbarButtonBookmarks.setOnClickListener(new ToolbarOnClickListener() {

			@Override
			public void onClick(View v) {
				if (validateOnClick(v)) {
					hideContextMenuIfShown();
					setListViewAdapter(HorizontalListView.AdapterType.BOOKMARK);
				}
			}
		});
		toolbarButtonImagegallery.setOnClickListener(new ToolbarOnClickListener() {
			@Override
			public void onClick(View v) {
				if (validateOnClick(v)) {
					hideContextMenuIfShown();

					// Log event to FlurryAnalytics.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("editionId", String.valueOf(mCurrentDocument.mId));
					params.put("pageNumber", String.valueOf(mCurrentDocument.getCurrentPageNumber()));
					FlurryHelper.logEvent("reader_show_image_gallery", FlurryHelper.collectParams(params));

					setListViewAdapter(HorizontalListView.AdapterType.IMAGEBOARD);
				}
			}
		});
		// A long press opens the image board; the page it hands back arrives in onActivityResult.
		toolbarButtonImagegallery.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The result comes back in onActivityResult under REQUEST_GALLERY_ACTIVITY, with
				// the page number to show.
				startActivityForResult(new Intent(ReaderActivity.this, ImageBoardActivity.class)
						.putExtra("com.welderel.android.selrino.DOCUMENT_ID", mCurrentDocument.mId), REQUEST_GALLERY_ACTIVITY);
				return true;
			}
		});
		// An application setting removes the gallery button; its listeners stay attached but
		// cannot be reached.
		if (SelriNoApplication.getBooleanValue("settings_disable_gallery")) {
			toolbarButtonImagegallery.setVisibility(View.GONE);
		}
		// The close button only slides the menu away; the reader stays open.
		toolbarButtonClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideOverlayGallery();
			}
		});
		// Only the edition whose id string is "1", case aside, hides the help button and picks a
		// back button drawable by screen size and mReopen. Every other edition gets a help button
		// that ends the reader with RESULT_HELP_EMAG.
		if (!
				getIntent().getExtras().getString("com.welderel.android.selrino.DOCUMENT_ID").equalsIgnoreCase("1")) {
			toolbarButtonHelp.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// finish() only schedules the end of the activity, so the analytics event
					// below is still logged.
					setResult(Constants.RESULT_HELP_EMAG);
					finish();

					// Log event to FlurryAnalytics.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("editionId", String.valueOf(mCurrentDocument.mId));
					params.put("pageNumber", String.valueOf(mCurrentDocument.getCurrentPageNumber()));
					FlurryHelper.logEvent("reader_show_help", FlurryHelper.collectParams(params));
				}
			});
		} else {
			// Choose the back button background by screen size.
			if ((getResources().getConfiguration().screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK) >=
				Configuration.SCREENLAYOUT_SIZE_LARGE) {
				// Set background for wide back button.
				toolbarButtonBack.setBackgroundResource(
						mReopen ? R.drawable.reader_toolbar_button_back_wide_selector : R.drawable.reader_toolbar_button_kiosk_wide_selector);
			} else {
				// Set background for back button.
				toolbarButtonBack.setBackgroundResource(
						mReopen ? R.drawable.reader_toolbar_button_back_selector : R.drawable.reader_toolbar_button_kiosk_selector);
			}

			// Hide help button.
			toolbarButtonHelp.setVisibility(View.GONE);
		}
		if (!
				SelriNoApplication.getBooleanValue("settings_disable_search")) {
			mToolbarButtonSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the platform search request; an ACTION_SEARCH intent delivered back
					// to this activity is handled in onNewIntent.
					ReaderActivity.this.onSearchRequested();
				}
			});
		} else {
			mToolbarButtonSearch.setVisibility(View.GONE);
		}
		
		// The button is shown only after the "special_interests_timestamp" preference has been
		// written at least once.
		if (mPreferences.contains("special_interests_timestamp")) {
			// Show specialInterests button
			toolbarButtonInterests.setVisibility(View.VISIBLE);
			// Listener for specialInterests button
			toolbarButtonInterests.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					hideOverlayGallery();
					Intent specialInterestsIntent = new Intent(ReaderActivity.this, SpecialInterestsActivity.class);
					startActivity(specialInterestsIntent);
					
					// Log event to Flurry Analytics
					FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
				}
			});
		} else {
			// Hide specialInterests button until local SharedPreferences gets updated.
			toolbarButtonInterests.setVisibility(View.GONE);
			
			// Show the button once the preference has been set
			mSpecialInterestsPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

				@Override
				public void onSharedPreferenceChanged(
						SharedPreferences sharedPreferences, String key) {
					// Once the key has been written, the toolbar is built again so the button
					// appears with its listener, and this listener unregisters itself so it runs
					// only once.
					if (key.equalsIgnoreCase("special_interests_timestamp")) {
						// Set up again: the button is shown with its listener now that the key exists.
						setupToolbarButtons();
						mPreferences.unregisterOnSharedPreferenceChangeListener(this);
					}
				}
				
			};
			
			mPreferences.registerOnSharedPreferenceChangeListener(mSpecialInterestsPreferenceListener);
		}
		
		// Show the POI button only with location permission, Google Maps and an available point of interest.
		Poi poi=SelriNoApplication.getDatabaseAdapter().getPoi();
		// The POI button needs all four: fine location permission granted, the maps library, a
		// stored POI, and that POI's status FINISHED. If any is missing, the button is hidden.
		if (getPackageManager().checkPermission(
        		"android.permission.ACCESS_FINE_LOCATION",getPackageName())
        	==PackageManager.PERMISSION_GRANTED && mHasGmaps && poi != null && poi.mStatus == Poi.FINISHED) {
			toolbarButtonPoi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hideContextMenuIfShown();
					Intent i = new Intent(getBaseContext(), PoiActivity.class);
					startActivity(i);
				}
			});
		}
		else 
		{
			toolbarButtonPoi.setVisibility(View.GONE);
		}
	}

	/**
	 * Set animation for a certain type of toolbar animation.
	 * 
	 * @param toolbarAnimationType
	 *            is the toolbar animation type.
	 */
	private void setToolbarAnimation(ToolbarAnimationType toolbarAnimationType) {
		// ViewSwitcher.setInAnimation and setOutAnimation with a context and a resource id load a
		// new Animation each time. The listener is attached through the getter so it belongs to
		// the animation just loaded.
		switch (toolbarAnimationType) {
		case LEFT_IN:
			mToolbarViewSwitcher.setInAnimation(this, R.anim.view_reader_toolbar_left_in);
			mToolbarViewSwitcher.getInAnimation().setAnimationListener(mToolbarAnimationListenerLeftIn);
			break;
		case RIGHT_IN:
			mToolbarViewSwitcher.setInAnimation(this, R.anim.view_reader_toolbar_right_in);
			mToolbarViewSwitcher.getInAnimation().setAnimationListener(mToolbarAnimationListenerRightIn);
			break;
		case LEFT_OUT:
			mToolbarViewSwitcher.setOutAnimation(this, R.anim.view_reader_toolbar_left_out);
			mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerLeftOut);
			break;
		case RIGHT_OUT:
			mToolbarViewSwitcher.setOutAnimation(this, R.anim.view_reader_toolbar_right_out);
			mToolbarViewSwitcher.getOutAnimation().setAnimationListener(mToolbarAnimationListenerRightOut);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		//clear cache
		Page.freeMemory();
		// Page memory is freed before the activity is stopped, so cached page data does not stay
		// in memory while the reader is in the background.
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		// A null document means onCreate finished early. Otherwise a close event is logged,
		// separately for full editions and previews.
		if (mCurrentDocument == null) {
			// Loading failed in onCreate, which finished before any edition was opened.
		} else if (!AbstractBaseState.mIsPreview) {
			// Log event to FlurryAnalytics.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("editionId", String.valueOf(mCurrentDocument.mId));
			FlurryHelper.logEvent("edition_close", FlurryHelper.collectParams(params));
		} else {
			// Log event to FlurryAnalytics.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("editionId", String.valueOf(mCurrentDocument.mId));
			FlurryHelper.logEvent("preview_close", FlurryHelper.collectParams(params));
		}

		Log.d(LOG_TAG, "::onDestroy");

		if (mGalleryPagesList != null) {
			mGalleryPagesList.clear();
			mGalleryPagesList = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the flag set when a resource activity opened, so taps in the strip work again
		// after the user comes back.
		if (mOverlayActivityIsOpen) mOverlayActivityIsOpen = false;

		if (mCurrentDocument != null) {
			// Read last opened page
			mCurrentDocument.setCurrentPageNumber(SelriNoApplication.getDatabaseAdapter().getLastOpenedPage(mCurrentDocument.mId));
		}

		// A new gesture detector bound to this reader view replaces the static one, because the
		// static field may hold one from another instance.
		AbstractBaseState.mGestureDetector = new CustomGestureDetector(new CustomGestureListener(mReaderView));

		// Dismisses the UI blocker shown by launchImageActivity(ViewHotzone) once the reader is
		// back in front.
		if (SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
		mReaderView.init(this);
		
		mReactOnTouchEvents = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the current page so onResume, or the next opening of this edition, shows it
		// again.
		SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mCurrentDocument.mId, mCurrentDocument.getCurrentPageNumber());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i("testing", "::onConfigurationChanged:: ");

		// Measures the strip without constraints so its size is worked out again for the new
		// configuration.
		mListView.measure(0, 0);

		// Re-init Reader State graphics
		ReaderStateHelper.getInstance().setVerticalSpace(-1);
		// The toolbar is built again because the screen width changed and may now fit all buttons,
		// or no longer fit them.
		setupToolbarButtons();

		if (this.mOverlayActivityIsOpen) {
			// When a resource activity is in front, the reader goes back without animation to the
			// page that was tapped, so it shows that page when the activity closes.
			navigateToPage(mReaderView.mCurrentTappedPageNumber, false);
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The new display size is set before mReaderView.init, so the reader state uses the
		// rotated dimensions.
		ReaderStateHelper.getInstance().mWidth = dm.widthPixels;
		ReaderStateHelper.getInstance().mHeight = dm.heightPixels;
		mReaderView.init(this);

		hideContextMenuIfShown();

		if (!AbstractBaseState.mIsPreview) {
			// Set visible only if there is no preview
			mGallerySwitch.setVisibility(View.VISIBLE);
		} else {
			mGallerySwitch.setVisibility(View.GONE);
			// In preview mode the sliding menu is hidden as well as the gallery switch.
			mMenuLayout.setVisibility(View.GONE);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results are ignored. Extras that are missing default to page 0.
		if (resultCode == RESULT_OK) {
			int pageNumber = 0;
			switch (requestCode) {
			case REQUEST_BOOKMARK_ACTIVITY:
				openBookmarkResource(intent);
				break;
			case REQUEST_GALLERY_ACTIVITY:
				// Get intent extras.
				// Set page.
				pageNumber = intent.getIntExtra("com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber", 0);

				// The gallery returns a page chosen in the image board; it is shown without a turn
				// animation.
				navigateToPage(pageNumber, false);
				break;
			case REQUEST_SEARCH_ACTIVITY: 
				// Get intent extras.
				// Set page.
				pageNumber = intent.getIntExtra("com.welderel.selrino.android.reader.activity.SearchActivity.pageNumber", 0);

				navigateToPage(pageNumber, false);
				break;
			}
		}
	}

	/**
	 * Reads the five bookmark extras (missing ints and longs become 0, a missing path becomes
	 * null) and turns to the page without animation. It then opens the bookmarked resource in the
	 * activity for its type.
	 */
	private void openBookmarkResource(Intent intent) {
		// Get intent extras.
		int pageNumber =
		intent.getIntExtra(
				"com.welderel.selrino.android.reader.activity.BookmarkActivity.pageNumber", 0);

		int resourceType =
		intent.getIntExtra(
				"com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceType", 0);

		String contentPath =
		intent.getStringExtra(
				"com.welderel.selrino.android.reader.activity.BookmarkActivity.contentPath");

		long resourceId =
		intent.getLongExtra(
				"com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceId", 0);

		int sourceType =
		intent.getIntExtra(
				"com.welderel.selrino.android.reader.activity.BookmarkActivity.sourceType", 0);

		// Set page.
		navigateToPage(pageNumber, false);

		// Open resource if necessary.
		switch (resourceType) {
		case Constants.RESOURCE_TYPE_JPEG:
			launchImageActivity(contentPath, resourceId, sourceType);
			break;
		case Constants.RESOURCE_TYPE_HTML:
		case Constants.RESOURCE_TYPE_TEXT:
			launchArticleActivity(contentPath, resourceId, sourceType);
			break;
		case Constants.RESOURCE_TYPE_VIDEO:
			// Video bookmarks always use the MIME type "video/mp4"; audio bookmarks below use
			// "audio/mp3".
			launchVideoActivity(contentPath, sourceType, "video/mp4");
			break;
		case Constants.RESOURCE_TYPE_WIDGET:
			launchWidgetActivity(contentPath, resourceId);
			break;
		case Constants.RESOURCE_TYPE_AUDIO:
			launchAudioActivity(contentPath, sourceType, "audio/mp3");
			break;
		default:
			// Any other resource type, for example a bookmark on a whole page, only turns touch
			// handling back on.
			mReactOnTouchEvents = true;
			break;
		}
	}
	
	/** Navigates to a page in the ReaderView with animation and logs the page view.
	 *  
	 * @param pageNumber
	 */

	public void navigateToPage(int pageNumber) {
		// Both flags are reset even when the target is already the current page. Only a real page
		// change logs a reader_show_page event and starts the animated turn.
		mAnimateResourceOverlayButton = true;
		mReactOnTouchEvents = true;
		if (pageNumber != mCurrentDocument.getCurrentPageNumber()) {
			// Log event to FlurryAnalytics.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("editionId", String.valueOf(mCurrentDocument.mId));
			params.put("pageNumber", String.valueOf(pageNumber));
			FlurryHelper.logEvent("reader_show_page", FlurryHelper.collectParams(params));

			navigateToPage(pageNumber, true);
		}
	}

	/** Sets the current page and updates the ReaderView
	 * 
	 * @param pageNumber 
	 * @param animate display flip animation if true 
	 */

	public void navigateToPage(int pageNumber, boolean animate) {
		// In portrait mode an animated turn sets the current page one step short of the target,
		// loads the target into the slot the flip state draws, and starts the animation state. A
		// non-animated call sets the page directly and goes to the initial state. An animated call
		// to the current page does nothing in portrait mode. Orientations other than portrait and
		// landscape are ignored.
		mAnimateResourceOverlayButton = true;
		hideContextMenuIfShown();
		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			if (animate) {
				// The target page is stored before the animation starts, so it is kept even if the
				// animation is cut short.
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mCurrentDocument.mId, pageNumber);
				// Forward from page 3 to 7: the current page becomes 6 and mPages[3] gets page 7.
				// mToTouchX is set to the full width, so the flip runs from the right edge.
				if (mCurrentDocument.getCurrentPageNumber() < pageNumber) {
					AbstractBaseState.mTurnForward = true;
					mCurrentDocument.setCurrentPageNumber(pageNumber - 1);
					// A slot is replaced only when it is filled and holds a different page; an
					// empty slot stays empty.
					if (AbstractBaseState.mPages[3] != null &&
							AbstractBaseState.mPages[3].getPageNumber() !=
							pageNumber) {
						AbstractBaseState.mPages[3] =
						mCurrentDocument.getPage(pageNumber, false);
					}
					ReaderStateHelper.getInstance().mToTouchX =
					ReaderStateHelper.getInstance().mWidth;
					mReaderView.mReaderState = mReaderView.mReaderState.getNewState(IReaderState.STATUS_PORTRAIT_ANIMATION, mReaderView);
				} else if (mCurrentDocument.getCurrentPageNumber() > pageNumber) {
					// Backward from page 7 to 3: the current page becomes 4, mPages[1] gets page
					// 3, and mToTouchX 0 makes the flip run from the left edge.
					AbstractBaseState.mTurnForward = false;
					mCurrentDocument.setCurrentPageNumber(pageNumber + 1);
					if (AbstractBaseState.mPages[1] != null &&
							AbstractBaseState.mPages[1].getPageNumber() !=
							pageNumber) {
						AbstractBaseState.mPages[1] =
						mCurrentDocument.getPage(pageNumber, false);
					}
					ReaderStateHelper.getInstance().mToTouchX = 0;
					mReaderView.mReaderState = mReaderView.mReaderState.getNewState(IReaderState.STATUS_PORTRAIT_ANIMATION, mReaderView);
				}
			} else {
				mCurrentDocument.setCurrentPageNumber(pageNumber);

				// Persist new page number.
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mCurrentDocument.mId, pageNumber);
				mReaderView.mReaderState = mReaderView.mReaderState.getNewState(IReaderState.STATUS_PORTRAIT_INITIAL, mReaderView);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (animate) {
				// In landscape mode pages form spreads of an even page and the odd page after it,
				// such as 4 and 5. The turn is skipped when the target is the current page or the
				// other page of the same spread: target 4 while on 5, or target 5 while on 4.
				if (mCurrentDocument.getCurrentPageNumber() != pageNumber &&
						!(pageNumber %
								2 == 0 &&
								mCurrentDocument
								.getCurrentPageNumber() ==
								pageNumber +
								1) &&
								!(pageNumber %
										2 != 0 &&
										mCurrentDocument
										.getCurrentPageNumber() ==
										pageNumber - 1)) {

					ReaderStateHelper.getInstance().mCurrentOffsetX = 0;
					// If going backward
					if (pageNumber < mCurrentDocument.getCurrentPageNumber()) {
						AbstractBaseState.mTurnForward = false;

						// The current page is set two pages past the target, one spread away, so
						// the animation ends on the target spread. Going from 10 to 5 sets the
						// current page to 7.
						mCurrentDocument.setCurrentPageNumber(pageNumber +
								2);

						// An even target is the left page of its spread. Target 4 loads pages 4
						// and 5 into mPages[0] and mPages[1].
						if (pageNumber % 2 == 0) {
							if (mCurrentDocument.pageExists(pageNumber)) {
								if (AbstractBaseState.mPages[0] != null &&
										AbstractBaseState.mPages[0]
												  .getPageNumber() !=
												  pageNumber) {
									AbstractBaseState.mPages[0] =
									mCurrentDocument
									.getPage(pageNumber);
								}
							} else {
								// A page that does not exist frees its slot, so no stale page is
								// drawn at the edges of the document.
								AbstractBaseState.freePage(0);
							}

							if (mCurrentDocument
									.pageExists(pageNumber + 1)) {
								if (AbstractBaseState.mPages[1] != null &&
										AbstractBaseState.mPages[1]
												  .getPageNumber() !=
												  pageNumber + 1) {
									AbstractBaseState.mPages[1] =
									mCurrentDocument
									.getPage(pageNumber +
											1);
								}
							} else {
								AbstractBaseState.freePage(1);
							}
						} else {
							// An odd target is the right page of its spread. Target 5 loads page 4
							// into mPages[0] and page 5 into mPages[1].
							if (mCurrentDocument.pageExists(pageNumber - 1)) {
								if (AbstractBaseState.mPages[0] != null &&
										AbstractBaseState.mPages[0]
												  .getPageNumber() !=
												  pageNumber - 1) {
									AbstractBaseState.mPages[0] =
									mCurrentDocument
									.getPage(pageNumber - 1);
								}
							} else {
								AbstractBaseState.freePage(0);
							}

							if (mCurrentDocument.pageExists(pageNumber)) {
								if (AbstractBaseState.mPages[1] != null &&
										AbstractBaseState.mPages[1]
												  .getPageNumber() !=
												  pageNumber) {
									AbstractBaseState.mPages[1] =
									mCurrentDocument
									.getPage(pageNumber);
								}
							} else {
								AbstractBaseState.freePage(1);
							}

						}
					}
					// If going forward

					else {
						AbstractBaseState.mTurnForward = true;

						// Going forward the current page is set two pages short of the target, and
						// the target spread goes into mPages[4] and mPages[5]; target 8 loads
						// pages 8 and 9.
						mCurrentDocument.setCurrentPageNumber(pageNumber -
								2);

						if (pageNumber % 2 == 0) {

							// Unlike the backward branch, a missing page or an empty slot leaves
							// the slot unchanged; nothing is freed here.
							if (mCurrentDocument.pageExists(pageNumber) &&
									AbstractBaseState.mPages[4] != null &&
									AbstractBaseState.mPages[4]
											  .getPageNumber() !=
											  pageNumber) {
								AbstractBaseState.mPages[4] =
								mCurrentDocument
								.getPage(pageNumber);
							}

							if (mCurrentDocument
									.pageExists(pageNumber + 1) &&
									AbstractBaseState.mPages[5] != null &&
									AbstractBaseState.mPages[5]
											  .getPageNumber() !=
											  pageNumber + 1) {
								AbstractBaseState.mPages[5] =
								mCurrentDocument
								.getPage(pageNumber +
										1);
							}
						} else {

							// An odd target loads the page before it and the target itself; target
							// 9 also loads pages 8 and 9.
							if (mCurrentDocument
									.pageExists(pageNumber - 1) &&
									AbstractBaseState.mPages[4] != null &&
									AbstractBaseState.mPages[4]
											  .getPageNumber() !=
											  pageNumber - 1) {
								AbstractBaseState.mPages[4] =
								mCurrentDocument
								.getPage(pageNumber - 1);
							}

							if (mCurrentDocument.pageExists(pageNumber) &&
									AbstractBaseState.mPages[5] != null &&
									AbstractBaseState.mPages[5]
											  .getPageNumber() !=
											  pageNumber) {
								AbstractBaseState.mPages[5] =
								mCurrentDocument
								.getPage(pageNumber);
							}
						}
					}

					// Persist new page number.
					SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mCurrentDocument.mId,
							Math.max(1,
									Math.min(
											mCurrentDocument.mPages.length,
											mCurrentDocument
											.getCurrentPageNumber())));
					// The stored value is the adjusted current page, kept between 1 and the number
					// of pages, so a value of 0 is stored as 1.
					mReaderView.mReaderState = mReaderView.mReaderState.getNewState(IReaderState.STATUS_LANDSCAPE_ANIMATION, mReaderView);
				}
			} else {

				// A non-animated landscape call sets the target page directly, with no spread
				// adjustment.
				mCurrentDocument.setCurrentPageNumber(pageNumber);

				// Persist new page number.
				SelriNoApplication.getDatabaseAdapter().setLastOpenedPage(mCurrentDocument.mId, pageNumber);
				mReaderView.mReaderState = mReaderView.mReaderState.getNewState(IReaderState.STATUS_LANDSCAPE_INITIAL, mReaderView);
			}
			break;
		default:
			// Do nothing.
			break;
		}
	}

	/** Navigates to the next or previous page 
	 * If ReaderView is in 2 page mode, it navigates by 2, else only by one
	 * @param forward if true, forward, else backwards
	 * 
	 * */
	public void navigateToPage(boolean forward) {
		// Portrait flip and shift states step by one page, every other state by two, so landscape
		// moves one spread at a time. No bounds are checked here: the target goes to
		// navigateToPage(int), which ignores a target equal to the current page.
		mAnimateResourceOverlayButton = true;
		if (forward) {
			if (mReaderView.mReaderState instanceof BasePortraitFlipState ||
					mReaderView.mReaderState instanceof
					AbstractShiftStatePortrait) {
				navigateToPage(mCurrentDocument.getCurrentPageNumber() + 1);
			} else {
				navigateToPage(mCurrentDocument.getCurrentPageNumber() + 2);
			}
		} else {
			if (mReaderView.mReaderState instanceof BasePortraitFlipState ||
					mReaderView.mReaderState instanceof
					AbstractShiftStatePortrait) {
				navigateToPage(mCurrentDocument.getCurrentPageNumber() - 1);
			} else {
				navigateToPage(mCurrentDocument.getCurrentPageNumber() - 2);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// Back only sets the result; super.onKeyDown still handles the key and ends the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(mReopen ? Constants.RESULT_REOPEN : RESULT_OK);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The search key is always consumed. It opens SearchActivity unless search is disabled
			// in the settings.
			if (!
					SelriNoApplication.getBooleanValue("settings_disable_search")) {
				launchSearchActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	/** Sets the resource overlay buttons on current page.
	 * 
	 *  Populates the array mResourceButtonOverlays with
	 *  ResourceButtonOverlay objects for all the resources
	 *  that are in the current page.
	 *  
	 *  */
	public void setButtonsOverlays() {
		// Builds one overlay button for each media resource on the visible page or pages, centred
		// on the resource's rectangle scaled by the current draw matrix. The preference "none"
		// builds nothing. "single" keeps only the first resource of each type listed in
		// Constants.BUTTON_OVERLAYS_RESOURCE_TYPES, because each type used is removed from the
		// working list. Any other value builds a button for every resource.
		List<Integer> resourceOverlays = null;
		String displayOption =
		new SharedPreferencesHelper(this, "com.welderel.selrino.android").getString("button_overlays_display_mode", "");
		if (!displayOption.equalsIgnoreCase("none")) {
			if (displayOption.equalsIgnoreCase("single")) {
				resourceOverlays = new ArrayList<Integer>();
				Collections.addAll(resourceOverlays, Constants.BUTTON_OVERLAYS_RESOURCE_TYPES);
			}
			// Only the X and Y scale entries of the draw matrix are used; no translation from the
			// matrix is applied.
			float[] m = new float[Constants.MATRIX_SIZE];
			AbstractBaseState.mDrawMatrix.getValues(m);

			Cursor cursor = null;

			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				cursor =
				SelriNoApplication
				.getDatabaseAdapter()
				.getPageMediaResources(mCurrentDocument.getCurrentPageNumber());

				if (cursor != null) {
					// In "single" mode the array is sized to the number of listed types. Array
					// slots that no resource fills stay null, which the loop at the end of the
					// method allows for.
					mResourceButtonOverlays =
					new ResourceButtonOverlay[resourceOverlays == null ? cursor.getCount() : resourceOverlays.size()];
					int index = 0;
					while (cursor.moveToNext()) {
						if (resourceOverlays == null || resourceOverlays.contains(cursor.getInt(cursor.getColumnIndex("type_id")))) {
							int mediaLeft = cursor.getInt(cursor.getColumnIndex("x"));
							int mediaTop = cursor.getInt(cursor.getColumnIndex("y"));
							int mediaWidth = cursor.getInt(cursor.getColumnIndex("width"));
							int mediaHeight = cursor.getInt(cursor.getColumnIndex("height"));

							// Centre in page units scaled to screen pixels: x 100, width 50 and
							// scale 2 give (25 + 100) * 2 = 250. width / 2 is integer division, so
							// a width of 51 also adds 25.
							float x = (mediaWidth / 2 + mediaLeft) * m[Matrix.MSCALE_X];
							float y = (mediaHeight / 2 + mediaTop) *m[Matrix.MSCALE_Y];					

							int type = cursor.getInt(cursor.getColumnIndex("type_id"));

							mResourceButtonOverlays[index] = new ResourceButtonOverlay(getApplicationContext());
							mResourceButtonOverlays[index].setOverlayWithTypeAndCenter(type, x, y);
							// Removing the type makes later resources of that type on this page
							// fail the contains check, so only one button per type is made.
							if (resourceOverlays != null) {
								resourceOverlays.remove((Integer) cursor.getInt(cursor.getColumnIndex("type_id")));
							}
							index++;
						}
					}

					cursor.close();
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				// The spread starts at the even page; current page 7 shows pages 6 and 7, and
				// current page 6 does the same.
				int currentPage =
				mCurrentDocument.getCurrentPageNumber() % 2 == 0 ?
						mCurrentDocument.getCurrentPageNumber() :
							mCurrentDocument.getCurrentPageNumber() - 1;

				Cursor c1 =
				SelriNoApplication
				.getDatabaseAdapter()
				.getPageMediaResources(currentPage);
				Cursor c2 =
				SelriNoApplication
				.getDatabaseAdapter()
				.getPageMediaResources(currentPage + 1);

				if (c1 != null && c2 != null) {
					// "single" mode allows one button per type on each page, so the array holds
					// twice the number of listed types.
					mResourceButtonOverlays = new ResourceButtonOverlay[resourceOverlays == null ? c1.getCount() + c2.getCount() : 2 * resourceOverlays.size()];
					int index = 0;

					while (c1.moveToNext()) {
						if (resourceOverlays == null || resourceOverlays.contains(c1.getInt(c1.getColumnIndex("type_id")))) {
							// Left page buttons are shifted right by the helper's horizontal
							// space.
							int x =
							(int) ((c1.getInt(c1.getColumnIndex("x")) + c1.getInt(c1.getColumnIndex("width")) / 2) * m[Matrix.MSCALE_X] + ReaderStateHelper.getInstance().mHorizontalSpace);
							int y =
							(int) ((c1.getInt(c1.getColumnIndex("y")) + c1.getInt(c1.getColumnIndex("height")) / 2) * m[Matrix.MSCALE_Y]);

							int type = c1.getInt(c1.getColumnIndex("type_id"));

							mResourceButtonOverlays[index] = new ResourceButtonOverlay(getApplicationContext());
							mResourceButtonOverlays[index].setOverlayWithTypeAndCenter(type, x, y);
							if (resourceOverlays != null) {
								resourceOverlays.remove((Integer) c1.getInt(c1.getColumnIndex("type_id")));
							}

							index++;
						}
					}
					c1.close();
					
					// The type list is filled again between the two pages, so the right page can
					// show one button of each type as well.
					if (resourceOverlays != null) {
						resourceOverlays.clear();
						Collections.addAll(resourceOverlays, Constants.BUTTON_OVERLAYS_RESOURCE_TYPES);
					}
					
					while (c2.moveToNext()) {
						if ( resourceOverlays == null || resourceOverlays.contains(c2.getInt(c1.getColumnIndex("type_id")))) {
							// Right page buttons are shifted right by half the view width, which
							// is where the second page starts.
							int left =
							(int) ((c2.getInt(c2.getColumnIndex("x")) +
									c2.getInt(c2
											.getColumnIndex("width")) /
											2) * m[Matrix.MSCALE_X] +
											((mReaderView.getWidth() / 2f)));
							int top =
							(int) ((c2.getInt(c2.getColumnIndex("y")) +
									c2.getInt(c2
											.getColumnIndex("height")) /
											2) *  m[Matrix.MSCALE_Y]);

							int type = c2.getInt(c2.getColumnIndex("type_id"));

							mResourceButtonOverlays[index] = new ResourceButtonOverlay(getApplicationContext());
							mResourceButtonOverlays[index].setOverlayWithTypeAndCenter(type, left, top);
							if (resourceOverlays != null) {
								resourceOverlays.remove((Integer) c2.getInt(c2.getColumnIndex("type_id")));
							}
							
							index++;
						}
					}

					c2.close();
				}
				break;
			}
			
			// Passes the current animation flag to every overlay that was created.
			for (ResourceButtonOverlay ro : mResourceButtonOverlays) {
				if (ro != null) {
					if (mResourceButtonOverlays != null) {
						ro.mNeedToDraw = mAnimateResourceOverlayButton;
					}
				}
			}
		}
	}

	/**
	 * Gets the article HTML by source type. A local source decrypts the file under the edition's
	 * root folder, and an inline source uses the given string as the HTML itself. Any other source
	 * type starts from an empty string. Image placeholders are then replaced, and ArticleActivity
	 * is started with the HTML, resource id, source type and original path.
	 */
	public void launchArticleActivity(String resourcePath,
			long resourceId, int sourceType) {
		SelriNoApplication.setReaderActivity(this);
		mAnimateResourceOverlayButton = false;

		String parsedHtml = "";

		switch (sourceType) {
			case Constants.SOURCE_TYPE_LOCAL:
                parsedHtml = EncryptionHelper.getDecryptedFileContent(mCurrentDocument.mRootFolder + resourcePath);
				break;
	
			case Constants.SOURCE_TYPE_INLINE:
				parsedHtml = resourcePath;
				break;

			default:
				break;
		}

		// Bracketed image ids in the HTML are turned into URIs before ArticleActivity receives the
		// page.
		parsedHtml = prepareHtmlContent(parsedHtml, resourceId);

		Intent i = new Intent(getBaseContext(),ArticleActivity.class);
		i.putExtra(INTENT_KEY_PARSED_HTML_DATA, parsedHtml);
		i.putExtra(INTENT_KEY_RESOURCE_ID, resourceId);
		i.putExtra(INTENT_KEY_SOURCE_TYPE, sourceType);
		i.putExtra(INTENT_KEY_RESOURCE_PATH, resourcePath);

		mOverlayActivityIsOpen = true;
		startActivity(i);
	}

	/**
	 * Non-local images open in ImageActivity with their path. Local images open in
	 * ImageActivitySlidable, which receives the document id and resource id but no path. Page
	 * memory is freed after the launch while the image activity is in front.
	 */
	public void launchImageActivity(String resourcePath, long resourceId, int sourceType) {
		SelriNoApplication.setReaderActivity(this);
		mAnimateResourceOverlayButton = false;

		Intent i;

		if (sourceType != Constants.SOURCE_TYPE_LOCAL) {
			i = new Intent(getBaseContext(), ImageActivity.class);
			i.putExtra(INTENT_KEY_RESOURCE_ID, resourceId);
			i.putExtra(INTENT_KEY_SOURCE_TYPE, sourceType);
			i.putExtra(INTENT_KEY_RESOURCE_PATH, resourcePath);
		}
		else {
			i = new Intent(getBaseContext(), ImageActivitySlidable.class);
			i.putExtra("com.welderel.android.selrino.DOCUMENT_ID", getDocument().mId);
			i.putExtra(INTENT_KEY_RESOURCE_ID, resourceId);
			i.putExtra(INTENT_KEY_SOURCE_TYPE, sourceType);
		}

		mOverlayActivityIsOpen = true;
		startActivity(i);

		Page.freeMemory();
	}
	
	/**
	 * Shows a cut-out of the current page: the hotzone rectangle is passed as x, y, width and
	 * height, together with the current page's bitmap URI and the clipping source type. The UI
	 * blocker shown here stays up until onResume dismisses it.
	 */
	public void launchImageActivity(ViewHotzone hotzone) {
		SelriNoApplication.setUpUiBlocker(this);
		SelriNoApplication.showUiBlocker();
		mAnimateResourceOverlayButton = false;
		SelriNoApplication.setReaderActivity(this);
		int[] hotzoneParams = new int[] {hotzone.mX, hotzone.mY, hotzone.mWidth, hotzone.mHeight};
		
		Intent i = new Intent(getBaseContext(), ImageActivity.class);
		i.putExtra(INTENT_KEY_RESOURCE_ID, hotzone.mResourceId);
		i.putExtra(INTENT_KEY_SOURCE_TYPE, Constants.SOURCE_TYPE_CLIPPING);
		i.putExtra(INTENT_KEY_PAGE_BITMAP_URI, mCurrentDocument.getCurrentPage().getBitmapUri());
		i.putExtra(INTENT_KEY_PAGE_ZONE, hotzoneParams);

		mOverlayActivityIsOpen = true;
		startActivity(i);
	}

	/**
	 * Opens the widget with its path and resource id; the activity is flagged as an overlay like
	 * the other launches.
	 */
	public void launchWidgetActivity(String resourcePath, long resourceId) {
		SelriNoApplication.setReaderActivity(this);
		mAnimateResourceOverlayButton = false;

		Intent i = new Intent(getBaseContext(), WidgetActivity.class);
		i.putExtra(INTENT_KEY_RESOURCE_PATH, resourcePath);
		i.putExtra(INTENT_KEY_RESOURCE_ID, resourceId);

		mOverlayActivityIsOpen = true;
		startActivity(i);
	}

	/**
	 * Hands the video to any app that accepts ACTION_VIEW. A local source becomes a file URI under
	 * the edition's root folder. A remote source uses the path as the URI, and its MIME type is
	 * always "video/mp4", whatever mimeType is passed. For any other source type the intent has no
	 * data.
	 */
	public void launchVideoActivity(String path, int sourceType, String mimeType) {

		mAnimateResourceOverlayButton = false;

		Intent i = new Intent(Intent.ACTION_VIEW);

		switch (sourceType) {
		case Constants.SOURCE_TYPE_LOCAL:
			i.setDataAndType(Uri.parse("file://" + mCurrentDocument.mRootFolder + path), mimeType);
			break;
		case Constants.SOURCE_TYPE_REMOTE:
			i.setDataAndType(Uri.parse(path), "video/mp4");
			break;
		default:
			break;
		}

		mOverlayActivityIsOpen = true;
		startActivity(i);

		// A UI blocker left up is dismissed here, because returning from an outside player does
		// not always follow the same path as returning from one of this app's activities.
		if (SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
	}

	/**
	 * Works like launchVideoActivity; a remote source always uses "audio/mp3".
	 */
	public void launchAudioActivity(String path, int sourceType, String mimeType) {
		mAnimateResourceOverlayButton = false;

		Intent i = new Intent(Intent.ACTION_VIEW);

		switch (sourceType) {
		case Constants.SOURCE_TYPE_LOCAL:
			i.setDataAndType(Uri.parse("file://" + mCurrentDocument.mRootFolder + path), mimeType);
			break;
		case Constants.SOURCE_TYPE_REMOTE:
			i.setDataAndType(Uri.parse(path), "audio/mp3");
			break;
		default:
			break;
		}

		mOverlayActivityIsOpen = true;
		startActivity(i);

		if (SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
	}
	
	private void launchSearchActivity() {
		Intent i = new Intent(this, SearchActivity.class);
		i.putExtra("com.welderel.selrino.android.reader.activity.SearchActivity.eMagId", mCurrentDocument.mId);
		// The page picked in SearchActivity comes back in onActivityResult under
		// REQUEST_SEARCH_ACTIVITY.
		startActivityForResult(i, REQUEST_SEARCH_ACTIVITY);

		// Log event to FlurryAnalytics.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("editionId", String.valueOf(mCurrentDocument.mId));
		FlurryHelper.logEvent("reader_show_search", FlurryHelper.collectParams(params));
	}

	/**
	 * Replaces placeholders of the form "[id]" with image URIs from the image details table. A
	 * local source becomes the local file content URI with the root folder and stored path. A
	 * remote source becomes the stored content value. A clipping source becomes the generated PNG
	 * under the root folder, so "[42]" turns into the path ending "/generated/42.png". Any
	 * exception, for example non-numeric text between brackets, is logged, and the text with the
	 * replacements made so far is returned.
	 */
	public String prepareHtmlContent(String htmlText, long articleId) {
		String htmlContent = htmlText;

		try {
			int currentPos = htmlContent.indexOf("[");

			while (currentPos > -1) {
				// The id is the text between the first "[" and the first "]" in the whole string.
				String resourceIdStr = htmlContent.substring(htmlContent.indexOf("[") + 1, htmlContent.indexOf("]"));
				Cursor cursor = SelriNoApplication.getDatabaseAdapter().getImageDetails(Long.valueOf(resourceIdStr));

				// A placeholder with no matching row, or with a source type not listed here, is
				// left as it is.
				if (cursor != null && cursor.moveToFirst()) {
					switch (cursor.getInt(cursor.getColumnIndex("source_id"))) {
					case Constants.SOURCE_TYPE_LOCAL:
						htmlContent = htmlContent.replace("[" + resourceIdStr + "]", "content://com.welderel.selrino.android.localfile" + mCurrentDocument.mRootFolder + cursor.getString(cursor.getColumnIndex("content")));
						break;
					case Constants.SOURCE_TYPE_REMOTE:
						htmlContent = htmlContent.replace("[" + resourceIdStr + "]", cursor.getString(cursor.getColumnIndex("content")));
						break;
					case Constants.SOURCE_TYPE_CLIPPING:
						String resourceSourcePath = mCurrentDocument.mRootFolder + "/generated/" + resourceIdStr + ".png";
						htmlContent = htmlContent.replace("[" + resourceIdStr + "]", "content://com.welderel.selrino.android.localfile" + resourceSourcePath);
						break;
					}

					if (cursor != null &&  !cursor.isClosed()) cursor.close();
				}

				// The search moves on from one place after the previous bracket position.
				currentPos = htmlContent.indexOf("[", currentPos + 1);
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "[ReaderSurfaceView][prepareHtmlContent]", e);
		}

		return htmlContent;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Pressing the menu key opens the sliding menu if it is hidden and closes it if it is
		// shown, except in preview mode. Returning false means no options menu is ever shown.
		if (!AbstractBaseState.mIsPreview) {
			switch (mMenuLayout.getVisibility()) {
			case LinearLayout.VISIBLE:
				hideOverlayGallery();
				break;
			case LinearLayout.GONE:
				showOverlayGallery();
				break;
			}
		}

		return false;
	}

	public boolean showOverlayGallery() {
		Log.d("DEBUG", "::showOverlayGallery:: ");

		// Returns true only when it started an opening animation; a menu that is already visible
		// gives false.
		if (mMenuLayout != null && mMenuLayout.getVisibility() != LinearLayout.VISIBLE) {
			mMenuLayoutIsOpen = true;

			mMenuLayout.setVisibility(LinearLayout.VISIBLE);

			// Slides the outer container from one menu height below its place up to its place,
			// over 500 ms.
			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, mMenuLayoutHeight, 0);
			translateAnimation.setDuration(500);
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// When the slide ends and the strip shows pages, it scrolls to the current
					// page's position, 1 less than the page number.
					if (mAdapter.mAdapterType == HorizontalListView.AdapterType.PAGE) {
						mListView.scrollToPosition(mCurrentDocument.getCurrentPageNumber() - 1, true);
					}
				}
			});

			mOuterMenuLayout.startAnimation(translateAnimation);
			return true;
		} else {
			return false;
		}
	}

	public boolean hideOverlayGallery() {
		// Returns true only when it started a closing animation.
		if (mMenuLayout != null && mMenuLayout.getVisibility() != LinearLayout.GONE) {
			mMenuLayoutIsOpen = false;

			TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, mMenuLayoutHeight);
			translateAnimation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The layout is hidden only after the slide ends, so the slide can be seen.
					mMenuLayout.setVisibility(LinearLayout.GONE);
				}
			});

			translateAnimation.setDuration(500);

			mOuterMenuLayout.startAnimation(translateAnimation);
			return true;
		} else {
			return false;
		}
	}

	/** 
	 * Enumeration for toolbar animation types.
	 */

	private enum ToolbarAnimationType {
		/**
		 * IN animations are set on the view coming in and OUT animations on the view going out,
		 * through setToolbarAnimation.
		 */
		LEFT_IN,
		LEFT_OUT,
		RIGHT_IN,
		RIGHT_OUT
	}

	/**
	 * Returns the Document built in onCreate; it is null only when loading failed and the activity
	 * is finishing.
	 */
	public Document getDocument() {
		return mCurrentDocument;
	}

	/** 
	 * OnTouch listener class, for image gallery overlay
	 */
	private class GalleryOnTouchListener implements OnTouchListener {
		/**
		 * Lets the gallery switch drag the sliding menu. Positions are Y offsets where 0 is fully
		 * open and mMenuLayoutHeight is fully closed. On release, the menu finishes opening or
		 * closing according to whether the gesture was a tap or a drag and how far the drag went.
		 */
		private boolean mClosing;
		private float mOldY;
		private float mNewY;
		/**
		 * mFirstY is where the gesture started, 0 or the menu height. mMaxY is the furthest point
		 * reached away from that start.
		 */
		private float mFirstY;
		private float mMaxY;
		/**
		 * The touch Y at ACTION_DOWN, taken away from later Y values so positions are measured
		 * from where the finger first landed.
		 */
		private float mOffsetY;
		private int mAnimationDuration;

		private TranslateAnimation mTranslateAnimation;

		/**
		 * Time of the previous event; each move animation lasts as long as the time since that
		 * event, so the menu keeps up with the finger.
		 */
		private long mLastTimeTriggered;
		private long mStartTime;
		/**
		 * Stays true until the finger has moved more than 5% of the menu height.
		 */
		private boolean mIsClick;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMenuLayoutIsOpen = true;
				// The gesture starts from the menu's present state: 0 when it is visible, the full
				// height when it is hidden. The layout is made visible right away so the drag can
				// show it.
				mOldY = 
						(mMenuLayout.getVisibility() == LinearLayout.VISIBLE) ? 0 :
							mMenuLayoutHeight;
				mNewY = mOldY;
				mFirstY = mOldY;
				mMaxY = mOldY;

				mOffsetY = event.getY();
				mAnimationDuration = 0;
				
				mStartTime = System.currentTimeMillis();
				mIsClick = true;

				mMenuLayout.setVisibility(LinearLayout.VISIBLE);
				break;
			case MotionEvent.ACTION_UP:
				// The release point is kept between 0 and the menu height.
				mOldY = (event.getY() - mOffsetY < 0) ? 0 :
					(event.getY() - mOffsetY > mMenuLayoutHeight)
					? mMenuLayoutHeight :
						event.getY() - mOffsetY;

				float maxDistance;

				if (mIsClick) {
					// A tap toggles: a gesture that began closed (start above half the height)
					// opens the menu, one that began open closes it.
					if (mFirstY > mMenuLayoutHeight / 2.0F) {
						// Open
						maxDistance = mOldY;
						// Set new Y value
						mNewY = 0;
						// Set triggered operation
						mClosing = false;
					} else {
						// Close
						maxDistance = mMenuLayoutHeight - mOldY;
						// Set new Y value
						mNewY = mMenuLayoutHeight;
						// Set triggered operation
						mClosing = true;
					}
				} else {
					// After a drag, the menu opens if released nearer to the start than the
					// midpoint between start and furthest point, measured in the opening
					// direction. From closed at 400, reaching 100 and released at 200: the
					// midpoint is 250, 200 is below it, so the menu opens.
					if (mOldY < (mFirstY + mMaxY) / 2) {
						// Open
						maxDistance = mOldY;
						// Set new Y value
						mNewY = 0;
						// Set triggered operation
						mClosing = false;
					} else {
						// Close
						maxDistance = mMenuLayoutHeight - mOldY;
						// Set new Y value
						mNewY = mMenuLayoutHeight;
						// Set triggered operation
						mClosing = true;
					}
				}

				// A tap animates for 500 ms. A drag keeps its speed: elapsed time times remaining
				// distance, divided by distance already moved, capped at 500 ms. 300 ms to move
				// from 400 to 200 with 200 left gives 300 ms.
				if (mIsClick) {
					mAnimationDuration = 500;
				}
				else {
					// Calculate remaining animation duration
					mAnimationDuration = (int) (((System.currentTimeMillis() - mStartTime) *
							(maxDistance)) / Math.abs(mFirstY - mOldY));
					// Max time for animation
					mAnimationDuration = (mAnimationDuration > 500) ? 500 :
						mAnimationDuration;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mOldY = mNewY;

				// Kept between 0 and the menu height. With height 400, offset 50 and touch Y 30,
				// -20 becomes 0.
				mNewY = (event.getY() - mOffsetY < 0) ? 0 :
					(event.getY() - mOffsetY > mMenuLayoutHeight)
					? mMenuLayoutHeight :
						event.getY() - mOffsetY;

				// mMaxY follows the furthest point only when the gesture began at one end: the
				// lowest Y when it began closed, the highest when it began open.
				if ((mFirstY == mMenuLayoutHeight && mNewY < mMaxY)
						|| (mFirstY == 0 && mNewY > mMaxY)) {
					mMaxY = mNewY;
				}

				mAnimationDuration = (int) (System.currentTimeMillis() - mLastTimeTriggered);

				//Adjust sensitivity here
				if (mIsClick && Math.abs(mFirstY - mNewY) > mMenuLayoutHeight * 0.05) {
					// The 5% limit is the tap sensitivity; at a height of 400, moving more than 20
					// pixels turns the tap into a drag.
					mIsClick = false;
				}

				break;
			}

			// Each event animates from the previous position to the new one, so the menu follows
			// the finger step by step.
			mTranslateAnimation = new TranslateAnimation(0, 0, mOldY, mNewY);

			// While the finger is down, fillAfter keeps the menu where the animation left it until
			// the next event.
			if (event.getAction() != MotionEvent.ACTION_UP) {
				// Persist the transformation
				mTranslateAnimation.setFillAfter(true);
			} else if (mClosing) {
				// On animation end listener

				mTranslateAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {	
						mMenuLayoutIsOpen = false;
						mOuterMenuLayout.clearAnimation();
						mMenuLayout.setVisibility(LinearLayout.GONE);
					}
				});
			} else {
				// Opening ends by scrolling the strip to the current page when it shows pages;
				// closing, above, hides the layout and clears the held animation.
				mTranslateAnimation.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {	
						if (mAdapter.mAdapterType == HorizontalListView.AdapterType.PAGE) {
							mListView.scrollToPosition(mCurrentDocument.getCurrentPageNumber() - 1, true);
						}
					}
				});
			}

			mTranslateAnimation.setDuration(mAnimationDuration);
			mOuterMenuLayout.startAnimation(mTranslateAnimation);

			// Stored for the next move event, which uses the time since this one as its animation
			// length.
			mLastTimeTriggered = System.currentTimeMillis();
			return true;
		}
	}

	/** 
	 * The basic listener class for toolbar buttons.
	 */
	private class ToolbarOnClickListener implements OnClickListener {

		/**
		 * Left empty; each toolbar button overrides onClick and calls validateOnClick first.
		 */
		@Override
		public void onClick(View v) {
		}

		/**
		 * Returns true only when the tapped view's id differs from the selected button's id. In
		 * that case it also moves the selected state to the tapped view, so the toolbar always
		 * shows exactly one selected button.
		 */
		public boolean validateOnClick(View view) {
			boolean valid = false;

			if (view.getId() != mLastSelectedToolbarView.getId()) {
				valid = true;
				// Update the selected button and last selected button
				mLastSelectedToolbarView.setSelected(false);
				// Toggle view
				view.setSelected(true);
				mLastSelectedToolbarView = view;
			}

			return valid;
		}
	}

	/**
	 * Replaces the empty view of an empty search list with the view saying there are no results.
	 */
	public void setNoSearchResults() {
		mListView.setEmptyView(findViewById(R.id.no_results_view_search));
	}
}
