/*
 * Shows the images of one document in a swipeable pager, one fragment per image, with zoom buttons
 * and a bookmark toggle. The adapter reads the document's image list from the database once, in
 * its constructor, and keeps one argument bundle per image; the pager builds an ImageFragment from
 * a bundle when a page is needed. Each fragment, once its activity exists, asks the activity to
 * load its bitmap in the background behind a placeholder. Page selection stores the shown image's
 * resource id in mResourceId, which onBookmark and onResume then read. Zoom and bookmark actions
 * work on the adapter's current fragment.
 */
package com.welderel.selrino.android.reader.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.welderel.selrino.android.BaseFragmentActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.reader.view.ImageViewPager;
import com.welderel.selrino.android.task.BitmapWorkerTask;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.SaveBitmapAndAddBookmarkTask;
import com.welderel.selrino.android.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageActivitySlidable extends BaseFragmentActivity implements ViewPager.OnPageChangeListener, IAsyncTaskCallback {
    private static final String BUNDLE_KEY_PATH = "path";
    private static final String BUNDLE_KEY_RESOURCE_ID = "resourceId";
    private static final String BUNDLE_KEY_SOURCE_ID = "sourceId";
    private static final String BUNDLE_KEY_PAGE_NUMBER = "pageNumber";
    /**
     * Static, so every instance shares one placeholder, and it is decoded again on each onCreate.
     */
    private static Bitmap mPlaceHolderBitmap;
    private ImagePagerAdapter mImagePagerAdapter;
    private Button mBookmarkButton;
    private long mResourceId;
    private int mPageNumberOfImage;
    private int mDocumentId;
    private int mSourceType;
    private ImageViewPager mPager;
    private DisplayMetrics mDisplayMetrics;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_image_slidable );

        // Intent extra's
        mDocumentId = (int) getIntent().getLongExtra( "com.welderel.android.selrino.DOCUMENT_ID", -1 );
        mResourceId = getIntent().getLongExtra( "com.welderel.selrino.android.reader.activity.ReaderActivity.resourceId", -1 );
        mSourceType = getIntent().getIntExtra( "com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType", -1 );

        // Static or non-static variables
        mDisplayMetrics = SelriNoApplication.getDisplayMetrics();
        mPlaceHolderBitmap = BitmapFactory.decodeResource( SelriNoApplication.getApplicationInstance().getResources(), R.drawable.empty_image );

        // Views and Adapters
        mBookmarkButton = ( (Button) findViewById( R.id.activity_image_bookmark_button ) );
        // The adapter constructor reads mDocumentId and mSourceType, so the intent extras must be
        // read before this line.
        mImagePagerAdapter =  new ImagePagerAdapter( this );
        mPager = (ImageViewPager) findViewById( R.id.pager );
        mPager.setAdapter( mImagePagerAdapter );
        mPager.setOnPageChangeListener( this );
        mPager.setPagingEnabled( true );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Since onPageSelected keeps mResourceId in step with the shown page, resuming returns to
        // the last image viewed rather than the one first asked for.
        mPager.setCurrentItem( mImagePagerAdapter.getItemPositionByResourceId( mResourceId ) );
        // No page change is reported for the page already shown (the first), so its bookmark state is set here.
        onPageSelected( mPager.getCurrentItem() );
    }

    public void onCloseButton( View v ) {
        setResult( RESULT_OK );
        finish();
    }

    public void zoomIn( View v ) {
        mImagePagerAdapter.getCurrentFragment().zoomIn();
    }

    public void zoomOut( View v ) {
        mImagePagerAdapter.getCurrentFragment().zoomOut();
    }

    public void onBookmark( View view ) {
        // The choice between adding and removing comes from the database, not from the button's
        // current look.
        if ( !SelriNoApplication.getDatabaseAdapter().isResourceBookmarked( mDocumentId, mResourceId ) ) { // Add bookmark
            Bookmark bookmark = new Bookmark( mResourceId, null, Constants.RESOURCE_TYPE_JPEG, getIntent().getExtras().getInt( "com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType" ) );
            bookmark.page_number = mImagePagerAdapter.getCurrentFragment().mPageNumber;
            // This activity is passed as the callback, so postTaskFinished refreshes the reader's
            // list once the save is done; the bitmap is read from the current fragment's drawable,
            // which must be a BitmapDrawable.
            new SaveBitmapAndAddBookmarkTask( SelriNoApplication.getReaderActivity().getDocument(), bookmark, ( (BitmapDrawable) mImagePagerAdapter.getCurrentFragment().mImageView.getDrawable() ).getBitmap(), this )
                    .execute();


            // The button shows the bookmarked state at once, without waiting for the background
            // save.
            mBookmarkButton.setBackgroundResource( R.drawable.reader_button_setbookmark_setted_selector );
        } else { // Remove bookmark
            // Removal runs synchronously, so the reader's list can be refreshed right after.
            SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark( mDocumentId, mResourceId );
            SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
            mBookmarkButton.setBackgroundResource( R.drawable.reader_button_setbookmark_selector );
        }
    }

    public static class ImageFragment extends Fragment {
        private static final float MAX_SCALE = 2;
        private static final float MIN_SCALE = 0.7f;

        public int mPageNumber;
        public ImageView mImageView;
        private String mImagePath;
        private long mResourceId;
        private int mSourceType;
        private Bitmap mBitmap;
        private Rect mImageBounds;
        private final float[] mMatrixValues = new float[Constants.MATRIX_SIZE];   
        private final Matrix mMatrix = new Matrix();
        /**
         * Scale factor applied by setScale; starts at 1 and moves in steps of 0.1.
         */
        private float mScale = 1;

        @Override
        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            // With no arguments the fragment falls back to an empty path and zero ids and page
            // number.
            mImagePath = getArguments() != null ? getArguments().getString( BUNDLE_KEY_PATH ) : "";
            mResourceId = getArguments() != null ? getArguments().getLong( BUNDLE_KEY_RESOURCE_ID ) : 0;
            mSourceType = getArguments() != null ? getArguments().getInt( BUNDLE_KEY_SOURCE_ID ) : 0;
            mPageNumber = getArguments() != null ? getArguments().getInt( BUNDLE_KEY_PAGE_NUMBER ) : 0;
        }

        @Override
        public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
            return inflater.inflate( R.layout.image_pager_item, container, false );
        }

        @Override
        public void onViewCreated( View view, Bundle savedInstanceState ) {
            mImageView = (ImageView) view.findViewById( R.id.pager_image );

            super.onViewCreated( view, savedInstanceState );
        }

        @Override
        public void onActivityCreated( Bundle savedInstanceState ) {
            // Only this activity can load the bitmap, so in any other host the view keeps whatever
            // image it had.
            if ( ImageActivitySlidable.class.isInstance( getActivity() ) ) {
                ( (ImageActivitySlidable) getActivity() ).loadBitmap( mImagePath, mImageView );
            }
            super.onActivityCreated( savedInstanceState );
        }

        public void zoomIn() {
            getBounds();

            // The check uses the scale before the step: with bounds 400x300 in an 800x600 view at
            // scale 1, 400 <= 800 and 300 <= 600, so scale becomes 1.1; the last allowed step can
            // leave the image one step larger than the view.
            if ( mImageBounds.right * mScale <= mImageView.getWidth() && mImageBounds.bottom * mScale <= mImageView.getHeight() ) {
                mScale += 0.1f;
                setScale();
            }
        }

        public void zoomOut() {
            getBounds();

            // Shrinks while either side still covers at least half the view: bounds 400x300 in an
            // 800x600 view at scale 1 gives 400 >= 400, so scale becomes 0.9; then 360 < 400 and
            // 270 < 300, so further zoom out does nothing.
            if ( mImageBounds.right * mScale >= mImageView.getWidth() / 2 || mImageBounds.bottom * mScale >= mImageView.getHeight() / 2 ) {
                mScale -= 0.1f;
                setScale();
            }
        }

        private void setScale() {
            // MATRIX scale type is needed for the view to apply the image matrix set below.
            mImageView.setScaleType( ImageView.ScaleType.MATRIX );

            // Reading the current values first keeps the entries not overwritten below, such as
            // skew and perspective.
            mMatrix.getValues( mMatrixValues );
            mMatrixValues[Matrix.MSCALE_X] = mScale;
            mMatrixValues[Matrix.MSCALE_Y] = mScale;
            // Centres the scaled image: for view width 800, bound 400 and scale 1.1, translation
            // is 400 - 220 = 180. The view size is halved with integer division.
            mMatrixValues[Matrix.MTRANS_X] = ( mImageView.getWidth() / 2 ) - ( ( mImageBounds.right * mScale ) / 2 );
            mMatrixValues[Matrix.MTRANS_Y] = ( mImageView.getHeight() / 2 ) - ( ( mImageBounds.bottom * mScale ) / 2 );

            mMatrix.setValues( mMatrixValues );

            mImageView.setImageMatrix( mMatrix );
            mImageView.invalidate();
        }

        private void getBounds() {
            // Bounds are taken once, from the drawable shown at the first zoom, and reused
            // afterwards; right and bottom act as width and height in the zoom math.
            if ( mImageBounds == null ) mImageBounds = mImageView.getDrawable().getBounds();
        }
    }

    /**
     * A state adapter: off-screen fragments may be destroyed and later recreated from their saved
     * state and argument bundles.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final Context mContext;
        private final HashMap<Integer, Object[]> mList;
        private final DatabaseAdapter mDb = SelriNoApplication.getDatabaseAdapter();
        private final ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();
        private Fragment mCurrentFragment;

        public ImagePagerAdapter( Context context ) {
            super( ImageActivitySlidable.this.getSupportFragmentManager() );
            mContext = context;

            // Page order follows the iteration order of the returned map; with a null or empty
            // result the pager has no pages.
            mList = mDb.getImagesForImageBoardByEmagId( ImageActivitySlidable.this.mDocumentId );

            if ( mList != null && mList.size() > 0 ) {
                for ( Map.Entry<Integer, Object[]> entry : mList.entrySet() ) {
                    String path = (String) entry.getValue()[Constants.IMAGE_PATH];
                    // Values are parsed from their string form, so any stored type whose text is a
                    // number works; other text throws NumberFormatException.
                    long resourceId = Long.parseLong( entry.getValue()[Constants.RESOURCE_ID].toString() );
                    int pageNumber = Integer.parseInt( entry.getValue()[Constants.PAGE_INDEX].toString() );
                    Bundle bundle = new Bundle();
                    bundle.putInt( BUNDLE_KEY_PAGE_NUMBER, pageNumber );
                    bundle.putString( BUNDLE_KEY_PATH, path );
                    bundle.putLong( BUNDLE_KEY_RESOURCE_ID, resourceId );
                    // Every image gets the source type of the activity's intent.
                    bundle.putInt( BUNDLE_KEY_SOURCE_ID, ImageActivitySlidable.this.mSourceType ); 

                    ImageInfo info = new ImageInfo( path, ImageFragment.class, bundle );
                    mImages.add( info );
                }
            }
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        public ImageFragment getCurrentFragment() {
            return (ImageFragment) mCurrentFragment;
        }

        @Override
        public void setPrimaryItem( ViewGroup container, int position, Object object ) {
            super.setPrimaryItem( container, position, object );
            // The pager calls this for the page on screen; getCurrentFragment returns null until
            // the first call.
            mCurrentFragment = (Fragment) object;
        }

        public int getItemPositionByResourceId( long resourceId ) {
            for ( int i = 0; i < mImages.size(); i++ ) {
                // Linear search returning the first match; -1 when no image has the id.
                if ( mImages.get( i ).mArgs.getLong( BUNDLE_KEY_RESOURCE_ID ) == resourceId ) {
                    return i;
                }
            }

            return -1;
        }

        public ImageInfo getImageInfoBy( int position ) {
            return mImages.get( position );
        }

        @Override
        public Fragment getItem( int position ) {
            ImageInfo info = mImages.get( position );
            // Creating the fragment by class name with its argument bundle lets it be rebuilt the
            // same way after its state is restored.
            return ImageFragment.instantiate( mContext, info.mClss.getName(), info.mArgs );
        }

        public final class ImageInfo {
            private final String mTag;
            private final Class<?> mClss;
            private final Bundle mArgs;

            ImageInfo( String tag, Class<?> clss, Bundle args ) {
                mTag = tag;
                mClss = clss;
                mArgs = args;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged( int state ) {
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
    }

    @Override
    public void onPageSelected( int pos ) {
        // Keeps mResourceId in step with the visible page so the bookmark toggle and onResume act
        // on it.
        mResourceId = mImagePagerAdapter.getImageInfoBy( pos ).mArgs.getLong( BUNDLE_KEY_RESOURCE_ID );

        // The button's background shows whether the shown image is already bookmarked.
        if ( SelriNoApplication.getDatabaseAdapter().isResourceBookmarked( mDocumentId, mResourceId ) ) {
            mBookmarkButton.setBackgroundResource( R.drawable.reader_button_setbookmark_setted_selector );
        } else {
            mBookmarkButton.setBackgroundResource( R.drawable.reader_button_setbookmark_selector );
        }
    }

    private void loadBitmap( String resPath, ImageView imageView ) {

        // A new load starts only when this check returns true for the path and view.
        if ( BitmapWorkerTask.cancelPotentialWork( resPath, imageView ) ) {
            // The decode target size is the full screen size from the display metrics.
            final BitmapWorkerTask task = new BitmapWorkerTask( imageView, mDisplayMetrics.widthPixels, mDisplayMetrics.heightPixels, false );
            final BitmapWorkerTask.AsyncDrawable asyncDrawable = new BitmapWorkerTask.AsyncDrawable( SelriNoApplication.getApplicationInstance().getResources(), mPlaceHolderBitmap, task );
            // The placeholder drawable wraps the task, so the view shows the placeholder until the
            // task finishes.
            imageView.setImageDrawable( asyncDrawable );

            imageView.measure( 0, 0 );

            task.execute( resPath );
        }
    }

    @Override
    public void preTask() {
    }

    @Override
    public void postTaskFinished( Integer param, boolean finishedSuccessfully ) {
        // Runs after the bookmark save task whether or not it succeeded, so the reader's list is
        // refreshed either way.
        SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
    }
}
