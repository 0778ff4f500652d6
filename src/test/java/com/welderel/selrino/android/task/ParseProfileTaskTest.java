package com.welderel.selrino.android.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class ParseProfileTaskTest {

	@Before
	public void startServer() {
		// a device whose external storage is mounted, where FileHelper keeps covers and content
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PublisherServer.start();
		PublisherServer.reset();
	}

	@Test
	public void syncLogsInTheTemporaryUserStoresTheCatalogueAndTheStoredETagGets304() throws Exception {
		// as TitleActivity.onResume starts it
		SelriNoApplication.getParseProfileTask().startDownload();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return LoginHelper.getInstance().isLoggedIn()
						&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED;
			}
		});

		assertEquals("temp", LoginHelper.getInstance().getLoginType());
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		assertEquals(3, db.getAllEmags().getCount());
		Emag priced = db.getEmag(102);
		assertEquals(299, priced.price_value);
		assertEquals("No", priced.purchased);
		assertTrue(db.getEmag(103).previewUri.endsWith("/previews/103.zip"));
		assertEquals(3, db.getEmag(103).category_id);
		assertEquals("Spring", db.getCategory(2).name);
		assertEquals("All editions", db.getCategory(0).name);
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(SelriNoApplication.getApplicationInstance(),
				SharedPreferencesHelper.SHARED_PREFERENCES);
		assertEquals("Sample Magazine", prefs.getString(SharedPreferencesHelper.TITLE_META_TITLE_TEXT));
		assertNotNull(prefs.getString("server_version_hash"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return new File(FileHelper.getFullPath("downloads/101.png")).length() > 0;
			}
		});

		SelriNoApplication.getParseProfileTask().startDownload();
		final ParseProfileTask second = SelriNoApplication.getParseProfileTask();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return second.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		assertEquals(304, (int) ReflectionHelpers.getField(second, "mStatusCode"));
		assertEquals(3, db.getAllEmags().getCount());
	}

	private static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
