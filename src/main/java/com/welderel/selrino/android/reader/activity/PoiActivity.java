package com.welderel.selrino.android.reader.activity;

import android.app.Activity;
import android.view.View;

// SKELETON: to be written for real
public class PoiActivity extends Activity {

	public static void setupRating(View parent, int rating) {
	}
}
