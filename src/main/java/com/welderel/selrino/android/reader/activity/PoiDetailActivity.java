/*
 * Shows one point of interest, fetched from the POI SQLite database by the integer id in the
 * "POI_DETAIL_ID" extra. onCreate opens the database through the shared adapter, loads the
 * Property, and fills in the picture, name and description. It then builds a map centred on the
 * property with a single marker overlay and wires buttons that recenter the map, hand a directions
 * URL to another app, and switch between map and satellite imagery. setUpDetails and
 * setUpSchematics then inflate rows for the contact fields and for the semantics entries. Every
 * later step and listener reads mProperty and mInflater, which onCreate sets first.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.Property;
import com.welderel.selrino.android.reader.overlay.PoiOverlay;
import com.welderel.selrino.android.reader.view.CustomMapView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.StringHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.List;

/**
 * Extends MapActivity because a Google Maps MapView can only be hosted inside one.
 */
public class PoiDetailActivity extends MapActivity {
    
    private DatabaseAdapter mDbAdapter;
    private LayoutInflater mInflater;
    /**
     * Loaded once in onCreate and read later by the button listeners, so it must be set before any
     * of them can fire.
     */
    private Property mProperty;
    private TextView mName;
    private TextView mDescription;
    /**
     * Created in code with the API key rather than taken from the layout, then inserted into the
     * layout's map space.
     */
    private MapView mMap;
    private ImageView mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.activity_poi_detail);
        
        mInflater = getLayoutInflater();
        
        Intent intent = getIntent();
        // getExtras() returns null when the intent carries no extras at all; a Bundle with the key
        // missing yields 0 from getInt.
        int poiId = intent.getExtras().getInt("POI_DETAIL_ID");
        mDbAdapter = SelriNoApplication.getDatabaseAdapter();
        // The database must be opened before getPropertyDetailsById is called, since the lookup
        // runs against this connection.
        mDbAdapter.open(DatabaseAdapter.DATABASE_POI, 
                FileHelper.getFullPath("content/poi//poi.sqlite3"));
        mProperty = mDbAdapter.getPropertyDetailsById(poiId);
        
        mPicture = (ImageView) findViewById(R.id.poi_detail_picture);
        // The picture and its shadow are shown together, and only when the property has a picture
        // path, which is resolved relative to the content/poi/ folder before BitmapLoader decodes
        // it.
        if(mProperty.mPicture != null) {
            mPicture.setVisibility(View.VISIBLE);
            mPicture.setImageBitmap(BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("content/poi/") + mProperty.mPicture));
            
            ImageView shadow = (ImageView) findViewById(R.id.poi_detail_picture_shadow);
            shadow.setVisibility(View.VISIBLE);
        }
        
        mName = (TextView) findViewById(R.id.poi_detail_name);
        mName.setText(mProperty.mName);
        
        mDescription = (TextView) findViewById(R.id.poi_detail_description);
        mDescription.setText(mProperty.mDescription);
        
        // Init Map View
        String mapsApiKey = SelriNoApplication.getStringValue("map_api_key");
        mMap = new CustomMapView(this, mapsApiKey);
        mMap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mMap.displayZoomControls(false);
        mMap.setBuiltInZoomControls(false);
        mMap.setEnabled(true);
        mMap.setClickable(true);
        mMap.setFocusable(true);
        
        // Init Controller
        GeoPoint poiPoint = new GeoPoint((int)(mProperty.mLat*1E6), (int)(mProperty.mLng*1E6));
        // The GeoPoint above takes microdegrees, so a latitude of 48.2 becomes 48200000 and the
        // int cast truncates any finer fraction; zoom 18 is a close street-level view.
        MapController controller = mMap.getController();
        controller.setZoom(18);
        controller.setCenter(poiPoint);
        
        // Add Marker
        List<Overlay> mapOverlays = mMap.getOverlays();
        Drawable drawable = this.getResources().getDrawable(R.drawable.poi_gmap_marker);
        // The overlay uses the POI marker drawable; it gets exactly one item at the property's
        // point, with an empty title and snippet.
        PoiOverlay itemizedoverlay = new PoiOverlay(drawable);
        OverlayItem overlayitem = new OverlayItem(poiPoint, "", "");
        itemizedoverlay.addOverlay(overlayitem);
        // getOverlays returns the map's live list, so adding the overlay here is enough to have
        // the marker drawn.
        mapOverlays.add(itemizedoverlay);
        
        RelativeLayout mapViewContainer = (RelativeLayout) findViewById(R.id.mapview_container);
        RelativeLayout mapViewSpace = (RelativeLayout) mapViewContainer.findViewById(R.id.mapview_space);
        mapViewSpace.addView(mMap, 0); // index 0 keeps the map beneath the other children
        
        // Must run after mMap is created, because the listeners call methods on it.
        setupButtonHandling(mapViewContainer); 
        
        // Sets the property's overall rating on the main star row through PoiActivity's shared
        // helper.
        PoiActivity.setupRating(findViewById(R.id.starsLayout), mProperty.mRating);
        setUpDetails();
        setUpSchematics();
    }

    private void setupButtonHandling(RelativeLayout mapViewContainer) {
        Button centerButton = (Button) findViewById(R.id.button_center);
        centerButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Rebuilds the point from mProperty and pans smoothly, bringing the marker back to the
            // centre after the user has scrolled away.
            mMap.getController().animateTo(
                    new GeoPoint( (int) (mProperty.mLat*1E6), (int) (mProperty.mLng*1E6))
            );
        }
        });
        
        Button routeButton = (Button) findViewById(R.id.button_route);
        routeButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View arg0) {
            // The coordinates are formatted with double's default toString, so 48.2 and 16.37 give
            // "daddr=48.2,16.37". Whichever app handles ACTION_VIEW for this http URL opens it,
            // and startActivity throws ActivityNotFoundException if none can.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + mProperty.mLat + "," + mProperty.mLng));
            startActivity(intent);
        }
        });
        
        Button mapButton = (Button) findViewById(R.id.button_map_maptype);
        mapButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Switches back to the plain map imagery. The satellite button below does the reverse.
            mMap.setSatellite(false);
            
        }
        });
        
        Button satButton = (Button) findViewById(R.id.button_sat_maptype);
        satButton.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            mMap.setSatellite(true);
            
        }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Starts the analytics session when the screen becomes visible; onStop ends it, so each
        // start has a matching end.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Adds one row per semantics entry to the poi_schematics container, in list order.
     */
    private void setUpSchematics() {
        LinearLayout mDetailLayout = (LinearLayout) findViewById(R.id.poi_schematics);
        
        int i = 0;
        for(Property.PropertySemantics p : mProperty.mSemantics) {
            RelativeLayout detailLayout = (RelativeLayout) mInflater.inflate(R.layout.poi_semantics_entry, null);
            // Only odd indices get the gradient, meaning the 2nd, 4th and later alternate rows,
            // which gives a striped list.
            if(i % 2 == 1) {
                detailLayout.setBackgroundResource(R.drawable.poi_schematics_background_gradient);
            }
            TextView name = (TextView) detailLayout.findViewById(R.id.poi_semantics_name);
            name.setText(p.mName + ":");
            TextView content = (TextView) detailLayout.findViewById(R.id.poi_semantics_text);
            content.setText(p.mContent);
            
            // A rating of 0 or less hides the star row. INVISIBLE rather than GONE keeps its
            // space, so the row layout stays the same whether or not stars are shown.
            if(p.mRating > 0) {
                setupSmallRating(detailLayout, p.mRating);
            }
            else {
                detailLayout.findViewById(R.id.starsLayout).setVisibility(View.INVISIBLE);
            }
            
            mDetailLayout.addView(detailLayout);
            i++;
        }
    }
    
    /**
     * Lights the first `rating` small stars by nesting each check inside the one before. For
     * example, a rating of 3 sets first, second and third to the "on" image and leaves the others
     * as the layout defines them. A rating of 0 or less changes nothing, and anything above 5
     * lights all five.
     */
    public static void setupSmallRating(View parent, int rating) {
        if(rating >= 1) {
            ImageView star = (ImageView) parent.findViewById(R.id.first_star);
            star.setImageResource(R.drawable.poi_ratingsmall_on);
            if(rating >= 2) {
                star = (ImageView) parent.findViewById(R.id.second_star);
                star.setImageResource(R.drawable.poi_ratingsmall_on);
                if(rating >= 3) {
                    star = (ImageView) parent.findViewById(R.id.third_star);
                    star.setImageResource(R.drawable.poi_ratingsmall_on);
                    if(rating >= 4) {
                        star = (ImageView) parent.findViewById(R.id.fourth_star);
                        star.setImageResource(R.drawable.poi_ratingsmall_on);
                        if(rating >= 5) {
                           star = (ImageView) parent.findViewById(R.id.fifth_star);
                           star.setImageResource(R.drawable.poi_ratingsmall_on);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds up to four rows to poi_details, always in this order: address, phone, email, web. Each
     * uses the same entry layout with a different icon.
     */
    private void setUpDetails() {
        LinearLayout mDetailLayout = (LinearLayout) findViewById(R.id.poi_details);
        Property.PropertyDetails details = mProperty.mDetails;
        
        // The address row appears when StringHelper.isEmpty is false for any of the four fields.
        // Building the text below, however, checks only for null.
        if(!StringHelper.isEmpty(details.mCity) ||
           !StringHelper.isEmpty(details.mPostalCode) ||
           !StringHelper.isEmpty(details.mStreet) ||
           !StringHelper.isEmpty(details.mHouseNr) ) {
            
            // Street, number, postal code and city give "Main 5\n1010 City". The newline is added
            // only if street or number produced text, so a city alone gives just "City".
            StringBuilder b = new StringBuilder();
            if(details.mStreet != null) {
                b.append(details.mStreet).append(" ");
            }
            if(details.mHouseNr != null) {
                b.append(details.mHouseNr);
            }
            if(b.length() > 0) {
                b.append("\n");
            }
            if(details.mPostalCode != null) {
                b.append(details.mPostalCode).append(" ");
            }
            if(details.mCity != null) {
                b.append(details.mCity);
            }
                
            RelativeLayout detailLayout = (RelativeLayout) mInflater.inflate(R.layout.poi_detail_entry, null);
            ImageView icon = (ImageView) detailLayout.findViewById(R.id.poi_detail_icon);
            icon.setImageResource(R.drawable.poi_address_marker);
            TextView text = (TextView) detailLayout.findViewById(R.id.poi_detail_text);
            text.setText(b.toString());
            mDetailLayout.addView(detailLayout);
        }
        
        // The phone, email and web rows each appear only when their field is non-empty, and they
        // show the raw value next to a matching icon.
        if(!StringHelper.isEmpty(details.mPhone)) {
            RelativeLayout detailLayout = (RelativeLayout) mInflater.inflate(R.layout.poi_detail_entry, null);
            ImageView icon = (ImageView) detailLayout.findViewById(R.id.poi_detail_icon);
            icon.setImageResource(R.drawable.poi_address_phone);
            TextView text = (TextView) detailLayout.findViewById(R.id.poi_detail_text);
            text.setText(details.mPhone);
            mDetailLayout.addView(detailLayout);
        }
        
        if(!StringHelper.isEmpty(details.mEmail)) {
            RelativeLayout detailLayout = (RelativeLayout) mInflater.inflate(R.layout.poi_detail_entry, null);
            ImageView icon = (ImageView) detailLayout.findViewById(R.id.poi_detail_icon);
            icon.setImageResource(R.drawable.poi_address_email);
            TextView text = (TextView) detailLayout.findViewById(R.id.poi_detail_text);
            text.setText(details.mEmail);
            mDetailLayout.addView(detailLayout);
        }
        
        if(!StringHelper.isEmpty(details.mWeb)) {
            RelativeLayout detailLayout = (RelativeLayout) mInflater.inflate(R.layout.poi_detail_entry, null);
            ImageView icon = (ImageView) detailLayout.findViewById(R.id.poi_detail_icon);
            icon.setImageResource(R.drawable.poi_address_web);
            TextView text = (TextView) detailLayout.findViewById(R.id.poi_detail_text);
            text.setText(details.mWeb);
            mDetailLayout.addView(detailLayout);
        }        
    }

    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this answer; false because no route is drawn on this map.
        return false;
    }
}
