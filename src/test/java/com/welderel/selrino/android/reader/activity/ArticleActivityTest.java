/*
 * Drives an article from the reader to its screen. It extracts edition 101, opens the reader, and
 * calls launchArticleActivity with the text hotzone of resource 11, as a tap does. The Intent that
 * call starts carries the parsed HTML, whose heading and image sources are checked. The local
 * image is read back through the content resolver. ArticleActivity is then built from that same
 * Intent, and its zoom, bookmark and close buttons are clicked in turn. ZoomingWebView stands in
 * for Robolectric's web view shadow so that zoom clicks leave a scale to check.
 */
package com.welderel.selrino.android.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.WebView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.entity.ViewHotzone;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ArticleActivityTest.ZoomingWebView.class)
public class ArticleActivityTest {

	/** Robolectric's web view does not zoom: this one keeps the scale its zoom calls set. */
	@Implements(WebView.class)
	public static class ZoomingWebView extends ShadowWebView {
		/**
		 * Starts at 1 for each web view; zoomIn multiplies by 1.25 and zoomOut divides by it, so
		 * one in and two out give 1.25 / 1.25 / 1.25 = 0.8.
		 */
		float mScale = 1;

		@Implementation
		protected boolean zoomIn() {
			mScale *= 1.25f;
			return true;
		}

		@Implementation
		protected boolean zoomOut() {
			mScale /= 1.25f;
			return true;
		}
	}

	@Test
	public void textHotzoneShowsTheDecryptedArticleWithItsImagesZoomsBookmarksAndCloses() throws Exception {
		String root = TestEditions.extract("101");
		ReaderActivity reader = TestEditions.openReader("101").get();
		// what CustomGestureListener does for the tapped text hotzone of resource 11
		ViewHotzone zone = SelriNoApplication.getDatabaseAdapter().getResourceDetailsForContextMenu(11);
		reader.launchArticleActivity(zone.mContent, zone.mResourceId, zone.mSourceId);
		Intent intent = shadowOf(reader).getNextStartedActivity();

		String html = intent.getStringExtra(ReaderActivity.INTENT_KEY_PARSED_HTML_DATA);
		assertTrue(html, html.contains("<h1>The harbour lighthouse</h1>"));
		// Local images point at the provider's content URI followed by the extracted root's
		// absolute path, while the remote image keeps its https URL.
		assertTrue(html, html.contains("src=\"content://com.welderel.selrino.android.localfile" + root + "images/photo_a.png\""));
		assertTrue(html, html.contains("src=\"https://localhost:8443/images/remote_101.png\""));
		// the local image loads through the local-file provider, as the web view asks for it
		Matcher src = Pattern.compile("src=\"(content://[^\"]+)\"").matcher(html);
		// The first content URI in the HTML is the local photo; find must succeed before group(1)
		// is read.
		assertTrue(src.find());
		try (InputStream in = reader.getContentResolver().openInputStream(Uri.parse(src.group(1)))) {
			Bitmap image = BitmapFactory.decodeStream(in);
			// A decode failure would leave image null and fail here; the photo must decode at 320
			// pixels wide.
			assertEquals(320, image.getWidth());
		}

		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		WebView webView = (WebView) article.findViewById(R.id.activity_article_web_view);
		// The activity loads exactly the HTML the Intent carried, with no further rewriting.
		assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);

		ZoomingWebView zoom = Shadow.extract(webView);
		article.findViewById(R.id.activity_article_increase_button).performClick();
		assertEquals(1.25f, zoom.mScale, 0.001f);
		article.findViewById(R.id.activity_article_decrease_button).performClick();
		article.findViewById(R.id.activity_article_decrease_button).performClick();
		assertEquals(0.8f, zoom.mScale, 0.001f);

		article.findViewById(R.id.activity_article_bookmark_button).performClick();
		// The bookmark is stored off the main thread, so the check is polled through
		// TestEditions.await, which idles the main looper until it holds or 20 s pass.
		TestEditions.await(() -> SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 11));
		String refHtml = SelriNoApplication.getDatabaseAdapter().getBookmarks(101).get(0).get(0).ref_html;
		// The stored reference HTML keeps the article's image centred and still addressed through
		// the provider URI.
		assertTrue(refHtml, refHtml.contains("<center><img src=\"content://com.welderel.selrino.android.localfile" + root + "images/photo_a.png\" />"));
		article.findViewById(R.id.activity_article_bookmark_button).performClick();
		// The second click removes the bookmark and is checked at once, without waiting, so the
		// removal is done before performClick returns.
		assertFalse(SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(101, 11));

		article.findViewById(R.id.activity_article_close_button).performClick();
		assertTrue(article.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(article).getResultCode());
	}
}
