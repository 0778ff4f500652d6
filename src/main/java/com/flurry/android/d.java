package com.flurry.android;

import android.content.Context;

/**
 * Deferred session work for FlurryAgent, run with the given context.
 */
final class d implements Runnable {
	private FlurryAgent c;
	private Context a;
	private boolean b;

	d(FlurryAgent agent, Context context, boolean force) {
		this.c = agent;
		this.a = context;
		this.b = force;
	}

	@Override
	public final void run() {
		// The first step runs only while the agent's w flag is unset; the second step always runs,
		// with the force flag passed through.
		if (!c.w) {
			FlurryAgent.access$2700(c, a);
		}
	   FlurryAgent.access$2800(c, a, b);
   }
}
