/*
 * Shows the categories stored in the local database as a grid and lets the user pick one, storing
 * the chosen id under "selectedCategory" in shared preferences and finishing with RESULT_OK.
 * onResume registers a receiver for "UPDATE_CATEGORY_UI" broadcasts and reloads the list through
 * setCategories, and onPause unregisters it. Broadcast extras decide whether to show or hide the
 * no-connection panel, redraw the grid or reload it. An application-wide UI blocker is shown on
 * creation and dismissed once the profile task is no longer running. With exactly one category the
 * activity selects it and finishes without showing the grid.
 */
package com.welderel.selrino.android.shop.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Category;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends BaseActivity {
	private static final String LOG_TAG = "CategoryActivity";

	/**
	 * Registered in onCreate and onResume and unregistered in onPause, so broadcasts are handled
	 * only while the activity is in the foreground.
	 */
	private BroadcastReceiver mUpdateUIReceiver;
	private SharedPreferencesHelper mPreferences;
	private GridView mCategoryGrid;
	private ImageAdapter mImageAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

		initBrandableHeader();

		mPreferences = new SharedPreferencesHelper(this, "com.welderel.selrino.android");

		mCategoryGrid = (GridView) findViewById(R.id.title_grid_view);

		String brandingEditionGridBackground = SelriNoApplication
				.getStringValue("edition_grid_background");
		// A "#"-prefixed branding value becomes a flat colour; anything else, including null,
		// falls back to the bundled grid image.
		setBrandableBackground(brandingEditionGridBackground);

		mImageAdapter = new ImageAdapter();
		mCategoryGrid.setAdapter(mImageAdapter);

		mUpdateUIReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extras are checked in this order and the first true one wins; a broadcast
				// with none of them set reloads the categories from the database.
				if(intent.getBooleanExtra("SHOW_NO_CONNECTION", false)) {
					showNoConnectionLayout();
				} else if(intent.getBooleanExtra("HIDE_NO_CONNECTION", false)) {
					hideNoConnectionLayout();
				} else if(intent.getBooleanExtra("NOTIFY_CATEGORY_UI", false)) {
					mImageAdapter.notifyDataSetChanged();
				} else {
					setCategories();
				}
			}
		};
		registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_CATEGORY_UI"));

		findViewById(R.id.connection_not_available_button_retry).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The button stays disabled while the download runs;
						// showNoConnectionLayout and hideNoConnectionLayout turn it back on.
						findViewById(R.id.connection_not_available_button_retry).setEnabled(false);
						// The blocker is set up with this activity before it is shown.
						SelriNoApplication.setUpUiBlocker(CategoryActivity.this);
						SelriNoApplication.showUiBlocker();
						SelriNoApplication.getParseProfileTask().startDownload();
					}
				});

		mCategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Category cat = mImageAdapter.getItem(position);
				SharedPreferencesHelper sharedPrefHelper = new SharedPreferencesHelper(
						CategoryActivity.this,
						"com.welderel.selrino.android");
				// The result carries no data, so the chosen id reaches the caller only through
				// this preference.
				sharedPrefHelper.putLong("selectedCategory", cat.id);
				
				//Flurry Log Start
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("categoryId", String.valueOf(cat.id));
			    FlurryHelper.logEvent("kiosk_change_category", FlurryHelper.collectParams(params));
			    //Flurry Log End
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		// The blocker stays up until setCategories or showNoConnectionLayout dismisses it.
		SelriNoApplication.setUpUiBlocker(this);
		SelriNoApplication.showUiBlocker();
		// The panel appears at once only when the network is down and the "test" value is 0, which
		// is also what getLong returns when the key is absent.
		if(!SelriNoApplication.isNetworkAvailable() && mPreferences.getLong("test", 0) == 0) {
			showNoConnectionLayout();
		}
	}

	private void initBrandableHeader() {
		String brandingHeaderTitleBackground = SelriNoApplication
				.getStringValue("title_header_background");
		String brandingHeaderTextColor = SelriNoApplication
				.getStringValue("title_header_text_color");

		// get defined title_header_background
		LayerDrawable composite = (LayerDrawable) getResources().getDrawable(R.drawable.title_header_bg);

		// Only values starting with "#" replace the header_background layer; otherwise the layer
		// from the drawable resource is kept.
		if(brandingHeaderTitleBackground != null
				&& brandingHeaderTitleBackground.startsWith("#")) {
			// set background based on branding setting
			Drawable background = new ColorDrawable(Color.parseColor(brandingHeaderTitleBackground));
			composite.setDrawableByLayerId(R.id.header_background, background);
		}

		RelativeLayout header = (RelativeLayout) findViewById(R.id.title_header_layout);
		header.setBackgroundDrawable(composite);
		float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds to the nearest pixel, e.g. at density 2.0 the left
		// padding is 23 * 2.0 + 0.5 = 46.5, cast to 46.
		header.setPadding((int) (23.0f * density + 0.5f), (int) (10.0f * density + 0.5f),
				(int) (20.0f * density + 0.5f), (int) (25.0f * density + 0.5f));
		TextView appTitleTextView = (TextView) findViewById(R.id.title_logo_text_view);
		// Unlike the background, any non-null text colour goes straight to Color.parseColor, with
		// no "#" check.
		appTitleTextView.setTextColor(brandingHeaderTextColor != null ? Color
				.parseColor(brandingHeaderTextColor) : getResources().getColor(R.color.title_header_text));
	}

	private void setBrandableBackground(String background) {
		if(background != null && background.startsWith("#")) {
			mCategoryGrid.setBackgroundColor(Color.parseColor(background));
		} else {
			mCategoryGrid.setBackgroundResource(R.drawable.title_grid_background_image);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		// Back is consumed and only shows a hint, so leaving normally means choosing a category.
		case KeyEvent.KEYCODE_BACK:
			Toast.makeText(this, R.string.select_category, Toast.LENGTH_SHORT).show();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void showNoConnectionLayout() {
		// Dismissing only when visible lets this be called whether or not the blocker is up, from
		// the receiver, onCreate or setCategories.
		if(SelriNoApplication.isUiBlockerVisible()) {
			SelriNoApplication.dismissUiBlocker();
		}
		findViewById(R.id.title_grid_view).setVisibility(View.GONE);
		findViewById(R.id.connection_not_available_container).setVisibility(View.VISIBLE);
		findViewById(R.id.connection_not_available_button_retry).setEnabled(true);
	}

	public void hideNoConnectionLayout() {
		findViewById(R.id.title_grid_view).setVisibility(View.VISIBLE);
		findViewById(R.id.connection_not_available_container).setVisibility(View.GONE);
		findViewById(R.id.connection_not_available_button_retry).setEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mUpdateUIReceiver, new IntentFilter("UPDATE_CATEGORY_UI"));
		setCategories();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mUpdateUIReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void setCategories() {
		DatabaseAdapter db = SelriNoApplication.getDatabaseAdapter();
		Cursor cursor = db.getSortedCategories();
		// Clearing first keeps repeated reloads from duplicating entries; a null cursor leaves the
		// grid empty.
		mImageAdapter.mCategories.clear();
		if(cursor != null) {
			// A single row is chosen automatically and the list stays empty; zero rows takes the
			// else branch, whose loop adds nothing.
			if(cursor.getCount() == 1) {
				if(cursor.moveToNext()) {
					SharedPreferencesHelper spHelper = new SharedPreferencesHelper(this,
							"com.welderel.selrino.android");
					// The int id is widened to long, matching the putLong used for a grid click.
					spHelper.putLong("selectedCategory", cursor.getInt(cursor
							.getColumnIndex("id")));
					SelriNoApplication.dismissUiBlocker();
					setResult(Activity.RESULT_OK);
					finish();
				}
			} else {
				while(cursor.moveToNext()) {
					Category cat = new Category();
					cat.id = cursor.getInt(cursor.getColumnIndex("id"));
					cat.name = cursor.getString(cursor.getColumnIndex("name"));
					cat.cover_url = cursor.getString(cursor
							.getColumnIndex("cover_url"));
					cat.weight = cursor.getInt(cursor.getColumnIndex("weight"));
					mImageAdapter.mCategories.add(cat);
				}
			}
			cursor.close();
		}
		mImageAdapter.notifyDataSetChanged();
		// The adapter is set again after the change notification.
		mCategoryGrid.setAdapter(mImageAdapter);

		// While the profile task is running, the blocker stays up and the empty-list check is
		// skipped; a later broadcast calls this again to finish the job.
		if(!SelriNoApplication.getParseProfileTask().getStatus().equals(AsyncTask.Status.RUNNING)) {
			SelriNoApplication.dismissUiBlocker();
			// No category and no sync running: the catalogue could not be fetched (its broadcast
			// may have come before this activity)
			if(mImageAdapter.mCategories.isEmpty() && !isFinishing()) {
				showNoConnectionLayout();
			}
		}
	}

	/**
	 * Backs the grid with mCategories, which setCategories fills directly.
	 */
	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public ArrayList<Category> mCategories = new ArrayList<Category>();
		/**
		 * Read once when the adapter is built, so a branding change takes effect only in a new
		 * activity.
		 */
		private final int mTitleTextColor;

		public ImageAdapter() {
			String brandingEditionGridDateText = SelriNoApplication
					.getStringValue("edition_grid_date_text");
			mTitleTextColor = brandingEditionGridDateText != null ? Color
					.parseColor(brandingEditionGridDateText) : getResources().getColor(R.color.font);
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public Category getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id; the click handler uses position, not this value,
			// to find the category.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled item views are reused as they are; a new one is inflated only when the grid
			// passes null, with the inflater created on first use.
			if(convertView == null) {
				if(mInflater == null) {
					mInflater = getLayoutInflater();
				}
				convertView = mInflater.inflate(R.layout.activity_category_grid_item, null);
			}
			Category cat = mCategories.get(position);
			ImageView cover = (ImageView) convertView.findViewById(R.id.category_grid_item_cover);
			String coverPath = FileHelper
					.getFullPath("downloads/categories/" + cat.id + ".png");
			ProgressBar progress = (ProgressBar) convertView
					.findViewById(R.id.category_grid_item_progress);
			// FileHelper.exists returns an int, and only 1 counts as present; otherwise the app
			// icon is shown with a visible progress bar until a later redraw, such as one from a
			// NOTIFY_CATEGORY_UI broadcast, finds the file.
			if(FileHelper.exists(coverPath) == 1) {
				cover.setImageBitmap(BitmapLoader.getDecryptedBitmapDoubleTry(coverPath));
				progress.setVisibility(View.INVISIBLE);
			} else {
				cover.setImageResource(R.drawable.icon);
				progress.setVisibility(View.VISIBLE);
			}
			TextView catName = (TextView) convertView.findViewById(R.id.category_grid_item_name);
			catName.setText(cat.name);
			// The same colour is applied on every bind because recycled views carry no colour of
			// their own.
			catName.setTextColor(mTitleTextColor);
			return convertView;
		}
	}
}
