package com.welderel.selrino.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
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
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.AddBookmarkTask;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/** Shared test setup: the app installed and started as on a device, editions downloaded or extracted and bookmarks added the way the app does it. */
public final class TestEditions {

	/**
	 * An install on a device with external storage and the stand-in server running: the manifest's
	 * permissions granted, and the process-wide singletons a new process would build afresh.
	 */
	public static void install() throws Exception {
		// Mounted before any app code runs, so code that checks external storage finds it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// Grants exactly the permissions the manifest requests, so the list never has to be kept
		// in step here.
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		// a device with the Maps add-on, which reports it as a system shared library
		shadowOf(app.getPackageManager()).addSystemSharedLibraryName("com.google.android.maps");
		// start() also hands back the server's base URL (see serveRemoteImages); reset() follows
		// it so each test starts from the same server state.
		PublisherServer.start();
		PublisherServer.reset();
		// no process outlives its app: a sync that an earlier test left running ends unheard
		SelriNoApplication.getParseProfileTask().cancel(true);
		// The singletons are swapped for fresh instances through their static field, since
		// getInstance would otherwise keep the login and download queue of an earlier test.
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		SelriNoApplication.setShowSplash(true);
		// A new, unstarted task: sync() and download() start this one, and synced() reads its
		// status.
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		// Static on TitleActivity, so edition states would otherwise carry over between tests in
		// the same JVM.
		TitleActivity.mEditionStates.clear();
	}

