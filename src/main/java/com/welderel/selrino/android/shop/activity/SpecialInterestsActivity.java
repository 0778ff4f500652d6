/*
 * Shows the special interest entries stored in the database as a tappable list of icon and name,
 * and opens each entry's URI either in the in-app WebViewActivity or through an external
 * ACTION_VIEW intent. The inner ListAdapter loads all entries once when onCreate creates it and
 * binds rows through a ViewHolder kept as each row's tag. Any touch that no view consumes, and the
 * menu key, close the activity; the outer layout swallows its own touches so only touches
 * elsewhere reach onTouchEvent. Each start logs the "kiosk_show_social_media" event.
 */
package com.welderel.selrino.android.shop.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.SpecialInterests;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.ArrayList;

public class SpecialInterestsActivity extends BaseActivity {
    private ListView mList;
    private ListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specialinterests);
        mList = (ListView) findViewById(R.id.activity_specialinterests_list);
        mAdapter = new ListAdapter();
        mList.setAdapter(mAdapter);

        LinearLayout layout = (LinearLayout) findViewById(R.id.special_interests_layout);
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume all touch events on the layout so they don't reach the activity
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryHelper.logEvent("kiosk_show_social_media", FlurryHelper.collectParams());
    }

    /**
     * A false result from Activity.onTouchEvent means no view took the touch, such as a tap beside
     * the layout; that touch closes the screen and is reported as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = false;
        if (!super.onTouchEvent(event)) {
            finish();
            consumed = true;
        }
        return consumed;
    }

    /**
     * The menu key closes the screen, but the event still goes to the superclass, whose result is
     * returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                finish();
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * mItems is read once at construction and never reloaded in this class. mHolder, mCurrentItem
     * and mCurrentIcon are scratch fields overwritten on every getView call and hold only the most
     * recently bound row.
     */
    private class ListAdapter extends BaseAdapter {
        private final ArrayList<SpecialInterests> mItems = SelriNoApplication
                .getDatabaseAdapter().getAllSpecialInterests();
        private ViewHolder mHolder;
        private SpecialInterests mCurrentItem;
        private Bitmap mCurrentIcon;
        /**
         * Decoded once per adapter and shared by every row whose icon file cannot be loaded.
         */
        private final Bitmap mDefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.poi_default_image);

        public ListAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the entity's mId, which getView also uses to build the icon file name.
            return mItems.get(position).mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already carries its ViewHolder as tag, so view lookups happen only
            // when a row is inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.activity_specialinterests_list_item, null);

                mHolder = new ViewHolder();
                mHolder.mIcon = (ImageView) convertView.findViewById(R.id.activity_specialinterests_list_item_icon);
                mHolder.mName = (TextView) convertView.findViewById(R.id.activity_specialinterests_list_item_name);
                convertView.setTag(mHolder);

            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            mCurrentItem = mItems.get(position);

            // The path is built from the id, e.g. id 7 gives "special/7.png" passed through
            // FileHelper.getFullPath; a null bitmap falls back to the default icon.
            mCurrentIcon = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("special/" + mCurrentItem.mId + ".png"));

            if (mCurrentIcon != null) {
                mHolder.mIcon.setImageBitmap(mCurrentIcon);
            } else {
                mHolder.mIcon.setImageBitmap(mDefaultIcon);
            }

            mHolder.mName.setText(mCurrentItem.mName);
            // A new listener is set on every bind so a recycled row opens the item it now shows,
            // not the one it was first made for.
            convertView.setOnClickListener(new OnItemClickListener(mCurrentItem));

            return convertView;
        }

        private class OnItemClickListener implements android.view.View.OnClickListener {
            private final SpecialInterests mItem;

            public OnItemClickListener(SpecialInterests item) {
                mItem = item;
            }

            /**
             * Example: mAction 2 gives 2 & 1 = 0 and opens WebViewActivity with the URI under
             * "WEBVIEW_URL", after which this list closes; mAction 3 gives 1 and hands the parsed
             * URI to an ACTION_VIEW intent, leaving the list open.
             */
            public void onClick(View v) {
                // bit 1 of the action flags: open externally instead of in the internal web view
                if ((mItem.mAction & 1) == 0) {
                    Intent intent = new Intent(SpecialInterestsActivity.this, WebViewActivity.class);
                    intent.putExtra("WEBVIEW_URL", mItem.mUri);
                    startActivity(intent);
                    finish();
                } else if ((mItem.mAction & 1) == 1) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mItem.mUri)));
                }
            }
        }

        private class ViewHolder {
            ImageView mIcon;
            TextView mName;
        }
    }
}
