package com.welderel.selrino.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.ParseProfileTask;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stub.publisher.PublisherServer;

/** Shared test setup: the app installed and started as on a device, and a bounded wait. */
public final class TestEditions {

	/**
	 * An install on a device with external storage and the stand-in server running: the manifest's
	 * permissions granted, and the process-wide singletons a new process would build afresh.
	 */
	public static void install() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);
		PublisherServer.start();
		PublisherServer.reset();
		ReflectionHelpers.setStaticField(LoginHelper.class, "mInstance", ReflectionHelpers.callConstructor(LoginHelper.class));
		ReflectionHelpers.setStaticField(DownloadManager.class, "mInstance", ReflectionHelpers.callConstructor(DownloadManager.class));
		SelriNoApplication.setShowSplash(true);
		SelriNoApplication.setParseProfileTask(new ParseProfileTask());
		TitleActivity.mEditionStates.clear();
	}

	/** Opens the manifest's MAIN/LAUNCHER activity as a launcher does. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo info = app.getPackageManager().resolveActivity(main, 0).activityInfo;
		return open(main.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** The activity from started last comes to the front, as the system does it. */
	public static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> from) throws Exception {
		Intent next = shadowOf(from.get()).getNextStartedActivity();
		from.pause().stop();
		return open(next);
	}

	/** top has finished: its result goes to below, which comes back to the front. */
	public static void back(ActivityController<? extends Activity> below, ActivityController<? extends Activity> top) {
		top.pause().stop().destroy();
		below.restart();
		shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
		below.resume();
	}

	private static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	/** Runs what the main looper has due (its clock stands still) until done holds; 20 s at most. */
	public static void await(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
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
		return SelriNoApplication.getParseProfileTask().getStatus() == android.os.AsyncTask.Status.FINISHED
				&& !(Boolean) ReflectionHelpers.getField(DownloadManager.getInstance(), "mIsDownloadRunning");
	}
}
