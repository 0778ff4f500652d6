/*
 * Fragment-activity base that opens a Flurry session in onStart and ends it in onStop, matching
 * the plain activity base.
 */
package com.welderel.selrino.android;

import android.support.v4.app.FragmentActivity;

import com.flurry.android.FlurryAgent;

public class BaseFragmentActivity extends FragmentActivity {
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
