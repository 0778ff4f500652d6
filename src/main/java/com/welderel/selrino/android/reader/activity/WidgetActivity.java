/*
 * Shows an HTML widget from the open reader document in a WebView, and lets the user close it or
 * toggle a bookmark for it. The page URL is the document's root folder followed by the
 * resourcePath extra. The resourceId extra, together with the document id, keys the bookmark
 * lookups. Adding a bookmark runs AddBookmarkTask, whose callback refreshes the reader's adapter;
 * removing one deletes it directly and refreshes straight away. Leaving the screen by back or by
 * pausing sets ReaderActivity.mReactOnTouchEvents to true.
 */
package com.welderel.selrino.android.reader.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.util.Constants;

/**
 * Acts as click listener for both buttons and as the callback target of AddBookmarkTask.
 */
public class WidgetActivity extends BaseActivity implements View.OnClickListener, IAsyncTaskCallback {

    private static final String LOG_TAG = WidgetActivity.class.getSimpleName();

    private WebView mWebView;
    private Button mBookmarkButton;
    /**
     * Read from the intent extras; getLong yields 0 if the key is absent.
     */
    private long mResourceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget);

        // init Webview
        mWebView = (WebView)findViewById(R.id.activity_widget_web_view);
        // Must run before loadUrl so the settings and chrome client apply to the first load. It
        // throws if the layout has no WebView with this id.
        initWebView();

        // load web content
        mWebView.loadUrl("file://"
            + SelriNoApplication.getReaderActivity().getDocument().mRootFolder
            + getIntent().getExtras().getString("com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath"));

        // Add Click handling
        Button closeButton = (Button)findViewById(R.id.activity_widget_close_button);
        closeButton.setOnClickListener(this);

        mBookmarkButton = (Button)findViewById(R.id.activity_widget_bookmark_button);
        mBookmarkButton.setOnClickListener(this);
        mResourceId = getIntent().getExtras().getLong("com.welderel.selrino.android.reader.activity.ReaderActivity.resourceId");

        // Only the bookmarked state changes the button background here; otherwise the layout's own
        // background stays.
        boolean isResourceBookmarked = SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(SelriNoApplication.getReaderActivity().getDocument().mId, mResourceId);
        if (isResourceBookmarked) {
            mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Re-enables touch handling in the reader before the default back handling closes this
            // screen.
            ReaderActivity.mReactOnTouchEvents = true;
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            // Returning true consumes the search key, so the system search does not open.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_widget_close_button) {
            this.setResult(RESULT_OK);
            finish();
        }
        else if (v.getId() == R.id.activity_widget_bookmark_button) {
            // The database is queried on every click rather than cached, so the toggle follows the
            // stored state even if it changed elsewhere.
            boolean isResourceBookmarked =
                SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(SelriNoApplication.getReaderActivity().getDocument().mId,
                    mResourceId);
            if (!isResourceBookmarked) {
                AddBookmarkTask task =
                    new AddBookmarkTask(SelriNoApplication.getReaderActivity().getDocument(), new Bookmark(mResourceId, getIntent().getExtras().getString(
                        "com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath"),
                        Constants.RESOURCE_TYPE_WIDGET,
                        Constants.SOURCE_TYPE_LOCAL), WidgetActivity.this);
                task.execute();
                // The button is switched right away without waiting for the task; the reader list
                // refreshes later in postTaskFinished.
                mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
            }
            else {
                // Deletion runs synchronously, so the reader's adapter can be refreshed
                // immediately afterwards.
                SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(SelriNoApplication.getReaderActivity().getDocument().mId, mResourceId);
                SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
                mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_selector);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also set here so that leaving by any route, not just the back key, re-enables touch
        // handling in the reader.
        ReaderActivity.mReactOnTouchEvents = true;
    }

    @Override
    protected void onStop() {
        // Closes the "reader_open_widget" timed analytics event before the activity stops.
        FlurryAgent.endTimedEvent("reader_open_widget");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(); the true argument also clears cached files on disk. The web
        // view is then destroyed, which releases its native resources and this activity.
        mWebView.clearCache(true);
        mWebView.destroy();

    }

    private void initWebView() throws IllegalArgumentException {
        if (mWebView == null) {
            throw new IllegalArgumentException("WebView can not be null");
        }

        WebSettings webSettings = mWebView.getSettings();

        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setSupportZoom(false);

        // Shows the page at 100 percent scale; a color of 0 makes the web view background
        // transparent.
        mWebView.setInitialScale(100);
        mWebView.setBackgroundColor(0);

        // add webchrome client for the js
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 percent the blocker is dismissed. Below that it is set up and shown only
                // when not already visible, so repeated progress ticks do not show it again.
                if (newProgress >= 100) {
                    SelriNoApplication.dismissUiBlocker();
                }
                else if (!(SelriNoApplication.isUiBlockerVisible())) {
                    SelriNoApplication.setUpUiBlocker(WidgetActivity.this);
                    SelriNoApplication.showUiBlocker();
                }
                super.onProgressChanged(view, newProgress);
            }

        });
    }

    @Override
    public void preTask() {
        
    }

    @Override
    public void postTaskFinished(Integer taskResult, boolean isCancelled) {
        // Called when the bookmark task ends, whether or not it was cancelled; the reader's
        // adapter is refreshed to show the new bookmark.
        SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
        
    }

}
