/*
 * Tests Settings' account actions (log in, register, redeem a voucher, log out, change category),
 * mostly after opening Settings from the kiosk's custom menu. That path first starts TitleActivity
 * and waits for its sync as the temporary user. Outcomes are read through toastAfter, which counts
 * the toasts shown so that only a toast raised by the action is returned. They are also read from
 * the ViewAnimator's shown child, 0 before logging in and 1 after. The kiosk and settings
 * controllers are kept in fields, so tests can pause, restart and hand results between the two
 * activities by hand. letTheLastSyncFinish holds each test open until no profile fetch is running.
 */
package com.welderel.selrino.android.shop.activity;

import static com.welderel.selrino.android.TestEditions.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.jsonentity.Edition;
import com.welderel.selrino.android.shop.view.EditionDetailsView;
import com.welderel.selrino.android.task.DownloadEditionCoverTask;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/** The account jobs of Settings, opened from the kiosk's menu after the kiosk synced as the temporary user. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static final String READER = "reader@publisher.example";

	/**
	 * Set by openKiosk; both lifecycles are driven step by step through these controllers.
	 */
	private ActivityController<TitleActivity> mKiosk;
	/**
	 * Set by openSettingsFromKioskMenu or by a test that builds Settings from an intent.
	 */
	private ActivityController<SettingsActivity> mSettings;
	/**
	 * The app's database, taken in freshInstall before any activity starts.
	 */
	private DatabaseAdapter mDb;

	@Before
	public void freshInstall() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PublisherServer.start();
		PublisherServer.reset();
		// a new process per test: these singletons keep the Application they were made with
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		// DownloadManager is replaced the same way.
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		// With the splash off, the kiosk goes straight to its grid.
		SelriNoApplication.setShowSplash(false);
		mDb = SelriNoApplication.getDatabaseAdapter();
		// the user touches the screen
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void letTheLastSyncFinish() throws Exception {
		// Waits until no profile fetch is still running, so each test ends with its last sync
		// done.
		await(() -> SelriNoApplication.getParseProfileTask().getStatus() != AsyncTask.Status.RUNNING);
	}

	@Test
	public void logInWithButtonAndEnterKey() throws Exception {
		SettingsActivity settings = openSettingsFromKioskMenu();
		// With both fields empty, the login fails.
		assertEquals(string(R.string.toast_login_failed), toastAfter(() -> click(settings, R.id.activity_settings_login_button_login)));
		type(settings, R.id.activity_settings_login_edit_text_mail, READER);
		type(settings, R.id.activity_settings_login_edit_text_password, "wrong");
		assertEquals(string(R.string.toast_login_failed), toastAfter(() -> click(settings, R.id.activity_settings_login_button_login)));
		// A failed login stays on the logged-out page and keeps the temporary user.
		assertEquals(0, shownChild(settings));
		assertEquals("temp", LoginHelper.getInstance().getLoginType());

		type(settings, R.id.activity_settings_login_edit_text_password, "reader-password");
		// Enter in the password field logs in just as the button does.
		assertEquals(string(R.string.toast_login_success), toastAfter(() -> enter(settings, R.id.activity_settings_login_edit_text_password)));
		assertEquals(1, shownChild(settings));
		assertEquals(READER, text(settings, R.id.activity_settings_logout_text_login));
		assertEquals("normal", LoginHelper.getInstance().getLoginType());
		// the new user's profile takes the spinner away
		await(() -> !SelriNoApplication.isUiBlockerVisible());
	}

	@Test
	public void aLogInWhileACoverLoadsLetsItFinishAndTheNextCoverFollows() throws Exception {
		DownloadManager manager = DownloadManager.getInstance();
		// The return value of PublisherServer.start() is used as the prefix the cover paths are
		// appended to.
		manager.addHighPrioDownload(new DownloadEditionCoverTask(PublisherServer.start() + "static/edition_101.png", "101", "downloads/"));
		// what a log-in does to the queue (SettingsActivity.onPostLogin) while that cover loads, then the sync's next cover
		manager.cancelAllLowPrioDownloads();
		// The next cover is queued while the first may still be loading.
		manager.addHighPrioDownload(new DownloadEditionCoverTask(PublisherServer.start() + "static/edition_102.png", "102", "downloads/"));
		// Both covers have left the high-priority queue and both files exist, so cancelling the
		// low-priority downloads did not stop the cover that was loading.
		await(() -> !manager.isHighPrioDownloadInQueue(101) && !manager.isHighPrioDownloadInQueue(102));
		assertTrue(new File(FileHelper.getFullPath("downloads/101.png")).exists());
		assertTrue(new File(FileHelper.getFullPath("downloads/102.png")).exists());
	}

	@Test
	public void registerWithVoucher() throws Exception {
		SettingsActivity settings = openSettingsFromKioskMenu();
		type(settings, R.id.activity_settings_register_edit_text_mail, "new@publisher.example");
		type(settings, R.id.activity_settings_register_edit_text_password, "secret");
		// A confirmation that doesn't match fails.
		type(settings, R.id.activity_settings_register_edit_text_password_confirm, "other");
		assertEquals(string(R.string.toast_register_failed), toastAfter(() -> click(settings, R.id.activity_settings_register_button_register)));
		// Registering an address that already has an account fails as well.
		type(settings, R.id.activity_settings_register_edit_text_mail, READER);
		type(settings, R.id.activity_settings_register_edit_text_password_confirm, "secret");
		assertEquals(string(R.string.toast_register_failed), toastAfter(() -> click(settings, R.id.activity_settings_register_button_register)));
		assertEquals(0, shownChild(settings));

		// The voucher WELCOME grants edition 102, which is checked at the end.
		PublisherServer.addVoucher("WELCOME", "102");
		type(settings, R.id.activity_settings_register_edit_text_mail, "new@publisher.example");
		type(settings, R.id.activity_settings_register_edit_text_register_voucher, "WELCOME");
		assertEquals(string(R.string.toast_register_success), toastAfter(() -> enter(settings, R.id.activity_settings_register_edit_text_register_voucher)));
		// The page switch waits for the registration's login to finish.
		await(() -> shownChild(settings) == 1);
		assertEquals("new@publisher.example", text(settings, R.id.activity_settings_logout_text_login));
		assertEquals("normal", LoginHelper.getInstance().getLoginType());
		await(() -> "Yes".equals(mDb.getEmag(102).purchased));
	}

	@Test
	public void logOutWipesContentAndBookmarksAndTheTemporaryUserGetsTheCatalogue() throws Exception {
		SettingsActivity settings = openSettingsFromKioskMenu();
		logInAsReader(settings);
		// Two content folders, each given a copy of emag.db: folder 1 must survive the logout,
		// folder 101 must be deleted.
		File help = new File(FileHelper.getFullPath("content/1/"));
		File downloaded = new File(FileHelper.getFullPath("content/101/"));
		for (File edition : new File[] { help, downloaded }) {
			edition.mkdirs();
			Files.copy(new File("stubs/server/catalogue/editions/101/emag.db").toPath(), new File(edition, "emag.db").toPath());
		}
		// A bought edition with a bookmark on page 2, both of which the logout must remove.
		mDb.setPurchasedEmag(101);
		Bookmark bookmark = new Bookmark();
		bookmark.emag_id = 101;
		bookmark.page_number = 2;
		mDb.insertBookmark(bookmark);

		click(settings, R.id.activity_settings_logout_button_logout);
		// Done when the temporary user is back, the database holds the three catalogue editions
		// again and the sync has finished.
		await(() -> "temp".equals(LoginHelper.getInstance().getLoginType()) && mDb.getAllEmags().getCount() == 3
				&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(0, shownChild(settings));
		assertFalse(downloaded.exists());
		assertTrue(help.exists());
		assertFalse(mDb.isPageBookmarked(101, 2));

		// Closing Settings and resuming the kiosk reloads its grid, which must show the three
		// editions.
		mSettings.pause().stop().destroy();
		mKiosk.restart().start().resume();
		assertEquals(3, grid().getAdapter().getCount());
	}

	@Test
	public void redeemVoucher() throws Exception {
		SettingsActivity settings = openSettingsFromKioskMenu();
		logInAsReader(settings);
		type(settings, R.id.activity_settings_logout_voucher_edit_text, "NOPE");
		// The expected toast is the postfix format filled in with the voucher's name.
		assertEquals(string(R.string.toast_voucher_error_postfix, R.string.voucher_name), toastAfter(() -> click(settings, R.id.activity_settings_logout_voucher_button_logout)));

		PublisherServer.addVoucher("AUTUMN", "103");
		type(settings, R.id.activity_settings_logout_voucher_edit_text, "AUTUMN");
		assertEquals(string(R.string.toast_voucher_success_postfix, R.string.voucher_name), toastAfter(() -> enter(settings, R.id.activity_settings_logout_voucher_edit_text)));
		await(() -> "Yes".equals(mDb.getEmag(103).purchased));
		// Only the voucher's edition is bought.
		assertEquals("No", mDb.getEmag(102).purchased);
	}

	@Test
	public void changeCategory() throws Exception {
		// before the first sync there are no categories to change to
		SettingsActivity empty = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The category frame stays hidden while no categories have been synced.
		assertEquals(View.GONE, empty.findViewById(R.id.activity_settings_change_category_frame_logged_out).getVisibility());

		SettingsActivity settings = openSettingsFromKioskMenu();
		assertEquals(3, grid().getAdapter().getCount());
		// The category button finishes Settings; the kiosk then starts the picker when it resumes.
		click(settings, R.id.activity_settings_change_category_logged_out);
		assertTrue(settings.isFinishing());
		mKiosk.restart().start().resume();
		// The kiosk started the picker for a result.
		Intent picker = shadowOf(mKiosk.get()).getNextStartedActivityForResult().intent;
		assertEquals(CategoryActivity.class.getName(), picker.getComponent().getClassName());
		// The kiosk is stopped while the picker covers it.
		mKiosk.pause().stop();

		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, picker).setup().get();
		GridView tiles = category.findViewById(R.id.title_grid_view);
		int autumn = 0;
		// Finds the tile by its name, not by its position.
		while (!"Autumn".equals(((Category) tiles.getAdapter().getItem(autumn)).name)) {
			autumn++;
		}
		tiles.performItemClick(tiles.getAdapter().getView(autumn, null, tiles), autumn, autumn);
		assertEquals(Activity.RESULT_OK, shadowOf(category).getResultCode());
		// The picker's result is handed to the kiosk by hand, since the two activities were built
		// separately.
		shadowOf(mKiosk.get()).receiveResult(picker, Activity.RESULT_OK, null);
		mKiosk.restart().start().resume();
		// After the choice, only edition 103 is in the grid.
		assertEquals(1, grid().getAdapter().getCount());
		assertEquals("103", ((Edition) grid().getAdapter().getItem(0)).mId);
	}

	@Test
	public void registerFromAnEditionsPriceButtonLeavesItPending() throws Exception {
		openKiosk();
		GridView grid = grid();
		int priced = 0;
		// Finds edition 102's position by id.
		while (!"102".equals(((Edition) grid.getAdapter().getItem(priced)).mId)) {
			priced++;
		}
		grid.performItemClick(grid.getAdapter().getView(priced, null, grid), priced, priced);
		Button price = mKiosk.get().findViewById(R.id.edition_details_price_button);
		assertEquals("2.99 EUR", price.getText().toString());
		price.performClick();
		// For the temporary user, the price button asks first; the positive answer leads to
		// Settings.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(mKiosk.get()).getNextStartedActivityForResult();
		// Settings is started for a result, with the details view's request code.
		assertEquals(EditionDetailsView.REQUEST_CODE_SETTINGS, started.requestCode);
		Intent intent = started.intent;
		mKiosk.pause().stop();

		mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		SettingsActivity settings = mSettings.get();
		type(settings, R.id.activity_settings_register_edit_text_mail, "buyer@publisher.example");
		type(settings, R.id.activity_settings_register_edit_text_password, "secret");
		type(settings, R.id.activity_settings_register_edit_text_password_confirm, "secret");
		assertEquals(string(R.string.toast_register_success), toastAfter(() -> click(settings, R.id.activity_settings_register_button_register)));
		// Settings started for a result finishes on its own after a successful registration.
		await(settings::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

		// Given RESULT_OK, the kiosk turns the price button into the please-wait text and makes it
		// unclickable.
		shadowOf(mKiosk.get()).receiveResult(intent, shadowOf(settings).getResultCode(), null);
		assertEquals(string(R.string.please_wait), price.getText().toString());
		assertFalse(price.isClickable());
	}

	/** The kiosk starts with all editions chosen earlier and syncs as the temporary user. */
	private void openKiosk() throws Exception {
		// Written before the kiosk is built, so its first load already uses category 0.
		new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), SharedPreferencesHelper.SHARED_PREFERENCES).putLong("selectedCategory", 0);
		mKiosk = Robolectric.buildActivity(TitleActivity.class).setup();
		// Done when a user is logged in and the first profile fetch has finished.
		await(() -> LoginHelper.getInstance().isLoggedIn() && SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The kiosk's menu key, then its Settings item. */
	private SettingsActivity openSettingsFromKioskMenu() throws Exception {
		openKiosk();
		TitleActivity kiosk = mKiosk.get();
		// Only the down event is sent; the custom menu opens on it.
		kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		// Idles a second so the menu can be laid out before its items are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The menu's first child holds the item rows.
		ViewGroup items = (ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.title_activity_custom_menu)).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			// The item is matched by its text rather than its position.
			if (text(items.getChildAt(i), R.id.custom_menu_item_text).equals(string(R.string.button_text_settings))) {
				items.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent intent = shadowOf(kiosk).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The kiosk is paused and stopped, as it would be once Settings covers it.
		mKiosk.pause().stop();
		mSettings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		return mSettings.get();
	}

	private void logInAsReader(SettingsActivity settings) throws Exception {
		type(settings, R.id.activity_settings_login_edit_text_mail, READER);
		type(settings, R.id.activity_settings_login_edit_text_password, "reader-password");
		// the login's own toast comes first, so it can't be taken for the next action's
		assertEquals(string(R.string.toast_login_success), toastAfter(() -> click(settings, R.id.activity_settings_login_button_login)));
		// Also waits for the new user's profile fetch, so later steps start from a finished sync.
		await(() -> "normal".equals(LoginHelper.getInstance().getLoginType())
				&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
	}

	private GridView grid() {
		return mKiosk.get().findViewById(R.id.title_grid_view);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Fills the one placeholder in the format resource with the text of the second resource.
	 */
	private static String string(int format, int arg) {
		return String.format(string(format), string(arg));
	}

	/**
	 * 0 is the logged-out page and 1 is the logged-in page.
	 */
	private static int shownChild(Activity settings) {
		return ((ViewAnimator) settings.findViewById(R.id.activity_settings_animator)).getDisplayedChild();
	}

	/**
	 * Accepts either an Activity or a View as the parent to search in.
	 */
	private static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}

	/**
	 * Sets the text only; no key events are sent, so nothing is submitted.
	 */
	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Sends Enter down and up to the field itself, so the field's own key handling submits.
	 */
	private static void enter(Activity activity, int id) {
		View field = activity.findViewById(id);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/** The text of the next toast the action brings. */
	private static String toastAfter(Runnable action) throws Exception {
		// The count is taken before the action, so an older toast can't satisfy the wait.
		int shown = ShadowToast.shownToastCount();
		action.run();
		await(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}
}
