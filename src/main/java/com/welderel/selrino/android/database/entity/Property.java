/*
 * Holds one point of interest as read from the properties views, together with the view and column
 * names used to query it. The basic fields come from properties_view, while mDetails and
 * mSemantics are filled only by the details lookup in PoiDatabaseManager. Both nested classes are
 * inner classes, so each of their instances is created through an owning Property.
 */
package com.welderel.selrino.android.database.entity;

import java.util.ArrayList;

public class Property {

    /**
     * Marks a distance that has not been computed; distances from Location.distanceTo are never
     * negative, so -1 cannot be mistaken for one.
     */
    public static final float NO_DISTANCE = -1;

    public static final String TABLE_NAME = "properties_view";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PICTURE = "picture";
    public static final String DESCRIPTION = "description";
    public static final String CATEGORY = "category";
    public static final String LAT = "lat";
    public static final String LONG = "lng";
    public static final String RATING = "rating";

    public int mId;
    public String mName;
    public String mPayments;
    public String mPicture;
    public String mDescription;
    public String mCategory;
    public float mLat;
    public float mLng;
    public int mRating;
    /**
     * Stays NO_DISTANCE unless the list query was given a current location.
     */
    public float mDistance = NO_DISTANCE;
    public float mMapCenterDistance = NO_DISTANCE;

    // collection properties
    public PropertyDetails mDetails = new PropertyDetails();
    /**
     * Null until getPropertyDetailsById fills it. mDetails, by contrast, starts as an empty
     * PropertyDetails, so it is never null on a new Property.
     */
    public ArrayList<PropertySemantics> mSemantics;

    public class PropertyDetails {
        public final static String TABLE_NAME = "properties_detail_view";
        public final static String STREET = "street";
        public final static String HOUSE_NR = "house_number";
        public final static String POSTAL_CODE = "postal_code";
        public final static String CITY = "city";
        public final static String EMAIL = "email";
        public final static String WEB = "web";
        public final static String PHONE = "phone";

        public String mStreet;
        public String mHouseNr;
        public String mPostalCode;
        public String mCity;
        public String mEmail;
        public String mWeb;
        public String mPhone;

        public PropertyDetails() {

        }
    }

    public class PropertySemantics {
        public final static String TABLE_NAME = "semantics_view";
        public final static String ID = "property_id";
        public final static String NAME = "name";
        public final static String CONTENT = "content";
        public final static String RATING = "rating";

        public int mId;
        public String mName;
        public String mContent;
        public int mRating;

        public PropertySemantics() {

        }

    }

}
