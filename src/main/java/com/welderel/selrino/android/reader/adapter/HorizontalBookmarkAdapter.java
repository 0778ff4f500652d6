package com.welderel.selrino.android.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.reader.activity.BookmarksActivity;
import com.welderel.selrino.android.reader.view.HorizontalListView;
import com.welderel.selrino.android.task.SaveBookmarkAsBitmapTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class HorizontalBookmarkAdapter is the adapter for the slider element.
 */
public class HorizontalBookmarkAdapter extends HorizontalBaseAdapter {

    /** The Constant LOG_TAG. */
    private static final String LOG_TAG = BookmarksActivity.class.getSimpleName();
    /** key for content path passed back by intent */
    public static final String INTENT_RESULT_KEY_CONTENT_PATH = "com.welderel.selrino.android.reader.activity.BookmarkActivity.contentPath";
    /** key for page number passed back by intent */
    public static final String INTENT_RESULT_KEY_PAGE_NUMBER = "com.welderel.selrino.android.reader.activity.BookmarkActivity.pageNumber";
    /** key for source type passed back */
    public static final String INTENT_RESULT_KEY_SOURCE_TYPE = "com.welderel.selrino.android.reader.activity.BookmarkActivity.sourceType";
    /** key for resource id */
    public static final String INTENT_RESULT_KEY_RESOURCE_ID = "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceId";
    /** key for resource type */
    public static final String INTENT_RESULT_KEY_RESOURCE_TYPE = "com.welderel.selrino.android.reader.activity.BookmarkActivity.resourceType";

    /**
     * The Class ViewHolder stores references to all views of a single list
     * item.
     */
    private class ViewHolder {

        /** The web view for text bookmark content. */
        public WebView webView;

        /** The page ref text. */
        public TextView pageRefText;

        /** The bookmark frame overlaying the web view content. */
        public ImageView bookmarkFrame;

        /** The container for all elements needed for the bookmark element. */
        public RelativeLayout container;

        /** The bookmark the item was last bound to. */
        public Bookmark bookmark;
    }

    /** The Context. */
    private final Context mContext;

    private final LayoutInflater mInflater;

    final Paint mPaint = new Paint();

    /** the list of bookmarks */
    public List<Bookmark> mBookmarks;

    /** The view holder. */
    private ViewHolder mViewHolder;

    /** reference to document */
    private final Document mDocument;

    /**
     * Instantiates a new horizontal bookmark adapter.
     * 
     * @param context
     *            the context
     * @param document
     *            the document
     */
    public HorizontalBookmarkAdapter(Context context, final Document document) {
        mContext = context;
        mDocument = document;
        super.mAdapterType = HorizontalListView.AdapterType.BOOKMARK;
        mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_slider_item_overlay);
        mEmagId = document.mId;
        getBookmarks();
        mInflater = (LayoutInflater) SelriNoApplication.getApplicationInstance().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets the bookmarks.
     */
    private void getBookmarks() {

        // The result is dereferenced for logging before the null check below, so a null list
        // throws here; only the first inner list is used.
        ArrayList<List<Bookmark>> eList = SelriNoApplication.getDatabaseAdapter().getBookmarks(mEmagId);
        Log.d("DEBUG", "::getBookmarks:: " + eList.size());
        if (eList != null && eList.size() > 0) {
            // Queries the database a second time instead of reusing eList.
            mBookmarks = SelriNoApplication.getDatabaseAdapter().getBookmarks(mEmagId).get(0);
        } else {
            mBookmarks = new ArrayList<Bookmark>();
        }

    }

    /** {@inheritDoc} */
    @Override
    public int getCount() {
        return mBookmarks.size();
    }

    /** {@inheritDoc} */
    @Override
    public Bookmark getItem(int position) {
        return mBookmarks.get(position);
    }

