package com.welderel.selrino.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Shared setup of the reader tests: an edition on the device, the kiosk's intent, the surface, fingers. */
public final class TestReader {

	/**
	 * Edition 101-103 of the stand-in catalogue as PrepareMagTask leaves it after its download: the zip
	 * extracted by ZipHelper into content/<id>/, widgets decrypted, page images cut and page thumbnails
	 * in generated/; registered as a bought edition as the catalogue sync and the download register it.
	 */
	public static void install(String id) throws Exception {
		// Bought editions are stored with "Yes", previews with "No".
		String root = unpack("editions/" + id, id, "Yes");
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(3, root + "emag.db");
		Document document = DocumentFactory.getInstance().createDocument(db, Long.valueOf(id), root);
		// Pages are numbered from 1 up to and including mPages.length.
		for (int page = 1; page <= document.mPages.length; page++) {
			Cursor images = SelriNoApplication.getDatabaseAdapter().getPageResources(db, page);
			Page p = document.getPage(page, false);
			PrepareMagTask.generateLocalImage(images, p.getBitmap(), root + "generated/");
			// Each page's bitmap and cursor are released before the next page is opened, so only
			// one page is held at a time.
			p.deinitialize();
			images.close();
		}
		db.close();
		// Reached by reflection, with the edition root as its only argument.
		ReflectionHelpers.callInstanceMethod(new PrepareMagTask(false, "", id), "generateScaledPagesImages",
				ReflectionHelpers.ClassParameter.from(String.class, root));
	}

	/** The preview of an unbought edition as PrepareMagTask leaves it: extracted to content/preview_<id>/. */
	public static void installPreview(String id) throws Exception {
		unpack("previews/" + id, id, "No");
	}

	private static String unpack(String folder, String id, String purchased) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Emag emag = new Emag();
		emag.original_id = Long.parseLong(id);
		emag.titleName = emag.issueName = "Issue " + id;
		emag.publisherName = "publisher";
		emag.releaseDate = "1704067200";
		emag.coverUrl = "edition_" + id + ".png";
		emag.purchased = purchased;
		emag.lastOpenedPageNumber = 1;
		emag.emagRoot = FileHelper.getFullPath("content/" + id);
		// An upsert, so installing the same id twice updates the row rather than adding another.
		SelriNoApplication.getDatabaseAdapter().upsertEmag(emag);

