/*
 * Shows a document's images as stacked, horizontally scrolling rows, with a full-size overlay
 * gallery on top of them. onStart, and onConfigurationChanged as well, reads the document id from
 * the intent and loads the image records from the database. It then splits their paths into rows
 * sized for the current orientation and adds one scroll view per row to the container. Clicking a
 * view tagged with an image index fades the overlay in at that index, and the close and article
 * buttons fade it out. A double tap in the overlay returns that image's page index to the caller
 * and finishes. The static mLastGalleryPos keeps the open overlay position across recreated
 * instances, so onResume can reopen it.
 */
package com.welderel.selrino.android.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.reader.view.TicLazyHorizontalScrollView;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

/**
 * Acts as the click listener for its own buttons and for tagged image views, and also as an
 * item-click listener; both image paths open the overlay in the same way.
 */
public class ImageBoardActivity extends BaseActivity implements OnItemClickListener, OnClickListener {
    
    /**
     * The extra bundle key for the path list of the images.
     */
    public static final String EXTRA_BOARD_IMAGES_PATH_ARRAY = "EXTRA_BOARD_IMAGES_PATH_ARRAY";
    public static final String EXTRA_OVERLAY_IMAGES_PATH_ARRAY = "EXTRA_OVERLAY_IMAGES_PATH_ARRAY";
    public static final String EXTRA_GALLERY_SIZE = "EXTRA_GALLERY_SIZE";

    /**
     * Image paths indexed by the database map's keys; the overlay gallery is rebuilt from this
     * array, so gallery positions match those keys.
     */
    private String[] mPathOverlayImages;
    
    /**
     * Image records keyed by their index, each an Object[] read through Constants.IMAGE_PATH and
     * Constants.PAGE_INDEX; the double-tap handler looks a record up by the overlay's selected
     * position.
     */
    private HashMap<Integer, Object[]> mList;
    
    /**
     * Number of images placed in each row, computed in handleIntent from the image count and the
     * orientation.
     */
    private int mBoardSize;
    
    /**
     * The identifier for the log cat output.
     */
    private static final String LOG_TAG = ImageBoardActivity.class.getSimpleName();

    /**
     * Vertical container holding one scroll view per row; it is emptied before every rebuild.
     */
    private LinearLayout mImageBoardContainer;
    
    /**
     * Overlay layer shown above the rows; its visibility decides whether the show methods fade in
     * or fade out.
     */
    private RelativeLayout mImageOverlayLayout;
    
    private Gallery mImageOverlayGallery;
    
    /**
     * Length in milliseconds of both the overlay fade-in and fade-out.
     */
    private final int mImageOverlayGalleryAnimationDuration = 700;
    
    private Button mCloseButton;
    
    /**
     * Handled in onClick exactly like the close button: it clears the saved position and fades the
     * overlay out.
     */
    private Button mArticleButton;
    
    /**
     * Used both for the database lookup and for the content folder path of the rows.
     */
    private int mDocumentId;
    
    /**
     * This value holds the last selected gallery position.
     */
    private static int mLastGalleryPos = -1;
    
    /**
     * The database layer.
     */
    private final DatabaseAdapter mDb;
    
    /**
     * Constructor.
     */
    public ImageBoardActivity() {
        super();
        // Fetched at construction, which is why the final field can be assigned here rather than
        // in onCreate.
        mDb = SelriNoApplication.getDatabaseAdapter();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_board);
        // A board opened afresh starts without the overlay; only a recreated one reopens it.
        if (savedInstanceState == null) mLastGalleryPos = -1;
        
        // save all relevant views which we gonna need later, only once.
        mImageBoardContainer = (LinearLayout) this.findViewById(R.id.image_board_container);
        mImageOverlayGallery = (Gallery) this.findViewById(R.id.image_board_image_gallery);
        mImageOverlayLayout = (RelativeLayout) this.findViewById(R.id.image_board_overlay);
        mCloseButton = (Button) this.findViewById(R.id.image_board_close_button);
        // Both buttons route to this activity's onClick, which tells them apart by view id.
        mCloseButton.setOnClickListener(this);
        
        mArticleButton = (Button) this.findViewById(R.id.image_board_article_button);
        mArticleButton.setOnClickListener(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Runs before onResume, so mPathOverlayImages is filled by the time onResume may reopen
        // the overlay from the saved position.
        this.handleIntent(this.getIntent());
    }
    
