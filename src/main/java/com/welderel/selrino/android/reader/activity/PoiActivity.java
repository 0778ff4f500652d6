/*
 * Lists points of interest from the POI database and keeps three choices in fields: the sorting,
 * the category and the current location. Each change to one of these (a radio button, a category
 * row, a location fix or the relocate button) runs loadProperties, which fetches the list again
 * and redraws it. A location is asked for once in onCreate and again on each relocate; the
 * listener is removed after the first fix and on destroy. The category panel is a list toggled by
 * its grip button, and choosing a row closes it again.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.PoiCategory;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * List of the points of interest, all of them or those of the category chosen in the category
 * panel, sorted by name, by distance from the current location or by rating. A row opens
 * PoiDetailActivity for its place.
 */
public class PoiActivity extends BaseActivity implements LocationListener {

	private DatabaseAdapter mDbAdapter;
	private LayoutInflater mInflater;
	private LocationManager mLocationManager;
	private Location mLocation;
	/**
	 * Stays alphabetical until a radio button is checked.
	 */
	private int mSorting = DatabaseAdapter.PROPERTIES_SORTING_ABC;
	/** The chosen category; null lists all places. */
	private String mCategory;
	/**
	 * Replaced as a whole by each loadProperties; list positions index into it.
	 */
	private ArrayList<Property> mProperties = new ArrayList<Property>();
	/**
	 * Read once in onCreate; the panel's row n shows entry n - 1.
	 */
	private ArrayList<PoiCategory> mCategories;
	private PropertyAdapter mPropertyAdapter = new PropertyAdapter();
	private CategoryAdapter mCategoryAdapter = new CategoryAdapter();
	private View mCategoryPanel;
	private Button mCategoryGrip;
	private TextView mPositionDetails;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poi);
		mInflater = getLayoutInflater();

		mDbAdapter = SelriNoApplication.getDatabaseAdapter();
		mDbAdapter.open(DatabaseAdapter.DATABASE_POI, FileHelper.getFullPath("content/poi//poi.sqlite3"));
		// The category counts are not read again while the activity lives.
		mCategories = mDbAdapter.getAllPoiCategories();

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(mPropertyAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PoiActivity.this, PoiDetailActivity.class);
				// The position maps straight into mProperties because PropertyAdapter is backed by
				// that list.
				intent.putExtra("POI_DETAIL_ID", mProperties.get(position).mId);
				startActivity(intent);
			}
		});

		mCategoryPanel = findViewById(R.id.poi_category_inner_layout);
		mCategoryGrip = (Button) findViewById(R.id.poi_category_grip);
		mCategoryGrip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The grip only toggles the panel; choosing a row closes it as well.
				mCategoryPanel.setVisibility(mCategoryPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		ListView categoryList = (ListView) findViewById(R.id.poi_category_content);
		categoryList.setAdapter(mCategoryAdapter);
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row 0 stands for all categories.
				mCategory = position == 0 ? null : mCategories.get(position - 1).mName;
				// Row 0 shows the "all" label on the grip; any other row shows the category name.
				mCategoryGrip.setText(position == 0 ? getString(R.string.all_poi_categories) : mCategory);
				mCategoryPanel.setVisibility(View.GONE);
				// Redraws the rows so the checkmark moves to the chosen row.
				mCategoryAdapter.notifyDataSetChanged();
				loadProperties();
			}
		});

		((RadioGroup) findViewById(R.id.poi_radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id, including -1 when the group is cleared, falls back to
				// alphabetical.
				if (checkedId == R.id.poi_radio_button_distance) {
					mSorting = DatabaseAdapter.PROPERTIES_SORTING_DISTANCE;
				} else if (checkedId == R.id.poi_radio_button_rating) {
					mSorting = DatabaseAdapter.PROPERTIES_SORTING_RATING;
				} else {
					mSorting = DatabaseAdapter.PROPERTIES_SORTING_ABC;
				}
				loadProperties();
			}
		});

		mPositionDetails = (TextView) findViewById(R.id.position_details);
		findViewById(R.id.activity_relocate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locate();
			}
		});

		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The list is loaded at once, with the last known location or none.
		locate();
	}

	@Override
	protected void onDestroy() {
		// locate registers this activity for updates, so they are removed here or they would keep
		// arriving after destroy.
		mLocationManager.removeUpdates(this);
		super.onDestroy();
	}

	/**
	 * Takes the last known location at once and asks the best enabled provider for a fresh one,
	 * which onLocationChanged takes over.
	 */
	private void locate() {
		// With empty Criteria and enabledOnly true this is any enabled provider, or null when none
		// is on; then the previous location, possibly null, is kept.
		String provider = mLocationManager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// This may be null when the provider has no earlier fix.
			mLocation = mLocationManager.getLastKnownLocation(provider);
			// A time and distance of 0 ask for the next fix as soon as possible; onLocationChanged
			// stops updates after it.
			mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		loadProperties();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates stop after the first fix, so a new one comes only from the relocate button.
		mLocationManager.removeUpdates(this);
		mLocation = location;
		loadProperties();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	private void loadProperties() {
		// Locale.US keeps the decimal point; latitude 48.137154 and longitude 11.576124 show as
		// "48.13715, 11.57612".
		mPositionDetails.setText(mLocation == null ? "" : String.format(Locale.US, "%.5f, %.5f", mLocation.getLatitude(), mLocation.getLongitude()));
		// Without a location, or without a category (null), the database call gets null for that
		// filter.
		mProperties = mDbAdapter.getSortedProperties(mSorting, mLocation, mCategory);
		mPropertyAdapter.notifyDataSetChanged();
	}

	/**
	 * Lights the first rating big stars and switches the others off.
	 */
	public static void setupRating(View parent, int rating) {
		// With a rating of 3 the first three stars are lit and two are off; a rating of 0 or less
		// lights none, 5 or more lights all.
		int[] stars = { R.id.first_star, R.id.second_star, R.id.third_star, R.id.fourth_star, R.id.fifth_star };
		for (int i = 0; i < stars.length; i++) {
			((ImageView) parent.findViewById(stars[i])).setImageResource(i < rating ? R.drawable.poi_ratingbig_on : R.drawable.poi_ratingbig_off);
		}
	}

	private class PropertyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mProperties.size();
		}

		@Override
		public Object getItem(int position) {
			return mProperties.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The database id, the same value that the row click passes to PoiDetailActivity.
			return mProperties.get(position).mId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Always a fresh row, because setupSmallRating only switches stars on.
			View row = mInflater.inflate(R.layout.activity_poi_list_entry, parent, false);
			Property property = mProperties.get(position);

			Bitmap picture = null;
			// Pictures are file names relative to content/poi/.
			if (property.mPicture != null) {
				picture = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("content/poi/") + property.mPicture);
			}
			ImageView pictureView = (ImageView) row.findViewById(R.id.poi_list_entry_picture);
			// The default image is shown when there is no picture name or the loader returns null.
			if (picture != null) {
				pictureView.setImageBitmap(picture);
			} else {
				pictureView.setImageResource(R.drawable.poi_default_image);
			}
			((TextView) row.findViewById(R.id.poi_list_entry_name)).setText(property.mName);
			((TextView) row.findViewById(R.id.poi_list_entry_description)).setText(property.mDescription);
			((TextView) row.findViewById(R.id.poi_list_entry_text_category)).setText(property.mCategory);
			// Distances are metres (Location.distanceTo); none without a current location.
			String distance = "";
			// The cast truncates, so 999.9 shows "999 m", while 1234 shows "1.2 km".
			if (property.mDistance != Property.NO_DISTANCE) {
				distance = property.mDistance < 1000 ? String.format(Locale.US, "%d m", (int) property.mDistance)
						: String.format(Locale.US, "%.1f km", property.mDistance / 1000);
			}
			((TextView) row.findViewById(R.id.poi_list_entry_text_distance)).setText(distance);
			// The small stars are drawn on the freshly inflated row.
			PoiDetailActivity.setupSmallRating(row, property.mRating);
			return row;
		}
	}

	/**
	 * Row 0 is "all categories", then one row per category with its number of places; the chosen
	 * row shows the checkmark.
	 */
	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row more than there are categories, for the "all" row at position 0.
			return mCategories.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Row 0 has no category object.
			return position == 0 ? null : mCategories.get(position - 1);
		}

		@Override
		public long getItemId(int position) {
			// The position is the id; categories carry no id here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows can be reused here because the text and the checkmark are both set
			// each time.
			View row = convertView != null ? convertView : mInflater.inflate(R.layout.activity_poi_category_item, parent, false);
			PoiCategory category = position == 0 ? null : mCategories.get(position - 1);
			((TextView) row.findViewById(R.id.poi_category_item_name)).setText(category == null
					? getString(R.string.all_poi_categories) : category.mName + " (" + category.mNumberOfProperties + ")");
			// TextUtils.equals handles null, so row 0 is checked exactly when mCategory is null.
			row.findViewById(R.id.poi_category_item_checkmark).setVisibility(
					TextUtils.equals(category == null ? null : category.mName, mCategory) ? View.VISIBLE : View.INVISIBLE);
			return row;
		}
	}
}
