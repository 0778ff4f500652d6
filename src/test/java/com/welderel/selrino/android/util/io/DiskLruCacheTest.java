/*
 * Checks that a bitmap put into FileHelper's cache can still be read after the memory cache is
 * cleared and FileHelper is initialised again. The height and one pixel must match what was
 * written.
 */
package com.welderel.selrino.android.util.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskLruCacheTest {

	@Test
	public void bitmapsOutliveTheMemoryCacheAndARestart() {
		FileHelper.init(RuntimeEnvironment.getApplication());
		Bitmap bitmap = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		String key = "2131296400/mnt/sdcard/content/101/generated/page_1.png";

		FileHelper.addBitmapToCache(key, bitmap);
		FileHelper.clearMemoryCache();
		// The second init imitates a restart: the memory copy is already cleared, so the lookup
		// below must find the bitmap some other way.
		FileHelper.init(RuntimeEnvironment.getApplication());

		Bitmap cached = FileHelper.getBitmapFromCache(key);
		assertNotNull(cached);
		assertEquals(30, cached.getHeight());
		// A red 20x30 bitmap must come back 30 high and still red at (5, 5).
		assertEquals(Color.RED, cached.getPixel(5, 5));
	}
}
