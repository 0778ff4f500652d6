package com.welderel.selrino.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/**
 * Shared test setup: a fresh start of the app against the stand-in server, the sync as the kiosk
 * starts it, and a bounded wait for background work.
 */
public final class TestEditions {

	private TestEditions() {
	}

	/**
	 * A device with mounted storage and the phone state granted, the stand-in server back to its
	 * catalogue, and the app's process-wide singletons new as in a new process (Robolectric keeps
	 * static fields from one test to the next).
	 */
	public static void freshStart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PublisherServer.start();
		PublisherServer.reset();
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		SelriNoApplication.setShowSplash(true);
	}

	/**
	 * The kiosk on a phone with a menu key used by touch, with a category chosen and no splash; its
	 * onResume has started the first sync (see awaitSync).
	 */
	public static TitleActivity kiosk() {
		SelriNoApplication.setShowSplash(false);
		new SharedPreferencesHelper(RuntimeEnvironment.getApplication(), SharedPreferencesHelper.SHARED_PREFERENCES).putLong("selectedCategory", 0);
		new Instrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(TitleActivity.class).setup().get();
	}

	/** Opens the kiosk menu with the menu key, touches its item with this text and returns the activity it starts. */
	public static Intent chooseFromMenu(TitleActivity kiosk, String text) throws Exception {
		ViewGroup items = (ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.title_activity_custom_menu)).getChildAt(0);
		kiosk.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < items.getChildCount(); i++) {
			if (text.equals(((TextView) items.getChildAt(i).findViewById(R.id.custom_menu_item_text)).getText().toString())) {
				items.getChildAt(i).performClick();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowActivity shadow = shadowOf(kiosk);
		await(() -> shadow.peekNextStartedActivity() != null);
		return shadow.getNextStartedActivity();
	}

	/** Syncs with the server as TitleActivity.onResume starts it and waits until it has finished. */
	public static void sync() throws Exception {
		SelriNoApplication.getParseProfileTask().startDownload();
		awaitSync();
	}

	public static void awaitSync() throws Exception {
		await(() -> LoginHelper.getInstance().isLoggedIn()
				&& SelriNoApplication.getParseProfileTask().getStatus() == AsyncTask.Status.FINISHED);
	}

	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
