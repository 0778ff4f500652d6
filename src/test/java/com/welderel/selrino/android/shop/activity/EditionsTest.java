/*
 * Drives the kiosk TitleActivity under Robolectric as a user would: it taps grid cells, presses
 * details buttons and answers dialogs. Between actions, await steps the main looper until the
 * grid, the files on disk or the database show the expected result. freshInstall resets
 * PublisherServer, swaps in new DownloadManager and LoginHelper singletons and clears
 * TitleActivity's static edition states, so one test's state can't satisfy another's asserts.
 * start must run before any helper that reads mActivity or the grid. PublisherServer's
 * holdDownloads and failNextDownloads switches let a test catch a download in a chosen state or
 * make it break.
 */
package com.welderel.selrino.android.shop.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.task.ILoginHelperCallback;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/** The editions' jobs as a user does them in the kiosk, against the stand-in publisher server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h960dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionsTest {

	/**
	 * The account logIn signs in with, and the one markPurchased credits purchases to, so the
	 * server and the app refer to the same profile.
	 */
	private static final String READER = "reader@publisher.example";

	/**
	 * Set by start; every helper that finds a view reads it, so start must run before tap, click,
	 * text, cell or watch.
	 */
	private TitleActivity mActivity;
	/** each edition's titles in the grid, as they changed while watched */
	private final Map<String, List<String>> mTitles = new HashMap<String, List<String>>();

	@Before
	public void freshInstall() {
		// Downloads are written to external storage, so it must report mounted;
		// withoutExternalStorageADownloadFailsAndIsGivenUp unmounts it later, after start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both permissions are granted before any activity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The server is started, then reset, before the kiosk exists, so the first sync already
		// sees the server's starting data.
		PublisherServer.start();
		PublisherServer.reset();
		// the app's singletons as at a first start, holding this test's application
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		// LoginHelper gets the same treatment as DownloadManager, so no login from an earlier test
		// is still in place.
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		// A new ParseProfileTask, so the status checks below see this test's profile fetches and
		// not one left by another test.
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		// With the splash on, start's wait for the splash view to be gone is a real step of the
		// launch.
		SelriNoApplication.setShowSplash(true);
		// mEditionStates is static and outlives a test; without clearing it, an earlier test's
		// state for 101 or 102 could pass the state asserts here.
		TitleActivity.mEditionStates.clear();
		// the category picked at an earlier start: all editions
		new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), SharedPreferencesHelper.SHARED_PREFERENCES).putLong("selectedCategory", 0);
	}

	@Test
	public void downloadsAFreeEditionShowingEachStateInTheGrid() throws Exception {
		start();
		// a preview loads first, so the edition waits its turn; each zip stops halfway until let go
		PublisherServer.holdDownloads(true);
		// The preview of 103 is asked for first, so 101's download has to queue behind it.
		tap("103");
		click(R.id.edition_details_preview_button);
		tap("101");
		click(R.id.edition_details_download_button);
		watch("103", "Downloading…");
		watch("101", "Queued");
		// Releasing and then holding again, in this order, lets the held preview finish while the
		// next zip, 101's, is caught halfway.
		PublisherServer.holdDownloads(false);
		PublisherServer.holdDownloads(true);
		watch("101", "Downloading…");
		// Read while 101 is held, so the text is a mid-download one, e.g. "1.2 of 2.4 MB
		// (~00:03)", the shape the regex below accepts.
		String progress = text("101", R.id.grid_item_download_progress_text_view);
		PublisherServer.holdDownloads(false);
		watch("101", "Issue 1");

		// watch keeps each title only when it differs from the last one kept, so this list shows
		// every step in order with none skipped and each shown once.
		assertEquals(Arrays.asList("Queued", "Connecting…", "Downloading…", "Extracting…", "Issue 1"), mTitles.get("101"));
		assertTrue(progress, progress.matches("\\d+\\.\\d of \\d+\\.\\d MB \\(~\\d\\d:\\d\\d\\)"));
		// The map is keyed by Long, hence 101L; the Integer is cast to int to compare with the int
		// constant.
		assertEquals(TitleActivity.EDITION_STATE_PURCHASED, (int) TitleActivity.mEditionStates.get(101L));
		String root = FileHelper.getFullPath("content/101");
		// The expected page is the server's source file with every byte XORed with 0xff, which is
		// the form the extracted copy must have on disk.
		byte[] page = Files.readAllBytes(new File("stubs/server/catalogue/editions/101/pages/p1.png").toPath());
		for (int i = 0; i < page.length; i++) {
			page[i] ^= 0xff;
		}
		assertArrayEquals(page, Files.readAllBytes(new File(root + "pages/p1.png").toPath()));
		// An SQLite file begins with the 15 ASCII bytes "SQLite format 3", so this shows emag.db
		// was extracted as a database.
		assertEquals("SQLite format 3", new String(Files.readAllBytes(new File(root + "emag.db").toPath()), 0, 15, "US-ASCII"));
		// Page 4's generated image is read back through BitmapLoader's decryption; a height of 120
		// shows it exists and decodes.
		assertEquals(120, BitmapLoader.getDecryptedBitmap(root + "generated/p4.png").getHeight());
		// resource 14: the image cut from page 2
		assertNotNull(BitmapLoader.getDecryptedBitmap(root + "generated/14.png"));
		// Once extracted, the zip must be gone.
		assertFalse(new File(FileHelper.getFullPath("downloads/101.zip")).exists());
	}

	@Test
	public void cancellingARunningDownloadStopsItAndClearsItsFiles() throws Exception {
		start();
		PublisherServer.holdDownloads(true);
		tap("101");
		click(R.id.edition_details_download_button);
		watch("101", "Downloading…");
		// While held, the zip exists with part of its bytes, so its later disappearance shows the
		// cancel removed it.
		File zip = new File(FileHelper.getFullPath("downloads/101.zip"));
		assertTrue(zip.length() > 0);

		// Tapping a cell that is downloading brings up a dialog asking whether to cancel; answer
		// checks the title and presses the positive button.
		tap("101");
		AlertDialog dialog = answer(R.string.cancel_download_title, AlertDialog.BUTTON_POSITIVE);
		await(() -> !dialog.isShowing());
		// Released only after the dialog has closed, so the cancel is in effect before the
		// transfer could complete.
		PublisherServer.holdDownloads(false);
		await(() -> !zip.exists());
		// After the cancel, the cell goes back to showing the edition's title.
		watch("101", "Issue 1");

		assertFalse(new File(FileHelper.getFullPath("content/101")).exists());
		// A free edition whose download was cancelled stays unpurchased in the database.
		assertEquals("No", SelriNoApplication.getDatabaseAdapter().getEmag(101).purchased);
	}

	@Test
	public void aBrokenDownloadResumesWithRangeAndFiveFailuresAreGivenUp() throws Exception {
		start();
		// 100 is more failures than the app attempts, so every attempt breaks off.
		PublisherServer.failNextDownloads(100);
		tap("101");
		click(R.id.edition_details_download_button);
		// Done when five "Download failed" lines have been logged and 101 has left the
		// low-priority queue, meaning the retries have stopped.
		await(() -> failures() == 5 && !DownloadManager.getInstance().isLowPrioDownloadInQueue(101));
		watch("101", "Issue 1");

		// each retry asked for the rest with Range, which broke off halfway in turn: 31/32 of the zip kept
		float total = TitleActivity.mCurrentMagazinDownloadProgress.second * 1000000;
		// The Pair's second value is the total in MB, so total is in bytes, e.g. 2.4 MB gives
		// 2400000. Five breaks, each halfway through the rest, keep 1/2+1/4+1/8+1/16+1/32 = 31/32
		// ≈ 0.97 of the zip, which is above the 0.9 bound.
		assertTrue(new File(FileHelper.getFullPath("downloads/101.zip")).length() > 0.9 * total);

		// started again, the zip is written from the start: held halfway, the progress is within the total
		PublisherServer.failNextDownloads(0);
		PublisherServer.holdDownloads(true);
		tap("101");
		click(R.id.edition_details_download_button);
		watch("101", "Downloading…");
		// Waits until the bar reaches about half, where the held transfer stops.
		await(() -> ((ProgressBar) cell("101").findViewById(R.id.grid_item_edition_progress_bar)).getProgress() >= 49);
		ProgressBar bar = (ProgressBar) cell("101").findViewById(R.id.grid_item_edition_progress_bar);
		// If the 31/32 left from the failed attempts were counted on top of the new bytes, the bar
		// would already be at its max while the transfer is still held.
		assertTrue(bar.getProgress() + " of " + bar.getMax(), bar.getProgress() < bar.getMax());
		assertTrue(TitleActivity.mCurrentMagazinDownloadProgress.toString(),
				TitleActivity.mCurrentMagazinDownloadProgress.first <= TitleActivity.mCurrentMagazinDownloadProgress.second);
		PublisherServer.holdDownloads(false);
		await(() -> FileHelper.isEmagDownloaded(101));
		// Still five: the successful attempt logged no new failure.
		assertEquals(5, failures());
	}

	@Test
	public void withoutExternalStorageADownloadFailsAndIsGivenUp() throws Exception {
		start();
		// Unmounted only after start, so the catalogue and covers have already synced and only the
		// edition download finds the storage missing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		tap("101");
		click(R.id.edition_details_download_button);
		// Done once the app stops requeueing 101, that is, after it gives up.
		await(() -> !DownloadManager.getInstance().isLowPrioDownloadInQueue(101));

		assertEquals(5, failures());
		// The Integer is unboxed and compared by value with the int constant.
		assertTrue(TitleActivity.mEditionStates.get(101L) != TitleActivity.EDITION_STATE_PURCHASED);
	}

	@Test
	public void aPreviewLoadsAndThenOpensTheReaderInPreviewMode() throws Exception {
		start();
		tap("103");
		// Before it has been loaded, the details button offers the preview.
		assertEquals("Preview", text(R.id.edition_details_preview_button));
		click(R.id.edition_details_preview_button);
		// Done when emag.db has been extracted into the preview folder and the preview zip has
		// been removed.
		await(() -> new File(FileHelper.getFullPath("content/preview_103") + "emag.db").exists()
				&& !new File(FileHelper.getFullPath("downloads/preview_103.zip")).exists());

		tap("103");
		// Once loaded, the same button opens the preview.
		assertEquals("Open preview", text(R.id.edition_details_preview_button));
		click(R.id.edition_details_preview_button);
		// getNextStartedActivity returns the intent the click started without launching that
		// activity.
		Intent reader = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(FileHelper.getFullPath("content/preview_103"), reader.getStringExtra("com.welderel.android.selrino.DOCUMENT_URI"));
		// mIsPreview is a static flag on the reader's state, set when the preview is opened.
		assertTrue(AbstractBaseState.mIsPreview);
	}

	@Test
	public void buyingOpensTheBillingPageAndAPurchaseIsNoticedOnTheNextFetch() throws Exception {
		// Logged in before the kiosk starts, so the purchase and the profile fetches belong to
		// READER.
		logIn();
		start();
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		tap("102");
		// The price from the catalogue, shown on the details' price button.
		assertEquals("2.99 EUR", text(R.id.edition_details_price_button));
		click(R.id.edition_details_price_button);
		// The purchase page opens in a WebView inside the details and loads the edition's
		// purchase_url from the database.
		WebView page = (WebView) mActivity.findViewById(R.id.edition_details_purchase_web_view);
		assertEquals(db.getEmag(102).purchase_url, shadowOf(page).getLastLoadedUrl());
		assertTrue(page.isShown());
		// a page that fails to load is loaded again once, not again and again
		for (int i = 0; i < 3; i++) {
			// The error is sent directly to the WebView's client, standing for a load that failed
			// on host lookup.
			shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "", db.getEmag(102).purchase_url);
		}
		assertEquals(1, shadowOf(page).getReloadInvocations());

		// the billing page answers unpaid: back in the details, the profile fetched again says so
		ParseProfileTask before = SelriNoApplication.getParseProfileTask();
		// Leaving the billing page with back starts a new profile fetch; the task is compared with
		// the one taken just before.
		back();
		// Right after back, the price button shows the please-wait text until that fetch answers.
		assertEquals(mActivity.getString(R.string.please_wait), text(R.id.edition_details_price_button));
		// A different task that has finished means the fetch started by back() is done.
		await(() -> SelriNoApplication.getParseProfileTask() != before
				&& SelriNoApplication.getParseProfileTask().getStatus() == android.os.AsyncTask.Status.FINISHED);
		assertEquals("No", db.getEmag(102).purchased);
		await(() -> text(R.id.edition_details_price_button).equals("2.99 EUR"));

		// From here the server reports 102 as paid for READER, so the next return from the billing
		// page finds it bought.
		PublisherServer.markPurchased(READER, "102");
		click(R.id.edition_details_price_button);
		back();
		// Waits for the already-purchased toast, then for 102's content to be downloaded.
		await(() -> "This edition is already purchased.".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> FileHelper.isEmagDownloaded(102));
		assertEquals("Yes", db.getEmag(102).purchased);
	}

	@Test
	public void tappingADownloadedCoverOpensTheReaderOnIt() throws Exception {
		start();
		// After download the cell is idle, so the next tap opens the edition instead of showing
		// its details.
		download("101");
		tap("101");
		Intent reader = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(FileHelper.getFullPath("content/101"), reader.getStringExtra("com.welderel.android.selrino.DOCUMENT_URI"));
		assertEquals("101", reader.getStringExtra("com.welderel.android.selrino.DOCUMENT_ID"));
		assertFalse(AbstractBaseState.mIsPreview);
		// The intent is built into a real ReaderActivity to check that it loads edition 101 with
		// its four pages.
		ReaderActivity opened = Robolectric.buildActivity(ReaderActivity.class, reader).setup().get();
		assertEquals(101, opened.getDocument().mId);
		assertEquals(4, opened.getDocument().mPages.length);
	}

	@Test
	public void deleteModeRemovesEditionsAFreeOneUnpurchasedAPaidOneStaysBought() throws Exception {
		logIn();
		// Marked before start, so the first sync already sees 102 as bought.
		PublisherServer.markPurchased(READER, "102");
		start();
		// The Edit button is hidden while nothing is downloaded.
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.title_edit_button).getVisibility());
		download("101");
		download("102");

		click(R.id.title_edit_button);
		// In delete mode the same button reads "Finish edit".
		assertEquals("Finish edit", text(R.id.title_edit_button));
		// In delete mode each tap asks whether to delete; the next tap waits until the folder is
		// gone and the UI blocker is hidden.
		for (String id : new String[] {"101", "102"}) {
			tap(id);
			answer(R.string.delete_emag, AlertDialog.BUTTON_POSITIVE);
			await(() -> !new File(FileHelper.getFullPath("content/" + id)).exists() && !SelriNoApplication.isUiBlockerVisible());
		}
		// nothing downloaded any more: the Edit button goes and delete mode with it
		await(() -> mActivity.findViewById(R.id.title_edit_button).getVisibility() == View.INVISIBLE);
		assertEquals("Edit", text(R.id.title_edit_button));
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		assertEquals("No", db.getEmag(101).purchased);
		assertEquals("Yes", db.getEmag(102).purchased);
		// The bought edition keeps the "purchased but not loaded" state, so it can be downloaded
		// again.
		assertEquals(TitleActivity.EDITION_STATE_PURCHASED_NOT_LOADED, (int) TitleActivity.mEditionStates.get(102L));

		// Downloading 102 again shows the paid edition is still offered after its content was
		// deleted.
		download("102");
	}

	/* The user's hands and eyes */

	private void start() throws Exception {
		// A launcher intent, as the home screen would send.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), TitleActivity.class);
		// setup takes the activity through create, start, resume and becoming visible.
		mActivity = Robolectric.buildActivity(TitleActivity.class, main).setup().get();
		// splash gone, the catalogue synced with its covers and the POI data loaded after it
		await(() -> mActivity.findViewById(R.id.splash_image) == null && cell("101") != null
				&& new File(FileHelper.getFullPath("downloads/103.png")).exists()
				&& SelriNoApplication.getDatabaseAdapter().getPoi().mStatus == 3);
	}

	/**
	 * Signs READER in with empty callbacks, then steps the looper until the login type reads
	 * "normal".
	 */
	private void logIn() throws Exception {
		LoginHelper.getInstance().loginUser(READER, "reader-password", new ILoginHelperCallback() {
			public void onPostLogin(boolean isOnline) {
			}

			public void onPostLogout() {
			}

			public void onPostRegister(boolean isAuthorized) {
			}
		});
		await(() -> LoginHelper.getInstance().getLoginType().equals("normal"));
	}

	/** Downloads the edition from its details' Download button and waits until it is ready. */
	private void download(String id) throws Exception {
		tap(id);
		click(R.id.edition_details_download_button);
		// The progress circle must also be hidden, so the cell has left its downloading look
		// before the next tap.
		await(() -> FileHelper.isEmagDownloaded(Long.valueOf(id)) && cell(id).findViewById(R.id.grid_item_edition_progress_circle).getVisibility() != View.VISIBLE);
	}

	private void tap(String id) {
		GridView grid = (GridView) mActivity.findViewById(R.id.title_grid_view);
		int position = position(id);
		// The cell the adapter draws is passed together with its position, which doubles as the
		// item id, so the grid's item click listener runs as it would on a real tap.
		grid.performItemClick(cell(id), position, position);
	}

	private void click(int id) {
		// A view that is not shown fails the test instead of being clicked where a user couldn't
		// reach it.
		assertTrue(mActivity.findViewById(id).isShown());
		mActivity.findViewById(id).performClick();
	}

	private void back() {
		// Both the down and the up event are sent, so whichever of the two the activity handles,
		// the back press arrives.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private AlertDialog answer(int title, int button) {
		// Takes the latest dialog and checks its title, so the wrong question fails the test; the
		// dialog is returned so callers can wait for it to close.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(title), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		return dialog;
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private String text(String editionId, int viewId) {
		return ((TextView) cell(editionId).findViewById(viewId)).getText().toString();
	}

	/** Steps the app until the edition's grid item shows that title, noting each title it showed. */
	private void watch(String id, String title) throws Exception {
		// One list per edition, kept across all watch calls in a test, so the history of 101 in
		// the first test spans all its watch calls.
		List<String> titles = mTitles.computeIfAbsent(id, k -> new ArrayList<String>());
		await(() -> {
			String shown = text(id, R.id.grid_item_edition_title_text_view);
			// Adds only on a change, so many looper steps showing the same title count once.
			if (titles.isEmpty() || !titles.get(titles.size() - 1).equals(shown)) {
				titles.add(shown);
			}
			return shown.equals(title);
		});
	}

	/**
	 * Counts the "Download failed" lines logged under the PrepareMagTask tag, one per failed
	 * attempt so far in this test.
	 */
	private static int failures() {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PrepareMagTask")) {
			count += item.msg.equals("Download failed") ? 1 : 0;
		}
		return count;
	}

	/** The edition's grid item, as the grid's adapter draws it now. */
	private View cell(String id) {
		GridView grid = (GridView) mActivity.findViewById(R.id.title_grid_view);
		int position = position(id);
		// null when the id is not in the adapter or the grid has no children yet, which start's
		// wait depends on. The visible child for the position is passed as the view to reuse, e.g.
		// position 5 with the first visible at 3 reuses child 2; for a position that is not on
		// screen, getChildAt gives null and the adapter builds a new view.
		return position < 0 || grid.getChildCount() == 0 ? null
				: grid.getAdapter().getView(position, grid.getChildAt(position - grid.getFirstVisiblePosition()), grid);
	}

	/**
	 * A linear search by edition id; -1 when the id is absent or while the grid has no adapter
	 * yet.
	 */
	private int position(String id) {
		GridView grid = (GridView) mActivity.findViewById(R.id.title_grid_view);
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			if (((Edition) grid.getAdapter().getItem(i)).mId.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/** Runs the main looper one message at a time, the background tasks going on, until done. */
	private static void await(Callable<Boolean> done) throws Exception {
		// A 30-second limit, after which the test fails with "timed out".
		long end = System.currentTimeMillis() + 30000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs one main-looper message per turn, so results posted by background tasks are
			// handled step by step, and the condition is checked between each step.
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The pause gives background threads time to work between steps.
			Thread.sleep(1);
		}
	}
}
