package com.welderel.selrino.android.shop.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;

/**
 * In-app web page of a special interest: loads the WEBVIEW_URL extra, blocks the UI until the page
 * has finished loading and closes with its close button.
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		mWebView = (WebView) findViewById(R.id.activity_webview_web_view);
		// The pages may depend on scripts.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this page; the blocker goes once a page has finished loading.
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				SelriNoApplication.dismissUiBlocker();
			}
		});

		Button closeButton = (Button) findViewById(R.id.activity_webview_close_button);
		closeButton.setOnClickListener(this);

		// The blocker is set up and shown before loading starts, so onPageFinished always has one
		// to dismiss.
		SelriNoApplication.setUpUiBlocker(this);
		SelriNoApplication.showUiBlocker();
		mWebView.loadUrl(getIntent().getStringExtra("WEBVIEW_URL"));
	}

	@Override
	public void onClick(View v) {
		// Only the close button has this activity as its listener.
		if (v.getId() == R.id.activity_webview_close_button) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Closing before the page has loaded must not leave the blocker on this window.
		SelriNoApplication.dismissUiBlocker();
		super.onDestroy();
	}
}