		File zip = new File(FileHelper.getFullPath("downloads/"), id + ".zip");
		zip.getParentFile().mkdirs();
		// Relative to the working directory, so the tests must run from the module root.
		File dir = new File("stubs/server/catalogue/" + folder);
		// The folder is zipped first so that extraction goes through ZipHelper, as after a
		// download.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
				// Entry names are relative to the folder: for example
				// stubs/server/catalogue/editions/101/emag.db becomes emag.db.
				out.putNextEntry(new ZipEntry(dir.toPath().relativize(f.toPath()).toString()));
				out.write(Files.readAllBytes(f.toPath()));
			}
		}
		// Previews are extracted to content/preview_<id>, editions to content/<id>.
		String root = FileHelper.getFullPath("content/" + (folder.startsWith("previews") ? "preview_" : "") + id);
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipHelper.uncompressEntry(zipFile, e.nextElement(), root);
			}
		}
		zip.delete();
		// Only after extraction, once the widget files are on disk.
		PrepareMagTask.decryptWidgets(root);
		return root;
	}

	/** The profile's settings page_turn and hotzones_icon, stored where ParseProfileTask stores them. */
	public static void settings(String pageTurn, String hotzonesIcon) {
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(SelriNoApplication.getApplicationInstance(),
				SharedPreferencesHelper.SHARED_PREFERENCES);
		prefs.putString(SharedPreferencesHelper.ANIMATION_TYPE, pageTurn);
		prefs.putString(SharedPreferencesHelper.BUTTON_OVERLAYS_DISPLAY_MODE, hotzonesIcon);
	}

	/** The kiosk (created, not resumed: no sync) opening the edition as a tap on its cover does. */
	public static ActivityController<TitleActivity> kiosk() {
		// Set before create, so the kiosk is built without the splash.
		SelriNoApplication.setShowSplash(false);
		return Robolectric.buildActivity(TitleActivity.class).create();
	}

	public static Intent openEmagIntent(TitleActivity kiosk, String id, boolean reopen) {
		kiosk.openEmag(id, reopen);
		// The record of the activity started for a result is discarded; the plain start that
		// follows is returned as the reader's intent.
		shadowOf(kiosk).getNextStartedActivityForResult();
		return shadowOf(kiosk).getNextStartedActivity();
	}

	/** Opens the reader from the kiosk and gives it its surface, drawn until the page shows. */
	public static ActivityController<ReaderActivity> open(String id) {
		return open(openEmagIntent(kiosk().get(), id, false));
	}

	public static ActivityController<ReaderActivity> open(Intent intent) {
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
		surface(reader.get());
		return reader;
	}

	/** What the system does when the reader's surface gets its size. */
	public static void surface(ReaderActivity reader) {
		ReaderView view = reader.mReaderView;
		// Every callback registered on the reader's surface holder gets the view's current size,
		// so the view must already be laid out.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		}
		frames(reader, 600);
	}

	/**
	 * Frames for the given time, one each 20 ms: the surface's as ViewThread draws them (doDraw,
	 * updateStatus) and the window's at the looper's time (the context menu lays out its icons and
	 * view animations end as they are drawn). The states time their animations and gestures by the
	 * wall clock, the gesture detector by the looper's.
	 */
	public static void frames(ReaderActivity reader, long millis) {
		ReaderView view = reader.mReaderView;
		View decor = reader.getWindow().getDecorView();
		// Both bitmaps are reused for every frame; a view that is not laid out makes createBitmap
		// throw.
		Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap window = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// Runs from 0 to millis inclusive in 20 ms steps, so 600 ms gives 31 frames.
		for (long t = 0; t <= millis; t += 20) {
			long start = System.currentTimeMillis();
			view.doDraw(new Canvas(frame));
			view.updateStatus();
			// The decor's drawing time is set to the looper clock, so view animations advance with
			// it.
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(new Canvas(window));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				// Tops each frame up to 20 ms of wall time, with at least 1 ms: a 7 ms draw is
				// followed by a 13 ms sleep, so both clocks move at about the same rate.
				Thread.sleep(Math.max(1, 20 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A screenshot as the screen composes it: the window, the surface's frame, the views over the surface; PNG under target/. */
	public static Bitmap screenshot(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		decor.draw(canvas);
		if (activity instanceof ReaderActivity) {
			ReaderActivity reader = (ReaderActivity) activity;
			ViewGroup frame = reader.mActivityReaderLayout;
			// From the reader view to the last child, in stacking order, so the views over the
			// surface land on top of its frame.
			for (int i = frame.indexOfChild(reader.mReaderView); i < frame.getChildCount(); i++) {
				View child = frame.getChildAt(i);
				int[] at = new int[2];
				child.getLocationInWindow(at);
				canvas.save();
				canvas.translate(at[0], at[1]);
				if (child == reader.mReaderView) {
					// A surface's content is not part of the window's drawing, so it comes from
					// doDraw.
					reader.mReaderView.doDraw(canvas);
				} else if (child.getVisibility() == View.VISIBLE) {
					child.draw(canvas);
				}
				canvas.restore();
			}
		}
		new File("target/screenshots").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return shot;
	}

	/** One finger (or two) on the screen at the clock's time, as the window hands it to its views. */
	public static void touch(Activity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		// Marked as touchscreen input, as a real finger's events are.
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	public static void touch(Activity activity, int action, float x1, float y1, float x2, float y2) {
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[0].id = 0;
		props[1].id = 1;
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		coords[0].x = x1;
		coords[0].y = y1;
		coords[1].x = x2;
		coords[1].y = y2;
		// Two pointers with ids 0 and 1; a second finger's action must carry its pointer index,
		// such as ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT).
		MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap, given time to be confirmed as single. */
	public static void tap(ReaderActivity reader, float x, float y) {
		touch(reader, MotionEvent.ACTION_DOWN, x, y);
		touch(reader, MotionEvent.ACTION_UP, x, y);
		// 800 ms is well past the gesture detector's double-tap timeout, so the tap is confirmed
		// as a single tap.
		frames(reader, 800);
	}

	/** A finger held still until the long press fires, then lifted. */
	public static void longPress(ReaderActivity reader, float x, float y) {
		touch(reader, MotionEvent.ACTION_DOWN, x, y);
		// Held 700 ms, which is past the long-press timeout.
		frames(reader, 700);
		touch(reader, MotionEvent.ACTION_UP, x, y);
		frames(reader, 400);
	}

	/** A quick swipe by dx, dy (dx < 0: to the left), from the middle of the page. */
	public static void fling(ReaderActivity reader, float dx, float dy) {
		// Starts half the swipe back from the centre, so the swipe is centred: dx = -400 on a 480
		// px view runs from x 440 to x 40.
		float x = reader.mReaderView.getWidth() / 2f - dx / 2, y = reader.mReaderView.getHeight() / 2f - dy / 2;
		touch(reader, MotionEvent.ACTION_DOWN, x, y);
		// Three events with no time between them give a high velocity, which is what makes this a
		// fling.
		touch(reader, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(reader, MotionEvent.ACTION_UP, x + dx, y + dy);
		frames(reader, 800);
	}

	/** A slow drag by dx from fromX, released. */
	public static void drag(ReaderActivity reader, float fromX, float dx) {
		hold(reader, fromX, dx);
		release(reader, fromX + dx);
	}

	public static void release(ReaderActivity reader, float x) {
		touch(reader, MotionEvent.ACTION_UP, x, reader.mReaderView.getHeight() / 2f);
		frames(reader, 800);
	}

	/** A finger put down at fromX and moved slowly by dx, still held. */
	public static void hold(ReaderActivity reader, float fromX, float dx) {
		float y = reader.mReaderView.getHeight() / 2f;
		touch(reader, MotionEvent.ACTION_DOWN, fromX, y);
		// Eleven moves 40 ms apart; at i = 10 the finger reaches fromX + dx.
		for (int i = 0; i <= 10; i++) {
			frames(reader, 40);
			touch(reader, MotionEvent.ACTION_MOVE, fromX + dx * i / 10, y);
		}
		frames(reader, 40);
	}

	/** Back from an activity the reader started over itself. */
	public static void back(ActivityController<ReaderActivity> reader) {
		// The surface stays in place, so only frames follow the lifecycle calls.
		reader.pause().stop().restart().start().resume();
		frames(reader.get(), 600);
	}

	/** The device turned: new qualifiers, the configuration change, the surface's new size. */
	public static void rotate(ActivityController<ReaderActivity> reader, String qualifiers) {
		// Qualifiers are set before the change so the new configuration carries them; the surface
		// comes last so it gets the size after re-layout.
		RuntimeEnvironment.setQualifiers(qualifiers);
		reader.configurationChange();
		shadowOf(Looper.getMainLooper()).idle();
		surface(reader.get());
	}
}
