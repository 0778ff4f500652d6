/*
 * Shows one article's HTML, passed in the intent extras by the reader, in a WebView with buttons
 * to close, zoom in, zoom out and toggle a bookmark. The bookmark state is read from the database
 * using the reader activity's document id and this resource id. Adding a bookmark runs
 * AddBookmarkTask, whose postTaskFinished callback refreshes the reader's list, while removing one
 * deletes it directly. Long clicks in the WebView are consumed, on newer platforms by a listener
 * set again every 500 ms until onPause. The zoom scale survives a configuration change as a
 * percentage.
 */
package com.welderel.selrino.android.reader.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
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

public class ArticleActivity extends BaseActivity implements
		IAsyncTaskCallback, View.OnClickListener {

	private final Handler mHandler = new Handler();
	private Button mCloseButton;
	private Button mIncreaseButton;
	private Button mDecreaseButton;
	private Button mBookmarkButton;
	private WebView mWebView;
	private String mContent;
	/**
	 * Reposts itself through mHandler, and onPause removes it, which stops the loop.
	 */
	private TouchListenerRunnable mTouchListenerRunnable;
	private long mResourceId;
	private int mSourceType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_article);

		mWebView = (WebView) findViewById(R.id.activity_article_web_view);
		initWebView();

		// All extras use keys prefixed with the reader activity's class name, and getExtras is
		// dereferenced directly, so the intent must carry them.
		mContent = getIntent()
				.getExtras()
				.getString(
						"com.welderel.selrino.android.reader.activity.ReaderActivity.parsedHtmlData");

		mSourceType = getIntent()
				.getExtras()
				.getInt(
						"com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType");

		// The HTML string is loaded as is, with no base URL and no history URL.
		mWebView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);

		mCloseButton = (Button) findViewById(R.id.activity_article_close_button);
		mCloseButton.setOnClickListener(this);
		mIncreaseButton = (Button) findViewById(R.id.activity_article_increase_button);
		mIncreaseButton.setOnClickListener(this);
		mDecreaseButton = (Button) findViewById(R.id.activity_article_decrease_button);
		mDecreaseButton.setOnClickListener(this);
		mBookmarkButton = (Button) findViewById(R.id.activity_article_bookmark_button);
		mBookmarkButton.setOnClickListener(this);

		mResourceId = getIntent()
				.getExtras()
				.getLong(
						"com.welderel.selrino.android.reader.activity.ReaderActivity.resourceId");

		// Shows the button in its set state when the resource is already bookmarked for the
		// reader's current document.
		if (SelriNoApplication
				.getDatabaseAdapter()
				.isResourceBookmarked(
						SelriNoApplication.getReaderActivity()
								.getDocument().mId, mResourceId)) {
			mBookmarkButton
					.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
		}

	}

	private void initWebView() throws IllegalArgumentException {
		if (mWebView == null) {
			throw new IllegalArgumentException("WebView can not be null");
		}
		final WebSettings settings = mWebView.getSettings();
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);

		mWebView.setLongClickable(true);

		// on newer versions the long click listener is re-applied periodically
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mTouchListenerRunnable = new TouchListenerRunnable();
			mHandler.post(mTouchListenerRunnable);
		} else {
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes the long click, so the WebView's own long-press
					// handling does not run.
					return true;
				}
			});

		}

		// The retained value is a percentage, the unit setInitialScale takes; it is produced by
		// onRetainNonConfigurationInstance.
		if (getLastNonConfigurationInstance() != null)
			mWebView.setInitialScale((Integer) getLastNonConfigurationInstance());
	}

	class TouchListenerRunnable implements Runnable {
		@Override
		public void run() {
			mWebView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			mHandler.postDelayed(mTouchListenerRunnable, 500);
		}
	};

	@Override
	public Object onRetainNonConfigurationInstance() {
		// A scale of 1.5 becomes 150; the int cast truncates, so 1.257 becomes 125.
		return (int) (mWebView.getScale() * 100);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// if back button has been pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Lets the reader react to touches again when leaving with back; onPause sets the same
			// flag for every other exit.
			ReaderActivity.mReactOnTouchEvents = true;
		}
		// if search button has been pressed
		else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Consuming the search key keeps the platform search from opening over the article.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops the 500 ms reposting loop started in initWebView.
		mHandler.removeCallbacks(mTouchListenerRunnable);
		ReaderActivity.mReactOnTouchEvents = true;
	}

	@Override
	protected void onStop() {
		// Ends the analytics timed event named reader_open_text.
		FlurryAgent.endTimedEvent("reader_open_text");
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activity_article_close_button) {
			setResult(RESULT_OK);
			finish();
		} else if (v.getId() == R.id.activity_article_increase_button) {
			mWebView.zoomIn();
		} else if (v.getId() == R.id.activity_article_decrease_button) {
			mWebView.zoomOut();
		} else if (v.getId() == R.id.activity_article_bookmark_button) {
			// The toggle decides from the stored state at click time, not from the button's
			// background.
			if (!SelriNoApplication
					.getDatabaseAdapter()
					.isResourceBookmarked(
							SelriNoApplication.getReaderActivity()
									.getDocument().mId, mResourceId)) {
				// The bookmark records the resource id, its path from the extras, the HTML
				// resource type and the source type; the button is switched right away, before the
				// task finishes.
				new AddBookmarkTask(
						SelriNoApplication.getReaderActivity()
								.getDocument(),
						new Bookmark(
								mResourceId,
								getIntent()
										.getExtras()
										.getString(
												"com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath"),
								Constants.RESOURCE_TYPE_HTML, mSourceType), this)
						.execute();
				mBookmarkButton
						.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
			} else {
				// Removal runs on the UI thread without a task, so the reader's adapter is
				// refreshed here rather than in postTaskFinished.
				SelriNoApplication.getDatabaseAdapter()
						.deleteResourceBookmark(
								SelriNoApplication.getReaderActivity()
										.getDocument().mId, mResourceId);
				SelriNoApplication.getReaderActivity().mAdapter
						.notifyDataSetChanged();
				mBookmarkButton
						.setBackgroundResource(R.drawable.reader_button_setbookmark_selector);
			}
		}

	}

	@Override
	public void preTask() {

	}

	@Override
	public void postTaskFinished(Integer result, boolean needToShowAlert) {
		// Refreshes the reader's list once AddBookmarkTask has finished; the result and the alert
		// flag are ignored.
		SelriNoApplication.getReaderActivity().mAdapter
				.notifyDataSetChanged();

	}
}
