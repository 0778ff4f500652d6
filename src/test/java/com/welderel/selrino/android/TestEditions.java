package com.welderel.selrino.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/** Shared setup: editions downloaded and bookmarks added the way the app does it. */
public final class TestEditions {

	/** Syncs the kiosk and downloads the editions from the stand-in server, as TitleActivity queues a bought one. */
	public static void download(final String... ids) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PublisherServer.start();
		PublisherServer.reset();
		// a fresh process: the app's singletons of an earlier test in this JVM hold its application
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		SelriNoApplication.getParseProfileTask().startDownload();
		await(() -> LoginHelper.getInstance().isLoggedIn()
				&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
		for (String id : ids) {
			PublisherServer.markPurchased(LoginHelper.getInstance().getLoginName(), id);
			DownloadManager.getInstance().addLowPrioDownload(id, new PrepareMagTask(false,
					SelriNoApplication.getDatabaseAdapter().getEmag(Long.valueOf(id)).uri, id));
		}
		await(() -> {
			for (String id : ids) {
				if (!FileHelper.isEmagDownloaded(Long.valueOf(id))) {
					return false;
				}
			}
			return true;
		});
	}

	/** Adds a bookmark on that page as the reader does (AddBookmarkTask; null bookmarks the page). */
	public static void bookmark(long id, int page, Bookmark bookmark) {
		String root = FileHelper.getFullPath("content/" + id + "/");
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(1, root + "emag.db");
		try {
			Document document = DocumentFactory.getInstance().createDocument(db, id, root);
			document.setCurrentPageNumber(page);
			assertTrue(new AddBookmarkTask(document, bookmark, null).execute().get() > 0);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the item of that text in a CustomMenu and lets its click run. */
	public static void clickMenuItem(View menu, String text) {
		ArrayList<View> found = new ArrayList<View>();
		menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	/** Touches the middle of the view for that long (ms) as a finger would, then lets the looper run. */
	public static void touch(View view, long ms) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Draws the activity's window into target/<name>.png, to look at. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Runs the main looper until done holds (20 s at most). */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
