/*
 * Runs as a Robolectric test with native graphics. It installs and launches the app through
 * TestEditions and waits for the sync and the splash to finish. It then follows each started
 * activity until one starts no other, waits again, draws the front window to a PNG and prints its
 * visible view tree.
 */
package com.welderel.selrino.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"), not one of the tests: launches the app as a device's launcher
 * would, lets it sync with the stand-in server, writes target/start.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		TestEditions.install();
		ActivityController<? extends Activity> front = TestEditions.launch();
		// Waits both for the sync and for the splash to be gone before looking for started
		// activities.
		TestEditions.await(() -> TestEditions.synced() && !SelriNoApplication.showSplash());
		TestEditions.pass(4000);
		// Each followed activity may itself start another, so the loop runs until the front one
		// starts none.
		while (shadowOf(front.get()).peekNextStartedActivity() != null) {
			front = TestEditions.follow(front);
		}
		// The activity now in front may start a sync of its own.
		TestEditions.await(TestEditions::synced);
		TestEditions.pass(1000);
		View decor = front.get().getWindow().getDecorView();
		// The bitmap has the decor view's laid-out size.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("In front: " + front.get().getClass().getSimpleName() + " (screenshot target/start.png)");
		print(decor, "");
	}

	private static void print(View v, String indent) {
		// Views that are GONE or INVISIBLE are skipped together with all their children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Views without an id print no name.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) + " " : "";
		if (v instanceof AdapterView) {
			System.out.println(indent + v.getClass().getSimpleName() + " " + id + ((AdapterView<?>) v).getCount() + " items");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// Button is a TextView, so it is checked here and shown in brackets; other texts are
			// shown in quotes.
			System.out.println(indent + (v instanceof Button ? "[" + ((TextView) v).getText() + "]" : "\"" + ((TextView) v).getText() + "\""));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				// Indentation only deepens under an AdapterView, so its items appear nested below
				// its count line.
				print(((ViewGroup) v).getChildAt(i), v instanceof AdapterView ? indent + "  " : indent);
			}
		}
	}
}
