/*
 * Runs SplashAsyncTask's background step directly on the test thread, with external storage
 * reported as mounted, and checks that it returns -1. It then checks that two generated images
 * under content/1, a page image and a numbered resource image, decrypt to the expected heights.
 */
package com.welderel.selrino.android.task;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.io.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplashAsyncTaskTest {

	/**
	 * Gives SplashAsyncTask the Activity and IAsyncTaskCallback it is built with; both callbacks
	 * are empty because the test calls doInBackground itself.
	 */
	public static class HostActivity extends Activity implements IAsyncTaskCallback {
		public void preTask() {
		}

		public void postTaskFinished(Integer result, boolean showHelpEmag) {
		}
	}

	@Test
	public void unpackedHelpEditionGetsThumbnailsAndItsCutImage() {
		// Set before the activity and task are built, so both see mounted storage from the start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().get();

		assertEquals(Integer.valueOf(-1), new SplashAsyncTask(activity).doInBackground(false));

		String root = FileHelper.getFullPath("content/1");
		// The path is joined as given, so it relies on getFullPath ending the folder with a
		// separator.
		assertEquals(120, BitmapLoader.getDecryptedBitmap(root + "generated/p4.png").getHeight());
		// resource 15 of help.emag: type 1, source 3, a 480x300 hotzone on page 3
		assertEquals(300, BitmapLoader.getDecryptedBitmap(root + "generated/15.png").getHeight());
	}
}
