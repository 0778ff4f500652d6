package com.welderel.selrino.android.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides UI for showing all the bookmarks.
 */
public class BookmarksActivity extends BaseActivity {
    public static final String INTENT_RESULT_KEY_RESOURCE_ID =
            "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceId";
    public static final String INTENT_RESULT_KEY_PAGE_NUMBER =
            "com.welderel.selrino.android.reader.activity.BookmarkActivity.pageNumber";
    public static final String INTENT_RESULT_KEY_RESOURCE_TYPE =
            "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceType";
    public static final String INTENT_RESULT_KEY_CONTENT_PATH =
            "com.welderel.selrino.android.reader.activity.BookmarkActivity.contentPath";
    public static final String INTENT_RESULT_KEY_SOURCE_TYPE =
            "com.welderel.selrino.android.reader.activity.BookmarkActivity.sourceType";
    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();
    private ExpandableListGridAdapter mExpandableListGridAdapter;
    private static Bitmap mBitmap = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        // Decoded on every onCreate into a static field shared by all instances and used for the
        // size of every preview.
        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_item_overlay);
        long documentId = getIntent().getLongExtra(
                "com.welderel.android.selrino.DOCUMENT_ID", -1);

        // Get list of all Bookmarks from database
        final ArrayList<List<Bookmark>> bookmarksArray =
                SelriNoApplication.getDatabaseAdapter().getBookmarks(documentId);

        if (bookmarksArray != null && bookmarksArray.size() > 0) {
            mExpandableListGridAdapter = new ExpandableListGridAdapter();
            mExpandableListGridAdapter.setUp(bookmarksArray);

            ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.activity_bookmarks_editions);
            expandableList.setGroupIndicator(getResources().getDrawable(R.drawable.expander_group));
            expandableList.setAdapter(mExpandableListGridAdapter);
            // A single edition is expanded at once.
            if (bookmarksArray.size() == 1) {
                expandableList.expandGroup(0);
            }
        } else {
            displayNoBookmarkInformation();
        }
    }

    /**
     * Method which displays information that no bookmark exists.
     */
    private void displayNoBookmarkInformation() {
        // Read relevant views
        ExpandableListView expandableList = (ExpandableListView) findViewById(R.id.activity_bookmarks_editions);

        // Hide list
        expandableList.setVisibility(View.GONE);

        // Show "no bookmark exists" info
        LinearLayout noBookmarkContainer = (LinearLayout) findViewById(R.id.bookmarks_empty_container);
        noBookmarkContainer.setVisibility(View.VISIBLE);
    }

    private class ExpandableListGridAdapter extends BaseExpandableListAdapter {
        private ArrayList<LinearLayout> mBookmarkLayouts;
        private ArrayList<Long> mEmagIds;

        /**
         * Creates a grid view with pages of bookmarks. Number of views depends on the list size.
         * @param allBookmarks bookmarks grouped by edition
         */
        public void setUp(ArrayList<List<Bookmark>> allBookmarks) {
            mBookmarkLayouts = new ArrayList<LinearLayout>();
            mEmagIds = new ArrayList<Long>();
            for (List<Bookmark> bookmarks : allBookmarks) {
                LinearLayout bookmarkLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_bookmarks_edition_item, null);
                GridView gridView = (GridView) bookmarkLayout.findViewById(R.id.activity_bookmarks_edition_item_grid);

                WebViewAdapter gridAdapter = new WebViewAdapter();
                gridAdapter.mBookmarks = bookmarks;
                // Each group is assumed non-empty; its emag id is read from the first bookmark, so
                // an empty list throws here.
                gridAdapter.mEmagId = bookmarks.get(0).emag_id;
                // mEmagIds is indexed in parallel with mBookmarkLayouts, so group position n
                // refers to both lists. The contains check skips an id already present, which
                // would shift this pairing if two groups shared an emag id.
                if (!mEmagIds.contains(gridAdapter.mEmagId)) {
                    mEmagIds.add(gridAdapter.mEmagId);
                }

                gridView.setAdapter(gridAdapter);
                mBookmarkLayouts.add(bookmarkLayout);
            }
        }

        /**
         * Method which updates the grid view with a bookmark list.<br>
         * Bookmarks will be taken from the database. Previous grid view will be deleted.
         */
        public void updateGrid(long emagId) {
            // Read previous LinearLayout
            LinearLayout bookmarkLayout = mBookmarkLayouts.get(mEmagIds.indexOf(emagId));
            // The layout is taken out here and put back at the same index only if bookmarks
            // remain; otherwise the emag id is also removed, keeping mBookmarkLayouts and mEmagIds
            // aligned index by index.
            mBookmarkLayouts.remove(mEmagIds.indexOf(emagId));

            // Read its GridView
            GridView gridView = (GridView) bookmarkLayout
                    .findViewById(R.id.activity_bookmarks_edition_item_grid);
            ArrayList<List<Bookmark>> bookmarksList =
                    SelriNoApplication.getDatabaseAdapter().getBookmarks(emagId);
            
            // Get Bookmarks from database
            List<Bookmark> bookmarks = null;
            if (bookmarksList != null && bookmarksList.size() > 0) {
                // The database is queried a second time here for the same emag; only the first
                // group of the result is used.
                bookmarks =
                        SelriNoApplication.getDatabaseAdapter().getBookmarks(emagId).get(0);
            }

            // An empty or missing list means the last bookmark of this emag was deleted, so the
            // group is dropped instead of reinserted.
            if (bookmarks != null && bookmarks.size() > 0) {
                // Set new items
                WebViewAdapter webViewAdapter = new WebViewAdapter();
                webViewAdapter.mBookmarks = bookmarks;
                webViewAdapter.mEmagId = emagId;
                gridView.setAdapter(webViewAdapter);

                // Update lists
                mBookmarkLayouts.add(mEmagIds.indexOf(emagId), bookmarkLayout);
            } else {
                // Update list of emags
                mEmagIds.remove(mEmagIds.indexOf(emagId));

                // If lists are empty, display "no bookmarks" information
                if (mEmagIds.isEmpty()) {
                    // When no emag groups remain, the list is hidden and the empty-state container
                    // is shown.
                    displayNoBookmarkInformation();
                }
            }

            // Notify UI refresh
            notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        /**
         * This method calculates a height of a grid view of bookmarks.
         * Its aim is to set size of the GridView to the height of its children.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout returnLayout = mBookmarkLayouts.get(groupPosition);
            GridView gridView = (GridView) returnLayout.findViewById(R.id.activity_bookmarks_edition_item_grid);
            float gridItemWidth = 140 * getBaseContext().getResources().getDisplayMetrics().density;

            // Columns are the whole number of 140dp items that fit the bookmark layout width less
            // 2 pixels, at least one. Example: width 722px at density 1.5 gives (720) / 210 = 3.43,
            // floored to 3 columns. Before layout the width is 0 and columns is 1.
            int columns = Math.max(1, (int) Math.floor((findViewById(R.id.bookmark_layout).getWidth() - 2) / gridItemWidth));
            // Adding 0.0 forces floating point division so the partial last row is not lost before
            // ceil.
            double rows = (((WebViewAdapter) gridView.getAdapter()).mBookmarks.size() + 0.0) / columns;

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            // Height is rows times the item width, so each grid cell is treated as square.
            // Example: 5 bookmarks, 2 columns gives rows 2.5, ceil 3, so the height is 3 *
            // gridItemWidth.
            params.height = Math.round(((int) Math.ceil(rows)) * gridItemWidth);
            gridView.setLayoutParams(params);

            return mBookmarkLayouts.get(groupPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mBookmarkLayouts.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return mBookmarkLayouts.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            RelativeLayout emagTitleLayout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_search_list_item, null);

            Emag emag =
                    SelriNoApplication.getDatabaseAdapter()
                            .getEmag(mEmagIds.get(groupPosition));

            // Set up UI
            ((TextView) emagTitleLayout.findViewById(R.id.activity_search_result_emag_title))
                    .setText(emag.issueName);

            int resultCount =
                    ((WebViewAdapter) ((GridView) mBookmarkLayouts.get(groupPosition).findViewById(
                            R.id.activity_bookmarks_edition_item_grid)).getAdapter()).mBookmarks
                            .size();
            ((TextView) emagTitleLayout.findViewById(R.id.activity_search_result_count))
                    .setText(resultCount + " " + getString(R.string.results));

            return emagTitleLayout;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Adapter responsible for showing positioning each page in each item of grid view.
     * 
     */
    private class WebViewAdapter extends BaseAdapter {
        public List<Bookmark> mBookmarks;
        public long mEmagId;

        @Override
        public int getCount() {
            return mBookmarks.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Method creates a view with a grid item.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // UI
            View v = convertView;

            // Create a new view
            try {
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater) getBaseContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.activity_bookmarks_grid_item, null);
                }

                // Put content into the view
                try {
                    final ImageView bookmarkFrame =
                            (ImageView) v
                                    .findViewById(R.id.activity_bookmarks_grid_item_bookmark_overlay);
                    Bitmap imageTypeBitmap;
                    // Pick the type icon for the bookmarked resource type
                    switch (mBookmarks.get(position).resource_type) {
                        // Types 2 and 3 share the text icon, 6 and unknown types share the page
                        // icon.
                        case Constants.RESOURCE_TYPE_HTML:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_text);
                            break;
                        case Constants.RESOURCE_TYPE_JPEG:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_photo);
                            break;
                        case Constants.RESOURCE_TYPE_TEXT:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_text);
                            break;
                        case Constants.RESOURCE_TYPE_VIDEO:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_movie);
                            break;
                        case Constants.RESOURCE_TYPE_AUDIO:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_audio);
                            break;
                        case Constants.RESOURCE_TYPE_WIDGET:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_widget);
                            break;
                        case Constants.RESOURCE_TYPE_PAGE:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_page);
                            break;
                        default:
                            imageTypeBitmap = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.bookmark_item_type_page);
                            break;
                    }

                    // Types 1 and 0 are drawn from a decrypted image file; every other type is
                    // rendered through a WebView snapshot.
                    if (mBookmarks.get(position).resource_type == Constants.RESOURCE_TYPE_JPEG 
                            || mBookmarks.get(position).resource_type == 0) {
                        createBookmarkImageFromJPG(mBookmarks.get(position),
                                v, imageTypeBitmap, bookmarkFrame);
                    } else {
                        createBookmarkWithWebView(mBookmarks.get(position), v,
                                imageTypeBitmap, bookmarkFrame);
                    }

                    v.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                                    BookmarksActivity.this);
                            alertBuilder.setTitle(R.string.delete_bookmark_title);
                            alertBuilder.setMessage(R.string.delete_bookmark_text);

                            alertBuilder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            DatabaseAdapter db = SelriNoApplication
                                                    .getDatabaseAdapter();
                                            // position and mEmagId are captured from when the view
                                            // was bound; after deletion updateGrid rebuilds this
                                            // adapter from the database so stale positions are not
                                            // reused.
                                            Bookmark bookmark = mBookmarks.get(position);
                                            if (bookmark.resource_id == 0) {
                                                db.deletePageBookmark(mEmagId, bookmark.page_number);
                                            } else {
                                                db.deleteResourceBookmark(mEmagId, bookmark.resource_id);
                                            }
                                            mExpandableListGridAdapter.updateGrid(mEmagId);
                                        }
                                    });
                            alertBuilder.setNegativeButton(R.string.cancel, null);
                            alertBuilder.show();
                            // Consumed, so releasing the long press does not also open the bookmark.
                            return true;
                        }
                    });

                    // Add on click listener
                    v.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Bundle bookmarkBundle = new Bundle();
                            bookmarkBundle.putInt(
                                    BookmarksActivity.INTENT_RESULT_KEY_PAGE_NUMBER,
                                    mBookmarks.get(position).page_number);
                            bookmarkBundle
                                    .putInt(
                                            BookmarksActivity.INTENT_RESULT_KEY_RESOURCE_TYPE,
                                            mBookmarks.get(position).resource_type);
                            bookmarkBundle.putString(
                                    BookmarksActivity.INTENT_RESULT_KEY_CONTENT_PATH,
                                    mBookmarks.get(position).content_path);
                            bookmarkBundle.putLong(
                                    BookmarksActivity.INTENT_RESULT_KEY_RESOURCE_ID,
                                    mBookmarks.get(position).resource_id);
                            bookmarkBundle.putInt(
                                    BookmarksActivity.INTENT_RESULT_KEY_SOURCE_TYPE,
                                    mBookmarks.get(position).source_type);

                            // Determine the return to reader
                            Intent resultIntent = new Intent();
                            resultIntent.putExtras(bookmarkBundle);

                            // Show the ui blocker before starting the new
                            // ReaderActivity instance
                            if (!SelriNoApplication.isUiBlockerVisible()) {
                                SelriNoApplication.setUpUiBlocker(BookmarksActivity.this);
                                SelriNoApplication.showUiBlocker();
                            }

                            // Check if bookmarks were started without expecting a result
                            if (getCallingActivity() == null) {
                                // Create intent to jump to a Bookmark
                                Intent intent = new Intent(getBaseContext(), ReaderActivity.class);
                                intent.putExtra(
                                        "com.welderel.android.selrino.DOCUMENT_URI",
                                        FileHelper.getFullPath("content/"
                                                + String.valueOf(mEmagId)));
                                intent.putExtra(
                                        "com.welderel.android.selrino.DOCUMENT_ID",
                                        String.valueOf(mEmagId));
                                intent.putExtras(resultIntent);
                                AbstractBaseState.mIsPreview = false;
                                startActivity(intent);
                            } else {
                                // Determine the return to reader
                                setResult(RESULT_OK, resultIntent);
                            }
                            finish();
                        }
                    });
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception in [getView]", e);
                    e.printStackTrace();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Exception in [getView]", e);
                e.printStackTrace();
            }

            return v;
        }

        private void createBookmarkWithWebView(final Bookmark bookmark, View v,
                final Bitmap imageTypeBitmap, final ImageView bookmarkFrame) {
            final WebView webView;
            webView = (WebView) v.findViewById(R.id.activity_bookmarks_grid_item_bookmark_web_view);

            if (bookmark.resource_type == Constants.RESOURCE_TYPE_WIDGET) {
                // Type 5 stores a file path in ref_html and loads it as a local file URL.
                webView.loadUrl("file:/" + bookmark.ref_html);
            } else if (bookmark.resource_type == Constants.RESOURCE_TYPE_TEXT
                    || bookmark.resource_type == Constants.RESOURCE_TYPE_HTML) {
                // Types 3 and 2 load encrypted HTML from the emag content folder, decrypted into
                // memory.
                webView.loadDataWithBaseURL(null, EncryptionHelper.getDecryptedFileContent(
                        FileHelper.getFullPath("content/" + bookmark.emag_id + "/" + bookmark.content_path)),
                        "text/html", "utf-8", null);
            } else {
                // Other types hold the HTML markup itself in ref_html.
                webView.loadDataWithBaseURL(null, bookmark.ref_html, "text/html", "utf-8", null);
            }

            // Get rid of browser controls
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setJavaScriptEnabled(true);

            // Resize page if needed
            if (bookmark.resource_id == 0) {
                // A resource id of 0 loads at the smallest initial scale, others at 60 percent.
                webView.setInitialScale(1);
            } else {
                webView.setInitialScale(60);
            }

            // Attach web view client for this web view
            WebViewClient webClient = new WebViewClient() {

                Runnable mUpdateRunnable;
                Handler mHandler;
                Paint mPaint = new Paint();
                Bitmap mBitmapOverlay;

                @Override
                public void onPageFinished(final WebView view, String url) {
                    // onPageFinished can be called several times per page; the first call creates
                    // the handler and runnable, later calls cancel the pending snapshot and
                    // reschedule it, so only one snapshot is drawn 500 ms after the last finish.
                    if (mHandler == null) {
                        mHandler = new Handler();
                        mUpdateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // mBitmapOverlay is an empty bitmap in which we
                                // will put our Web preview image.
                                mBitmapOverlay = Bitmap.createBitmap(mBitmap.getWidth(),
                                        mBitmap.getHeight(),
                                        Bitmap.Config.ARGB_8888);
                                // Canvas is used to modify the Bitmap
                                // mBitmapOverlay
                                Canvas canvas = new Canvas(mBitmapOverlay);
                                // Save the canvas state
                                canvas.save();
                                // The content window spans 13 to 95 percent of the overlay width
                                // and 5 to 87 percent of its height; the frame bitmap drawn
                                // afterwards covers the edges.
                                canvas.clipRect(new RectF(
                                        mBitmap.getWidth() * 0.13f,
                                        mBitmap.getHeight() * 0.05f,
                                        mBitmap.getWidth() * 0.95f,
                                        mBitmap.getHeight() * 0.87f));
                                canvas.drawColor(Color.WHITE);
                                if (bookmark.resource_type != Constants.RESOURCE_TYPE_TEXT) {
                                    // Scales multiply: type 3 is drawn at 3x, other non-zero types
                                    // at 0.5 * 3 = 1.5x.
                                    canvas.scale(0.5f, 0.5f);
                                }

                                // Type 0 gets only a white window, since the page is not drawn.
                                if (bookmark.resource_type != 0) {
                                    canvas.scale(3.0f, 3.0f);
                                    view.draw(canvas);
                                }
                                // Restore the canvas state
                                canvas.restore();
                                // Then draw mBitmap on top of
                                // mBitmapOverlay. This
                                // asures that transparent parts of
                                // mBitmap stay
                                // transparent
                                canvas.drawBitmap(mBitmap, 0, 0, mPaint);
                                // At last draw imageTypeBitmap
                                canvas.drawBitmap(imageTypeBitmap, mBitmap.getWidth() * 0.11f,
                                        mBitmap.getHeight() * 0.62f, mPaint);
                                // The overlay frame bitmap is static and shared by all items, so
                                // its size decides the size of every preview.
                                bookmarkFrame.setImageBitmap(mBitmapOverlay);
                            }
                        };
                        mHandler.postDelayed(mUpdateRunnable, 500);
                    } else {
                        mHandler.removeCallbacks(mUpdateRunnable);
                        mHandler.postDelayed(mUpdateRunnable, 500);
                    }
                }
            };

            webView.setWebViewClient(webClient);
        }

        private void createBookmarkImageFromJPG(final Bookmark bookmark, View v, final Bitmap imageTypeBitmap,
                final ImageView bookmarkFrame) {
            // Create paint for canvas
            Paint paint = new Paint();
            // mBitmapOverlay is an empty bitmap in which we will put our
            // preview image.
            Bitmap mBitmapOverlay = Bitmap.createBitmap(mBitmap.getWidth(),
                    mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            // Canvas is used to modify the Bitmap mBitmapOverlay
            Canvas canvas = new Canvas(mBitmapOverlay);
            // Save the canvas state
            canvas.save();
            // Define part of a canvas in which we will place the image
            // and save a rectangle in a variable for easier future use
            RectF rectClip = new RectF(
                    mBitmapOverlay.getWidth() * 0.13f,
                    mBitmapOverlay.getHeight() * 0.05f,
                    mBitmapOverlay.getWidth() * 0.95f,
                    mBitmapOverlay.getHeight() * 0.87f);
            canvas.clipRect(rectClip);
            // Paint the canvas part black
            canvas.drawColor(Color.BLACK);
            // Load the decrypted bitmap of the bookmarked content; an image from a URL (source 2) has
            // no local file and shows the placeholder, as in the reader's strip
            Bitmap jpgBitmap = bookmark.source_type == Constants.SOURCE_TYPE_REMOTE ? BitmapFactory.decodeResource(getResources(),
                    R.drawable.bookmark_item_type_none) : BitmapLoader.getDecryptedBitmap(bookmark.content_path);
            // Resize Bitmap to suit requested space
            // Create a matrix that will resize an image
            Matrix matrix = new Matrix();

            // Calculate scale factor, so it will scale either width or height,
            // depending which one reaches a rectangle border
            float scaleFactorX;
            float scaleFactorY;
            float scaleFactor;
            scaleFactorX = rectClip.width() / jpgBitmap.getWidth();
            scaleFactorY = rectClip.height() / jpgBitmap.getHeight();
            // The smaller factor makes the image fit entirely inside the window while keeping its
            // aspect ratio. Example: window 200x300 and image 400x400 give factors 0.5 and 0.75,
            // so 0.5 is used and the image is 200x200.
            scaleFactor = Math.min(scaleFactorX, scaleFactorY);
            // Set a scale ratio to a matrix
            matrix.postScale(scaleFactor, scaleFactor);
            // Translate a bitmap to the center of a clipped rectangle.
            float translationX = rectClip.left
                    + rectClip.width() / 2
                    - (scaleFactor * jpgBitmap.getWidth() / 2);
            // Centres the scaled image vertically; with the example above the top is rectClip.top
            // + (300 - 200) / 2 = rectClip.top + 50.
            float translationY = rectClip.top
                    + (rectClip.height() - (scaleFactor * jpgBitmap.getHeight())) / 2;
            matrix.postTranslate(translationX, translationY);
            // Restore the canvas state
            canvas.restore();
            // Draw a bitmap jpgBitmap onto previously created matrix and store
            // paint used in that operation into variable
            canvas.drawBitmap(jpgBitmap, matrix, paint);

            // background frame
            canvas.drawBitmap(mBitmap, 0, 0, paint);

            // Size of type icon is supposed to overlap with content image
            canvas.drawBitmap(imageTypeBitmap, mBitmap.getWidth() * 0.11f,
                    mBitmap.getHeight() * 0.62f, paint);
            // Release allocated space for a bitmap in RAM
            jpgBitmap.recycle();
            // Set a background frame
            bookmarkFrame.setImageBitmap(mBitmapOverlay);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = true;
        switch (keyCode) {
            // Search is consumed here with isHandled still true, so it has no effect.
            case KeyEvent.KEYCODE_SEARCH:
                // Prevent search button from working
                break;
            case KeyEvent.KEYCODE_BACK:
                // Back re-enables touch handling in the reader, then falls through to default
                // handling.
                ReaderActivity.mReactOnTouchEvents = true;
            default:
                isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }
}
