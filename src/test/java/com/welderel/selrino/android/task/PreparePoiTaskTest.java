/*
 * Tests of the POI download run by sync(). The data arrives as downloads/poi.zip and is unpacked
 * under content/poi; status 3 marks success and -1 failure. The tests also check that a newer
 * timestamp in the profile fetches the data again, and that a broken or failed download is
 * retried. Each test waits with awaitPoiTask until the POI row exists and the low-priority
 * download with id -1 has left the queue.
 */
package com.welderel.selrino.android.task;

import static com.welderel.selrino.android.TestEditions.await;
import static com.welderel.selrino.android.TestEditions.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.TestEditions;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import stub.publisher.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class PreparePoiTaskTest {

	private final DatabaseAdapter mDb = SelriNoApplication.getDatabaseAdapter();
	private final File mPoiDb = new File(FileHelper.getFullPath("content/poi/poi.sqlite3"));

	@Before
	public void install() throws Exception {
		// Runs TestEditions.install() before every test, so each test begins from the same
		// installed setup.
		TestEditions.install();
	}

	@Test
	public void aSyncFetchesThePoiDataIntoContentPoiAndANewerTimestampFetchesItAgain() throws Exception {
		sync();
		awaitPoiTask();
		assertEquals(3, mDb.getPoi().mStatus);
		assertTrue(mPoiDb.length() > 0);
		assertNotNull(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("content/poi/images/1.png")));
		// After a successful unpack the downloaded zip no longer exists.
		assertFalse(new File(FileHelper.getFullPath("downloads/poi.zip")).exists());
		long timestamp = mDb.getPoi().mTimestamp;

		// the publisher changes a picture: the profile names a newer timestamp
		File picture = new File("stubs/server/catalogue/poi/images/5.png");
		// The file times are in milliseconds and the stored timestamp is multiplied by 1000, so
		// the picture becomes 60 timestamp units newer. The finally block restores the time so
		// later tests see the stub unchanged.
		long modified = picture.lastModified();
		picture.setLastModified((timestamp + 60) * 1000);
		// The marker sits beside poi.sqlite3; its absence after the second sync shows that the old
		// content was removed before the new data was unpacked.
		File mark = new File(mPoiDb.getParentFile(), "mark");
		mark.createNewFile();
		try {
			sync();
			awaitPoiTask();
		} finally {
			picture.setLastModified(modified);
		}
		assertFalse(mark.exists());
		assertEquals(3, mDb.getPoi().mStatus);
		assertEquals(timestamp + 60, mDb.getPoi().mTimestamp);
		assertTrue(mPoiDb.length() > 0);
	}

	@Test
	public void aFailedDownloadEndsInMinusOneAndIsRetriedOnTheNextSync() throws Exception {
		// the first try and its four retries break off halfway
		PublisherServer.failNextDownloads(100);
		sync();
		awaitPoiTask();
		assertEquals(-1, mDb.getPoi().mStatus);
		assertFalse(mPoiDb.exists());

		// Zero turns the failures off again, and the next sync must fetch the data to status 3.
		PublisherServer.failNextDownloads(0);
		sync();
		awaitPoiTask();
		assertEquals(3, mDb.getPoi().mStatus);
		assertTrue(mPoiDb.length() > 0);
	}

	@Test
	public void aFullLengthZipThatDoesNotUnpackIsFetchedAgainOnTheRetry() throws Exception {
		sync();
		awaitPoiTask();
		String uri = mDb.getPoi().mUri;
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		// A zero-filled array as long as the real file: a length check would pass it, but it does
		// not unpack.
		byte[] broken = new byte[connection.getContentLength()];
		connection.disconnect();
		Files.write(new File(FileHelper.getFullPath("downloads/poi.zip")).toPath(), broken);

		// Queued directly with id -1, the same id awaitPoiTask watches; the task must fetch the
		// zip again and reach status 3.
		DownloadManager.getInstance().addLowPrioDownload(-1L, new PreparePoiTask(uri, 0));
		awaitPoiTask();
		assertEquals(3, mDb.getPoi().mStatus);
	}

	@Test
	public void withoutExternalStorageThePoiDataEndsInMinusOne() throws Exception {
		// With external storage unmounted the task cannot finish and the status must be -1.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		sync();
		awaitPoiTask();
		assertEquals(-1, mDb.getPoi().mStatus);
	}

	/** Waits until the POI task and its retries have left the download queue. */
	private void awaitPoiTask() throws Exception {
		// Checking getPoi() first keeps the wait from ending before the sync has created the POI
		// row, when the queue is still empty.
		await(() -> mDb.getPoi() != null && !DownloadManager.getInstance().isLowPrioDownloadInQueue(-1L));
	}
}