    /** {@inheritDoc} */
    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell bookmarks apart.
        return 0;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A ViewHolder keeps references to all sub views on the horizontal list
        // view, so we don't have to call findViewById() on every re-occurring
        // call
        // to getView().
        try {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.activity_bookmarks_slider_grid_item, null);
                // The single mViewHolder field is overwritten on every call, and the create
                // methods read pageRefText from it, so it must be assigned before they run.
                mViewHolder = new ViewHolder();
                mViewHolder.container = (RelativeLayout) convertView.findViewById(R.id.bookmark_item_container);
                // Fixes the item height to the list's current height; a parent not yet laid out
                // yields 0.
                mViewHolder.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, parent.getHeight()));
                mViewHolder.bookmarkFrame = (ImageView) convertView
                        .findViewById(R.id.activity_bookmarks_grid_item_bookmark_overlay);
                mViewHolder.webView = (WebView) convertView.findViewById(R.id.activity_bookmarks_grid_item_bookmark_web_view);
                mViewHolder.pageRefText = (TextView) convertView.findViewById(R.id.page_ref_text);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            mViewHolder.bookmark = mBookmarks.get(position);

            // Photo (1) and type 0 bookmarks, or any bookmark with an existing thumbnail file, are
            // drawn as a bitmap; the rest are rendered through a WebView.
            if (mBookmarks.get(position).resource_type == Constants.RESOURCE_TYPE_JPEG
                    || mBookmarks.get(position).resource_type == 0
                    || (mBookmarks.get(position).thumbnail_path != null && FileHelper
                            .exists(mBookmarks.get(position).thumbnail_path) == 1)

            ) {
                createBookmarkImageFromJPG(mBookmarks.get(position), getTypeBitmap(position), mViewHolder);

            } else {
                createBookmarkWithWebView(mBookmarks.get(position), getTypeBitmap(position), mViewHolder);
            }
        } catch (Exception e) {
            // Any failure while binding is logged, and the recycled or new view is still returned,
            // possibly half-filled.
            Log.e(LOG_TAG, "Exception in [getView]", e);
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 
     * This method uses the webview and EncryptionHelper to create the bookmark
     * content and draws the frame overlay into it
     * 
     * @param bookmark
     *            the bookmark to show/store
     * @param typeBitmap
     *            the type bitmap
     * @param viewHolder
     *            the viewHolder
     */
    private void createBookmarkWithWebView(final Bookmark bookmark, final Bitmap typeBitmap, final ViewHolder viewHolder) {

        mViewHolder.pageRefText.setText(mContext.getString(R.string.page, bookmark.page_number));

        viewHolder.webView.setDrawingCacheEnabled(true);
        // Type 5 loads a file URL from ref_html; types 2 and 3 load decrypted content from the
        // emag's content folder; anything else treats ref_html as inline HTML.
        if (bookmark.resource_type == Constants.RESOURCE_TYPE_WIDGET) {
            viewHolder.webView.loadUrl("file:/" + bookmark.ref_html);
        } else if (bookmark.resource_type == Constants.RESOURCE_TYPE_TEXT
                || bookmark.resource_type == Constants.RESOURCE_TYPE_HTML) {
            String encrypted = EncryptionHelper.getDecryptedFileContent(FileHelper.getFullPath("content/"
                    + bookmark.emag_id + "/" + bookmark.content_path));
            viewHolder.webView.loadDataWithBaseURL(null, encrypted, "text/html", "utf-8", null);
        } else {
            viewHolder.webView.loadDataWithBaseURL(null, bookmark.ref_html, "text/html", "utf-8", null);
        }

        viewHolder.webView.getSettings().setSupportZoom(false);
        viewHolder.webView.getSettings().setUseWideViewPort(false);
        viewHolder.webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        viewHolder.webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        viewHolder.webView.getSettings().setJavaScriptEnabled(true);

        // Set scale so the zoomed bitmap is downscaled again
        if (bookmark.resource_id == 0) {
            // Scale 1 is used when resource_id is 0; otherwise 60 percent.
            viewHolder.webView.setInitialScale(1);
        } else {
            viewHolder.webView.setInitialScale(60);
        }
        WebViewClient webClient = new WebViewClient() {

            Bitmap mBitmapOverlay;

            Runnable mUpdateRunnable;

            Handler mHandler;

            Paint mPaint = new Paint();

            @Override
            public void onPageFinished(final WebView view, String url) {
                // The first onPageFinished creates the handler; later calls cancel the pending
                // snapshot and restart the 500 ms delay, so only the last finish within that
                // window is captured.
                if (mHandler == null) {
                    mHandler = new Handler();
                    mUpdateRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // A recycled item now shows another bookmark; this snapshot is not its.
                            if (viewHolder.bookmark != bookmark) {
                                return;
                            }
                            // Create transparent bitmap in the size of the
                            // bookmark frame
                            mBitmapOverlay = Bitmap
                                    .createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                            Canvas canvas = new Canvas(mBitmapOverlay);
                            canvas.save();
                            // Clips to the window inside the frame image, e.g. for a 200x300
                            // frame: x 24 to 191, y 13.5 to 255.
                            RectF clippingRect = new RectF(mBitmap.getWidth() * 0.12f, mBitmap.getHeight() * 0.045f,
                                    mBitmap.getWidth() * 0.955f, mBitmap.getHeight() * 0.85f);
                            canvas.clipRect(clippingRect);
                            canvas.drawColor(Color.WHITE);

                            // Scale down unless the resource type is 3
                            if (bookmark.resource_type != Constants.RESOURCE_TYPE_TEXT) {
                                canvas.scale(0.5f, 0.5f);
                            }

                            // Type 0 skips drawing the page, leaving only the white clipped area.
                            if (bookmark.resource_type != 0) {
                                canvas.scale(3f, 3f);

                                view.draw(canvas);
                            }

                            // Restores the unclipped, unscaled canvas so the frame and icon draw
                            // at full size over the snapshot.
                            canvas.restore();

                            // Draw the Bookmark frame
                            canvas.drawBitmap(mBitmap, 0, 0, mPaint);

                            // Draw the bookmark type icon
                            drawBookmarkTypeIcon(canvas, typeBitmap, mPaint);

                            viewHolder.bookmarkFrame.setImageBitmap(mBitmapOverlay);

                            // Save the Bookmark in Bitmap format
                            SaveBookmarkAsBitmapTask task = new SaveBookmarkAsBitmapTask(mContext, mDocument, bookmark,
                                    ((BitmapDrawable) (viewHolder.bookmarkFrame).getDrawable()).getBitmap());
                            task.execute();
                        }
                    };
                    mHandler.postDelayed(mUpdateRunnable, 500);
                } else {
                    mHandler.removeCallbacks(mUpdateRunnable);
                    mHandler.postDelayed(mUpdateRunnable, 500);
                }
            }

        };

        viewHolder.webView.setWebViewClient(webClient);
    }

    /**
     * 
     * This method uses the jpegBitmap to set the frame image, then draws the
     * frame overlay into it.
     * 
     * @param bookMark
     *            the bookmark to create
     * @param typeBitmap
     *            the type bitmap
     * @param viewHolder
     *            the view holder
     */
    private void createBookmarkImageFromJPG(Bookmark bookMark, Bitmap typeBitmap, final ViewHolder viewHolder) {
        mViewHolder.pageRefText.setText(mContext.getString(R.string.page, bookMark.page_number));
        Bitmap mBitmapOverlay = Bitmap.createBitmap(this.mBitmap.getWidth(), this.mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // An existing thumbnail is shown as is; the frame and icon are only composed when no
        // thumbnail exists.
        if (bookMark.thumbnail_path != null && FileHelper.exists(bookMark.thumbnail_path) == 1) {
            viewHolder.bookmarkFrame.setImageBitmap(BitmapLoader.getDecryptedBitmap(bookMark.thumbnail_path));
        } else {

            // Create transparent bitmap in the size of the bookmark frame

            Canvas canvas = new Canvas(mBitmapOverlay);
            canvas.save();

            RectF clippingRect = new RectF(this.mBitmap.getWidth() * 0.12f, this.mBitmap.getHeight() * 0.045f,
                    this.mBitmap.getWidth() * 0.955f, this.mBitmap.getHeight() * 0.85f);

            canvas.clipRect(clippingRect);
            canvas.drawColor(Color.BLACK);

            Bitmap jpegBitmap;
            // For movie and audio bookmarks, and image bookmarks with source
            // type 2, use a default bitmap
            if (bookMark.resource_type == Constants.RESOURCE_TYPE_VIDEO
                    || bookMark.resource_type == Constants.RESOURCE_TYPE_AUDIO
                    || (bookMark.resource_type == Constants.RESOURCE_TYPE_JPEG && bookMark.source_type == Constants.SOURCE_TYPE_REMOTE)) {
                // Movie (4), audio (8) and photo bookmarks with source type 2 show a placeholder
                // image instead of decoding content_path.
                jpegBitmap = ((BitmapDrawable) mContext.getResources().getDrawable(R.drawable.bookmark_item_type_none))
                        .getBitmap();
            } else {
                jpegBitmap = BitmapLoader.getDecryptedBitmap(bookMark.content_path);
            }
            // Fits the image inside the clip window keeping aspect ratio, e.g. window 167x241 with
            // a 400x300 image gives min(0.42, 0.80) = 0.42.
            float mScale = Math.min(clippingRect.width() / jpegBitmap.getWidth(), clippingRect.height() / jpegBitmap.getHeight());

            Matrix m = new Matrix();
            m.postScale(mScale, mScale);
            // Centres the scaled image in the clip window.
            m.postTranslate(clippingRect.left + clippingRect.width() / 2 - jpegBitmap.getWidth() * mScale / 2, clippingRect.top
                    + clippingRect.height() / 2 - jpegBitmap.getHeight() * mScale / 2);

            // The clip is removed before drawing, so the image is bounded only by the fit computed
            // above.
            canvas.restore();
            // Draw the bitmap into the canvas
            canvas.drawBitmap(jpegBitmap, m, mPaint);

            // Draw the Bookmark frame
            canvas.drawBitmap(this.mBitmap, 0, 0, mPaint);

            // Draw the bookmark type icon
            drawBookmarkTypeIcon(canvas, typeBitmap, mPaint);
            viewHolder.bookmarkFrame.setImageBitmap(mBitmapOverlay);

            // Save the Bookmark in Bitmap format
            SaveBookmarkAsBitmapTask task = new SaveBookmarkAsBitmapTask(mContext, mDocument, bookMark, ((BitmapDrawable) (viewHolder.bookmarkFrame)
                    .getDrawable()).getBitmap());
            task.execute();

        }
    }

    /**
     * Decodes a new icon on every call, one per bound item; unknown types fall back to the page
     * icon.
     */
    private Bitmap getTypeBitmap(int position) {
        final Bitmap typeBitmap;
        switch (mBookmarks.get(position).resource_type) {

            case Constants.RESOURCE_TYPE_HTML:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_text);
                break;

            case Constants.RESOURCE_TYPE_TEXT:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_text);
                break;

            case Constants.RESOURCE_TYPE_WIDGET:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_widget);
                break;

            case Constants.RESOURCE_TYPE_PAGE:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_page);
                break;

            case Constants.RESOURCE_TYPE_VIDEO:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_movie);
                break;

            case Constants.RESOURCE_TYPE_JPEG:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_photo);
                break;
            case Constants.RESOURCE_TYPE_AUDIO:
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_audio);
                break;

            default:
                // TODO: need a icon for this type
                typeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.bookmark_item_type_page);
                break;
        }
        return typeBitmap;
    }

    /**
     * 
     * This method draws the bookmark type icon into the canvas
     * 
     * @param canvas
     *            The canvas to draw on
     * @param typeBitmap
     *            the icon to draw
     * @param paint
     *            the paint to draw with
     */
    private void drawBookmarkTypeIcon(Canvas canvas, Bitmap typeBitmap, Paint paint) {
        // Draw a bookmark type icon on the moved page
        canvas.drawBitmap(typeBitmap, mBitmap.getWidth() * 0.72f, mBitmap.getHeight() * 0.68f, paint);
    }

    /** {@inheritDoc} */
    @Override
    public void setItemHighlighted(int position) {
    }

    /**
     * Static, so the frame overlay decoded in the constructor is shared by every instance; it also
     * fixes the size of every generated thumbnail.
     */
    private static Bitmap mBitmap = null;

    public long mEmagId;

    @Override
    public void notifyDataSetChanged() {
        getBookmarks();
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        getBookmarks();
        super.notifyDataSetInvalidated();
    }

    @Override
    public boolean isEmpty() {
        return mBookmarks.isEmpty();
    }
}
