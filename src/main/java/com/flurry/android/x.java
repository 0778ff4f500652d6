package com.flurry.android;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class x extends LinearLayout
{
	private CatalogActivity d;
	private List b = new ArrayList();
	private View a;
	private boolean c = true;

	public x(CatalogActivity catalogactivity, Context context)
	{
		super(context);
		d = catalogactivity;
		setOrientation(1);
		setGravity(48);
		a = new s(catalogactivity, context);
		a.setId(10002);
		a.setOnClickListener(catalogactivity);
		a(a(context), c);
	}

	/**
	 * Builds the three hook names Flurry_Canvas_Hook_1 to Flurry_Canvas_Hook_3 and asks d.e for
	 * matching views, passing the current value or null when there is none.
	 */
	final List a(Context context)
	{
		List hookNames = new ArrayList();
		int i = 1;
		do
		{
			if(i > 3)
				break;
			hookNames.add((new StringBuilder("Flurry_Canvas_Hook_")).append(i).toString());
			i++;
		} while(true);
		w current;
		if(d.f == null)
			current = null;
		else
			current = d.f.c;
		Long currentValue;
		if(current == null)
			currentValue = null;
		else
			currentValue = Long.valueOf(current.a);
		List list = d.e.a(context, hookNames, currentValue, 1, true);
		// Every returned hook view reports its clicks to the catalog activity.
		for(int j = 0; j < list.size(); j++)
			((z)list.get(j)).setOnClickListener(d);
		return list;
	}

	final void a()
	{
		// Flips visibility and rebuilds from the cached list; passing null keeps b unchanged.
		c ^= true;
		a(null, c);
	}

	final void a(List list)
	{
		a(list, c);
	}

	/**
	 * Always clears the layout and re-adds view a first, so a stays on top. A null list reuses the
	 * previous hooks, and when flag is false only a is shown.
	 */
	private void a(List list, boolean flag)
	{
		android.widget.LinearLayout.LayoutParams layoutparams = new android.widget.LinearLayout.LayoutParams(-1, -2);
		layoutparams.setMargins(0, 0, 0, 0);
		removeAllViews();
		addView(a, layoutparams);
		if(list != null)
		{
			b.clear();
			b.addAll(list);
		}
		if(flag)
		{
				z hook;
				// After each hook is added, an f event is sent through that hook.
				for(Iterator iterator = b.iterator(); iterator.hasNext(); hook.a().a(new f((byte)3, CatalogActivity.access$2800(d))))
				{
					hook = (z)iterator.next();
					addView(hook, layoutparams);
				}
		}
		refreshDrawableState();
	}

	final List b()
	{
		return b;
	}
}
