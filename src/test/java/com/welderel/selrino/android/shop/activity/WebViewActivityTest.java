/*
 * Checks that WebViewActivity loads the URL passed in its WEBVIEW_URL extra, keeps the app-wide UI
 * blocker shown until the page has finished, and finishes when its close button is clicked.
 */
package com.welderel.selrino.android.shop.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Test
	public void loadsTheInterestsPageBehindTheBlockerAndCloses() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("WEBVIEW_URL", "https://localhost/interest.html");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.activity_webview_web_view);

		// Robolectric's WebView shadow only records the URL it was asked to load, so the blocker
		// is still visible at this point.
		assertEquals("https://localhost/interest.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(SelriNoApplication.isUiBlockerVisible());
		// The shadow never finishes a page, so the test calls onPageFinished on the registered
		// client itself, and that call hides the blocker.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://localhost/interest.html");
		assertFalse(SelriNoApplication.isUiBlockerVisible());

		activity.findViewById(R.id.activity_webview_close_button).performClick();
		assertTrue(activity.isFinishing());
	}
}