	/** Opens the manifest's MAIN/LAUNCHER activity as a launcher does. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The launcher activity is resolved from the manifest rather than named here; NEW_TASK is
		// set as a launcher sets it.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
		return open(main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The activity from started last comes to the front, as the system does it. */
	public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) throws Exception {
		// Read before pausing; this takes the intent off the queue, and if nothing was started
		// open() fails on the missing component.
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		from.pause().stop();
		return open(next);
	}

	/** top has finished: its result goes to below, which comes back to the front. */
	public static void back(ActivityController<? extends Activity> below, ActivityController<? extends Activity> top) {
		// Order matters: top is destroyed first, and below gets the result after restart and
		// before resume, as onActivityResult runs before onResume.
		top.pause().stop().destroy();
		below.restart();
		shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
		below.resume();
	}

	private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		// The intent must name a component; setup() takes the activity through create, start and
		// resume.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Runs what the main looper has due (its clock stands still) until done holds; 20 s at most. */
	public static void await(Callable<Boolean> done) throws Exception {
		// Wall-clock deadline, not looper time: background threads such as AsyncTask and downloads
		// move with real time, while the looper's clock stands still.
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			// Checked before each pass, so a condition that never holds fails after about 20 s.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// Between passes the background threads get time to post their results to the main
			// looper.
			Thread.sleep(20);
		}
	}

	/** Lets the main looper's clock run on. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The app's shared preferences. */
	public static SharedPreferencesHelper prefs() {
		return new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), SharedPreferencesHelper.SHARED_PREFERENCES);
	}

	/** The sync has ended and no cover download is left. */
	public static boolean synced() {
		// Both must hold: the sync task can finish while cover downloads it queued are still
		// running.
		return SelriNoApplication.getParseProfileTask().getStatus() == android.os.AsyncTask.Status.FINISHED
				&& !(Boolean) ReflectionHelpers.getField(DownloadManager.getInstance(), "mIsDownloadRunning");
	}

	/** Syncs with the stand-in server as TitleActivity.onResume starts it, and waits for it and its downloads. */
	public static void sync() throws Exception {
		SelriNoApplication.getParseProfileTask().startDownload();
		await(TestEditions::synced);
	}

	/** Syncs the kiosk and downloads the editions from the stand-in server, as TitleActivity queues a bought one. */
	public static void download(final String... ids) throws Exception {
		install();
		SelriNoApplication.getParseProfileTask().startDownload();
		// Login is awaited as well as the task's end, so getLoginName below gives the synced
		// account.
		await(() -> LoginHelper.getInstance().isLoggedIn()
				&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
		for (String id : ids) {
			// Marked bought under this login before its download is queued.
			PublisherServer.markPurchased(LoginHelper.getInstance().getLoginName(), id);
			// The edition's uri comes from the database the sync filled, so every id must be in
			// the synced catalogue.
			DownloadManager.getInstance().addLowPrioDownload(id, new PrepareMagTask(false,
					SelriNoApplication.getDatabaseAdapter().getEmag(Long.valueOf(id)).uri, id));
		}
		await(() -> {
			for (String id : ids) {
				// Done only when every id is on disk; with no ids the wait ends at once.
				if (!FileHelper.isEmagDownloaded(Long.valueOf(id))) {
					return false;
				}
			}
			return true;
		});
	}

	/** Adds a bookmark on that page as the reader does (AddBookmarkTask; null bookmarks the page). */
	public static void bookmark(long id, int page, Bookmark bookmark) {
		// Ends in a slash: emag.db and the document root are appended to it without a separator.
		String root = FileHelper.getFullPath("content/" + id + "/");
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(1, root + "emag.db");
		try {
			Document document = DocumentFactory.getInstance().createDocument(db, id, root);
			document.setCurrentPageNumber(page);
			// get() blocks until the task ends, and its result must be above 0.
			assertTrue(new AddBookmarkTask(document, bookmark, null).execute().get() > 0);
		} catch (Exception e) {
			// Checked exceptions from the task become test failures, so callers need no throws
			// clause.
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
		// Down and up share their down time and position, so the view sees a single press held for
		// ms on the looper clock.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// 500 ms more lets the click or long-press work the release posted run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Draws the activity's window into target/<name>.png, to look at. */
	public static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The window must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory, and target/ must already exist.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A catalogue edition as its download leaves it (TestReader.install), with the catalogue's settings; returns its root. */
	public static String extract(String id) throws Exception {
		TestReader.install(id);
		// page_turn becomes the shift animation and hotzones_icon becomes "single".
		TestReader.settings(SharedPreferencesHelper.ANIMATION_SHIFT, "single");
		return FileHelper.getFullPath("content/" + id);
	}

	/** Opens the reader on an installed edition with the Intent TitleActivity.openEmag builds, and draws its first frame. */
	public static ActivityController<ReaderActivity> openReader(String id) {
		// Static, so a value left by an earlier test would carry over; it is cleared before the
		// reader is built.
		AbstractBaseState.mIsPreview = false;
		Intent intent = new Intent(SelriNoApplication.getApplicationInstance(), ReaderActivity.class);
		// Literal extra keys, which must match the ones ReaderActivity reads.
		intent.putExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.reopen", false);
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_URI", FileHelper.getFullPath("content/" + id));
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_ID", id);
		// a new process: the surface size is unknown until the view thread's first frame records it
		ReaderStateHelper.getInstance().mWidth = 0;
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		// Drawn directly, since no view thread runs here to draw the first frame.
		reader.get().mReaderView.doDraw(new Canvas());
		return reader;
	}

	/** The reader's toolbar button with this id that the user sees: in the switcher when the toolbar is split. */
	public static View toolbarButton(ReaderActivity reader, int id) {
		View switcher = reader.findViewById(R.id.activity_reader_toolbar_switcher_buttons);
		return (switcher.getVisibility() == View.VISIBLE ? switcher : reader.findViewById(R.id.activity_reader_toolbar_buttons_area)).findViewById(id);
	}

	/**
	 * The edition's remote images name the main port's server (https://localhost:8443/): points them at
	 * this run's stand-in server, as the app's database API can, and lets the JVM fetch them as Android does.
	 */
	public static void serveRemoteImages(String root) {
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(3, root + "emag.db");
		// Replaced throughout every resource's content; the replacement is the running server's
		// base URL, as returned by start().
		db.execSQL("UPDATE resource SET content = replace(content, ?, ?)", new Object[] { "https://localhost:8443/", PublisherServer.start() });
		db.close();
		androidUrlContent();
	}

	/**
	 * Android's URLConnection.getContent() hands back the response stream for any type; the JVM's turns
	 * an image into an AWT image source. Makes the JVM answer as Android does.
	 */
	private static void androidUrlContent() {
		try {
			// The JVM accepts this factory once; a second call throws an Error, which is caught
			// below.
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// an earlier test of this JVM set it
		}
	}
}