    /**
     * mLastGalleryPos is static, so a position saved by an earlier instance of this activity
     * survives recreation and is picked up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // reset the last gallery overlay?
        if (mLastGalleryPos != -1) {
            // reset data set and show overlay gallery with user selected position.
            this.setOverlayGallery(mPathOverlayImages);
            // Has an effect only if the overlay is currently hidden; see showOverlayGallery(int).
            this.showOverlayGallery(mLastGalleryPos);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // request the garbage collector
        System.gc();
    }
    
    /**
     * When the activity handles a configuration change itself, onStart does not run again, so the
     * boards are cleared and rebuilt here with the new orientation sizes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.removeBoards();
        this.handleIntent(this.getIntent());
        
        // request the garbage collector
        System.gc();
    }

    /**
     * Reads the document id and rebuilds every row for the current orientation; does nothing when
     * the intent or its extras are absent.
     */
    private void handleIntent(Intent intent) {
        
        if (intent != null) {
            // get possible flags and extras
            Bundle extras = intent.getExtras();
            
            // sanity check
            if (extras != null) {
                // The id is read as a long and narrowed to int; if the key is missing,
                // Bundle.getLong yields 0.
                mDocumentId = (int)extras.getLong("com.welderel.android.selrino.DOCUMENT_ID");

                // The map keys are used directly as array indices below, so they must run from 0
                // to size minus one; a key outside that range throws
                // ArrayIndexOutOfBoundsException.
                this.mList = mDb.getImagesForImageBoardByEmagId(mDocumentId);
                String[] mPathImages = new String[this.mList.size()];
                mPathOverlayImages = new String[this.mList.size()];
                if (this.mList != null && this.mList.size() > 0) {
                    Set<Entry<Integer,Object[]>> set = this.mList.entrySet();
                    for (Iterator<Entry<Integer,Object[]>> it = set.iterator(); it.hasNext();) {
                        Entry<Integer,Object[]> entry = it.next();
                        mPathImages[entry.getKey()] = (String) (entry.getValue())[Constants.IMAGE_PATH];
                        // Both arrays receive the same path; one feeds the rows and the other the
                        // overlay.
                        mPathOverlayImages[entry.getKey()] = (String) (entry.getValue())[Constants.IMAGE_PATH];
                   }
                }
                String folderName;
                // Up to 15 images use the fixed per-row count for the orientation. Beyond that,
                // the images are spread over the fixed number of rows by ceiling division: with 40
                // images and 3 rows, 40 % 3 = 1, so 40 / 3 + 1 = 14 per row.
                if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if(mPathImages.length<=15){
                        mBoardSize = Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_PORTRAIT;
                    }else if(mPathImages.length%Constants.IMAGE_BOARD_NUM_ROWS_PORTRAIT==0){
                        mBoardSize = mPathImages.length/Constants.IMAGE_BOARD_NUM_ROWS_PORTRAIT;
                    }else{
                        mBoardSize = mPathImages.length/Constants.IMAGE_BOARD_NUM_ROWS_PORTRAIT +1;
                    }
                    folderName = "image_bord_portrait";
                    
                }else{
                    if(mPathImages.length<=15){
                        mBoardSize = Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_LANDSCAPE;
                    }else if(mPathImages.length%Constants.IMAGE_BOARD_NUM_ROWS_LANDSCAPE==0){
                        mBoardSize = mPathImages.length/Constants.IMAGE_BOARD_NUM_ROWS_LANDSCAPE;
                    }else{
                        mBoardSize = mPathImages.length/Constants.IMAGE_BOARD_NUM_ROWS_LANDSCAPE +1;
                    }
                    folderName = "image_bord_landscape";
                }
                
                // The row views receive the document's content path with generated/ and the
                // orientation's folder name appended.
                String path = FileHelper.getFullPath("content/" + mDocumentId);
                String filepath = path + "generated/" + folderName ;
                this.setBoards(mPathImages, mBoardSize, filepath);
            }
        }
    }
    
    private void removeBoards() {
        mImageBoardContainer.removeAllViews();
    }
    
    /**
     * Replaces any existing rows; the IllegalArgumentException from addBoards propagates when
     * items is below 1.
     */
    private void setBoards(String[] list, int items, String path) throws IllegalArgumentException {
        this.removeBoards();
        this.addBoards(list, items, path);
    }

    /**
     * Splits the list into consecutive chunks of items paths and adds one row per chunk, each path
     * paired with its index in list so the views can be tagged with it.
     */
    private void addBoards(String[] list, int items, String path) throws IllegalArgumentException {
        // set the size per gallery
        int itemsPerGallery = items;
        // check for an invalid range
        if (itemsPerGallery < 1)
            throw new IllegalArgumentException("Gallery must include at least 1 item!");
        
        if (list != null && list.length > 0) {
            // save the temporary row image paths
            Vector<Pair<Integer, String>> rowImages 
                = new Vector<Pair<Integer, String>>(itemsPerGallery);
            
            // add all possible rows
            for (int i = 0; i < list.length; ++i) {
                rowImages.add(new Pair<Integer, String>(i, list[i]));
                
                // A chunk is full after every items entries, and its row number is i / items; with
                // items 5 and 12 paths, rows 0 and 1 close at i = 4 and i = 9.
                if (rowImages.size() % itemsPerGallery == 0) {
                    // A copy is passed because rowImages is cleared and refilled right after;
                    // handing over the same vector would leave the row holding whatever the next
                    // chunk contains.
                    this.addBoard(i / itemsPerGallery, (Vector<Pair<Integer, String>>) rowImages.clone(), path);
                    rowImages.clear();
                }
            }
            
            // add a possible small row?
            if (!rowImages.isEmpty()) {
                // The leftover chunk gets row list.length / items, e.g. 12 / 5 = 2 for the last
                // two paths; nothing is added here when the length divides evenly.
                this.addBoard(list.length / itemsPerGallery, (Vector<Pair<Integer, String>>) rowImages.clone(), path);
                rowImages.clear();
            }
            
        }
    }
    
    /**
     * Builds one scroll view for a chunk and adds it to the container; a null or empty chunk adds
     * nothing.
     */
    private void addBoard(int row, List<Pair<Integer, String>> imagesFromRow, String path) {
        if (imagesFromRow != null && imagesFromRow.size() > 0) {
            // get the current display metrics
            DisplayMetrics dm = this.getResources().getDisplayMetrics();
            // Item width is the screen width divided by the items shown per row. Item height is
            // the screen height, less 25 density-independent pixels, divided by the row count. At
            // density 1.5 that reserved strip is round(37.5) = 38 pixels.
            TicLazyHorizontalScrollView gallery;
            // check for the display orientation
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                // get the proper device sized gallery
                gallery = new TicLazyHorizontalScrollView(
                        this, 
                        row,
                        imagesFromRow, 
                        dm.widthPixels / Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_PORTRAIT,
                        (dm.heightPixels - Math.round(25 * dm.density)) / Constants.IMAGE_BOARD_NUM_ROWS_PORTRAIT,
                        Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_PORTRAIT,
                        path);
            }
            else
                // get the proper device sized gallery
                gallery = new TicLazyHorizontalScrollView(
                        this, 
                        row,
                        imagesFromRow, 
                        dm.widthPixels / Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_LANDSCAPE,
                        (dm.heightPixels - Math.round(25 * dm.density)) / Constants.IMAGE_BOARD_NUM_ROWS_LANDSCAPE,
                        Constants.IMAGE_BOARD_NUM_VIEWED_ITEMS_IN_ROW_LANDSCAPE,
                        path);
            
            // add the gallery to the container
            mImageBoardContainer.addView(gallery);
        }
    }
    
    /**
     * Wraps each path with its array index, which is the index the overlay views are tagged with.
     */
    private void setOverlayGallery(String[] images) {
        if (images != null && images.length > 0) {
            // add the string array to the list format
            Vector<Pair<Integer, String>> items = new Vector<Pair<Integer, String>>();
            for (int i = 0; i < images.length; ++i)
                items.add(new Pair<Integer, String>(i, images[i]));
            
            this.setOverlayGallery(items);
        }
    }

    /**
     * Installs a full-size adapter and the overlay's listeners; it runs each time the overlay is
     * opened, so every call replaces the previous adapter and listeners.
     */
    private void setOverlayGallery(List<Pair<Integer, String>> images) {
        
        if (images != null && images.size() > 0) {
            // set the full size image adapter
            mImageOverlayGallery.setAdapter(new ImageAdapter(this, images, 0, true));
            
            // add a custom gesture detector
            mImageOverlayGallery.setOnTouchListener(new OnTouchListener() {
                // The detector receives every touch on the gallery, and its listener overrides
                // only double tap. For other gestures the handler returns false, so the gallery
                // still scrolls by itself.
                private final GestureDetector mGd = new GestureDetector(new CustomGestureListener());
                
                public boolean onTouch(View v, MotionEvent event) {
                    return this.mGd.onTouchEvent(event); 
              } 
				class CustomGestureListener extends SimpleOnGestureListener { 
                    @Override 
                    public boolean onDoubleTap(MotionEvent e) { 
                    	super.onDoubleTap(e);
                    	// The selected position serves as a key into mList; this works because the
                    	// overlay was built from an array indexed by those same keys.
                    	Object[] pageItem = mList.get(mImageOverlayGallery.getSelectedItemPosition());
                		Bundle bundle = new Bundle();
                		bundle.putInt("com.welderel.selrino.android.reader.activity.ImageBoardActivity.pageNumber", (Integer)pageItem[Constants.PAGE_INDEX]);
                		Intent returnIntent = new Intent();
                		returnIntent.putExtras(bundle);
                		// RESULT_OK with the page number extra goes back to the activity that
                		// started this one for a result, and finish closes the board at once.
                		ImageBoardActivity.this.setResult(Activity.RESULT_OK,returnIntent);
                		ImageBoardActivity.this.finish();
                        return false; 
                    } 
                } 
            });
            
            mImageOverlayGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
                // remember the selected position
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Kept current while the user scrolls, so onResume can reopen the overlay at
                    // the same image.
                    mLastGalleryPos = position;
                }
                
                public void onNothingSelected(AdapterView<?> arg) {
                    mLastGalleryPos = -1;
                }
                
            });
            
            // Returning true consumes every touch that reaches the overlay layer, so taps there
            // never fall through to the rows underneath.
            mImageOverlayLayout.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // never touch the relative layout or any child gallery which is behind this layout
                    return true;
                }
            });
        }
    }
    
    /**
     * With false it toggles: a visible overlay fades out and hides when the animation ends, while
     * a hidden one opens at position 0. With true it only ever opens. It returns whether anything
     * was started.
     */
    private boolean showOverlayGallery(boolean showInSameState) {
        boolean result = false;

        if (mImageOverlayLayout != null)
            // we toggle it and do not show in same state?
            if (!showInSameState && mImageOverlayLayout.getVisibility() == View.VISIBLE) {
                Animation overlayAnimOut = new AlphaAnimation(1.0f, 0.0f);
                overlayAnimOut.setDuration(mImageOverlayGalleryAnimationDuration);
                
                // need to set the listener to handle events
                overlayAnimOut.setAnimationListener(new AnimationListener() {

                    // GONE is set only once the fade finishes; hiding the view earlier would stop
                    // it drawing before the animation could be seen.
                    public void onAnimationEnd(Animation arg0) {
                        // hide the overlay
                        mImageOverlayLayout.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation arg0) {}

                    public void onAnimationStart(Animation arg0) {}
                    
                });
                mImageOverlayLayout.startAnimation(overlayAnimOut);
                
                result = true;
            }
            else
                result = this.showOverlayGallery(0);
        
        return result;
    }
    
    /**
     * Fades the overlay in and selects position; it is ignored while the overlay is already
     * visible, so a repeated call does not move the selection.
     */
    private boolean showOverlayGallery(int position) {
        boolean result = false;

        // sanity check, also make sure that the layout is really in invisible mode!
        if (mImageOverlayLayout != null && mImageOverlayLayout.getVisibility() != View.VISIBLE) {
            // let the background fade in
            Animation overlayAnimIn = new AlphaAnimation(0.0f, 1.0f);
            overlayAnimIn.setDuration(mImageOverlayGalleryAnimationDuration);
            mImageOverlayLayout.startAnimation(overlayAnimIn);
            // Set right after the animation starts, so the now-visible layer draws from alpha 0 up
            // to 1.
            mImageOverlayLayout.setVisibility(View.VISIBLE);

            // select the requested position
            mImageOverlayGallery.setSelection(position);
            
            result = true;
        }
        
        return result;
    }
    
     
    /**
     * Supplies image views to an AdapterView from a list of index/path pairs, decoding each bitmap
     * when a new view is created.
     */
    public class ImageAdapter extends BaseAdapter {
        private final List<Pair<Integer, String>> mList;
        
        private final Context mContext;
        
        private final int mRow;
        
        /**
         * Decode options for the small variant, shared by every view this adapter creates; an
         * inSampleSize of 8 decodes at one eighth of the width and height, a sixty-fourth of the
         * pixels.
         */
        private final BitmapFactory.Options mOptions;
        
        /**
         * True for the overlay: images fit the gallery cell, get padding, and are decoded without
         * the reduced options.
         */
        private final boolean mFullSize;
        
        public ImageAdapter(Context c, List<Pair<Integer, String>> list, int row) {
            this(c, list, row, false);
        }
        
        public ImageAdapter(Context c, List<Pair<Integer, String>> list, int row, boolean fullSize) {
            mContext = c;
            mList = list;
            mRow = row;
            mFullSize = fullSize;
            
            // reuse the same bitmap options!
            mOptions = new BitmapFactory.Options();
            // reduce the memory usage by using the 16bit format
            mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            // sample every 8th pixel out of the picture
            mOptions.inSampleSize = 8;
            // purge the image because of memory saving
            mOptions.inPurgeable = true;
        }

        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        public Object getItem(int position) {
            return mList == null ? null : mList.get(position);
        }

        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        /**
         * Only a newly created view is decoded and tagged; a convertView passed in is returned as
         * it is.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView image = (ImageView) convertView;
           
            if (image == null) {
                image = new ImageView(this.mContext);

                if (mFullSize) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // add padding around the image
                    image.setPadding(Constants.IMAGE_BOARD_OVERLAY_PADDING, Constants.IMAGE_BOARD_OVERLAY_PADDING, Constants.IMAGE_BOARD_OVERLAY_PADDING, Constants.IMAGE_BOARD_OVERLAY_PADDING);
                    image.setLayoutParams(
                            new Gallery.LayoutParams( 
                                    Gallery.LayoutParams.MATCH_PARENT, 
                                    Gallery.LayoutParams.MATCH_PARENT));
                }
                try {
                    Bitmap result;
                    if (mFullSize)
                        result = BitmapLoader.getDecryptedBitmap(this.mList.get(position).second);
                    else
                        result = BitmapLoader.getDecryptedBitmap(this.mList.get(position).second, this.mOptions);
                    if (result != null) {
                        image.setImageBitmap(result);
                        // The tag carries the pair's index, which onItemClick and onClick read
                        // back to choose the overlay position.
                        image.setTag(this.mList.get(position).first);
                    }
                } catch (OutOfMemoryError oome) {
                    // A decode that runs out of memory is logged, and an empty view is returned
                    // rather than the error propagating.
                    Log.e(LOG_TAG, oome.getMessage(), oome);
                    image.setImageDrawable(null);
                }
            }
            
            return image;
        }
    }

    /**
     * Consumes the search key so it does nothing here; every other key goes to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // catch any search keys...
        if (keyCode == KeyEvent.KEYCODE_SEARCH)
            return true;
        else
            return super.onKeyDown(keyCode, event); 
    }
    
    /**
     * Opens the overlay at the clicked image's index, read from the view's tag. Views with no tag
     * or a negative one are ignored, and a non-Integer tag is logged.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Integer pos = (Integer)view.getTag();
            if (pos != null && pos >= 0) {
                // reset data set and show overlay gallery with user selected position.
                this.setOverlayGallery(mPathOverlayImages);
                this.showOverlayGallery(pos);
                
                // save the last gallery position
                mLastGalleryPos = pos;
            }
        }
        catch (ClassCastException cce) {
            Log.e(LOG_TAG, cce.toString(), cce);
        }
    }

    /**
     * Both buttons clear the saved position before hiding, so onResume will not reopen the
     * overlay. Any other clicked view is treated as a tagged image, as in onItemClick.
     */
    public void onClick(View view) {
        // sanity check
        if (view.getId() == R.id.image_board_close_button) {
            // reset gallery position
            mLastGalleryPos = -1;
            
            // hide the overlay gallery
            this.showOverlayGallery(false);
        }
        else if(view.getId() == R.id.image_board_article_button){
        	// reset gallery position
            mLastGalleryPos = -1;
            
            // hide the overlay gallery
            this.showOverlayGallery(false);
        }
        else {
            try {
                // Same handling as onItemClick, for views that send their clicks straight to this
                // listener.
                Integer pos = (Integer)view.getTag();
                if (pos != null && pos >= 0) {
                    // reset data set and show overlay gallery with user selected position.
                    this.setOverlayGallery(mPathOverlayImages);
                    this.showOverlayGallery(pos);
                    
                    // save the last gallery position
                    mLastGalleryPos = pos;
                }
            }
            catch (ClassCastException cce) {
                Log.e(LOG_TAG, cce.toString(), cce);
            }
        }
    }
}
