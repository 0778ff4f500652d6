package com.welderel.selrino.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.welderel.selrino.android.database.entity.internal.Emag;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stub.publisher.PublisherServer;

/** Shared test setup: a catalogue edition where a download leaves it, and the reader opened on it. */
public final class TestEditions {

	private TestEditions() {
	}

	/**
	 * Zips stubs/server/catalogue/editions/<id>, extracts it with ZipHelper into content/<id>/, does what
	 * PrepareMagTask does after extracting (widgets back to plain, images cut from the pages, page thumbnails)
	 * and registers the edition, purchased, with the catalogue's settings, as a sync would. Returns its root.
	 */
	public static String install(String id) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = new File("stubs/server/catalogue/editions/" + id);
		File zip = File.createTempFile("edition", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : Files.walk(folder.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
				out.putNextEntry(new ZipEntry(folder.toPath().relativize(file.toPath()).toString()));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		String root = FileHelper.getFullPath("content/" + id);
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
				ZipHelper.uncompressEntry(zipFile, e.nextElement(), root);
			}
		}
		PrepareMagTask.decryptWidgets(root);
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(3, root + "emag.db");
		Document document = DocumentFactory.getInstance().createDocument(db, Long.valueOf(id), root);
		for (int page = 1; page <= document.mPages.length; page++) {
			Page p = document.getPage(page, false);
			PrepareMagTask.generateLocalImage(SelriNoApplication.getDatabaseAdapter().getPageResources(db, page),
					p.getBitmap(), root + "generated/");
			p.deinitialize();
		}
		for (String page : SelriNoApplication.getDatabaseAdapter().getPagesUri(db, root)) {
			Bitmap b = BitmapLoader.getDecryptedBitmap(page);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			Bitmap.createScaledBitmap(b, (int) (b.getWidth() * PrepareMagTask.PAGE_IMAGE_SCALE),
					(int) (b.getHeight() * PrepareMagTask.PAGE_IMAGE_SCALE), true).compress(Bitmap.CompressFormat.PNG, 100, png);
			Files.write(new File(root + "generated/" + new File(page).getName()).toPath(), EncryptionHelper.decryptByteArray(png.toByteArray()));
		}
		db.close();
		Emag emag = new Emag();
		emag.original_id = Long.parseLong(id);
		emag.titleName = emag.issueName = "Edition " + id;
		emag.publisherName = "publisher";
		emag.releaseDate = "0";
		emag.coverUrl = "";
		emag.purchased = "Yes";
		emag.lastOpenedPageNumber = 1;
		emag.emagRoot = root;
		SelriNoApplication.getDatabaseAdapter().upsertEmag(emag);
		// the catalogue's settings, as the sync stores them
		SharedPreferencesHelper prefs = new SharedPreferencesHelper(SelriNoApplication.getApplicationInstance(),
				SharedPreferencesHelper.SHARED_PREFERENCES);
		prefs.putString(SharedPreferencesHelper.ANIMATION_TYPE, SharedPreferencesHelper.ANIMATION_SHIFT);
		prefs.putString(SharedPreferencesHelper.BUTTON_OVERLAYS_DISPLAY_MODE, "single");
		return root;
	}

	/** Opens the reader on an installed edition with the Intent TitleActivity.openEmag builds, and draws its first frame. */
	public static ActivityController<ReaderActivity> openReader(String id) {
		AbstractBaseState.mIsPreview = false;
		Intent intent = new Intent(SelriNoApplication.getApplicationInstance(), ReaderActivity.class);
		intent.putExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.reopen", false);
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_URI", FileHelper.getFullPath("content/" + id));
		intent.putExtra("com.welderel.android.selrino.DOCUMENT_ID", id);
		// a new process: the surface size is unknown until the view thread's first frame records it
		ReaderStateHelper.getInstance().mWidth = 0;
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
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
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
			// an earlier test of this JVM set it
		}
	}

	/** Runs the main looper until done holds (background tasks finish on their own threads), at most 20 s. */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			Assert.assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
