/*
 * Shows one image over the reader, loading it from a resource path, from a zone cut out of a page
 * bitmap, or from a remote URL, as the intent's source type selects. Once a bitmap exists and the
 * button footer has been laid out, initButtons fits the image to the free screen area. If the
 * image had to shrink, it switches the view to matrix scaling so the user can drag it and zoom
 * between the fitted scale and natural size. Image touches reach onTouchEvent, which moves the
 * matrix translation and clamps it with ensureInBorders against the edges recorded at fit time.
 * The zoom level and status-bar offset survive a configuration restart through ConfigChangeHelper,
 * and the bookmark button toggles a resource bookmark on the reader's current document.
 */
package com.welderel.selrino.android.reader.activity;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.BaseActivity;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.task.IAsyncTaskCallback;
import com.welderel.selrino.android.task.SaveBitmapAndAddBookmarkTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageActivity extends BaseActivity implements View.OnClickListener, IAsyncTaskCallback {

    private static final String LOG_TAG = ImageActivity.class.getSimpleName();
    private ImageView mImageView;
    private DisplayMetrics mDisplayMetrics = null;
    private Bitmap mBitmap;
    private Button mCloseButton;
    private Button mIncreaseButton;
    private Button mDecreaseButton;
    /**
     * Scratch buffer reused by dragging and setScale to read the matrix, edit single entries and
     * write them back, so no array is allocated per touch event.
     */
    private final float[] mMatrixValues = new float[Constants.MATRIX_SIZE];
    private final Matrix mMatrix = new Matrix();
    /**
     * Current zoom. The increase button caps it at 1 (natural size) and the decrease button floors
     * it at mOriginalScale, the fitted scale.
     */
    private float mScale = 1f;
    private float mOriginalScale = 1f;
    private int mBitmapHeight = 0;
    private int mBitmapWidth = 0;
    /**
     * Set to true only in initButtons, when the bitmap had to shrink to fit; until then
     * onTouchEvent ignores touches.
     */
    private boolean dragAllowed = false;
    private float mStartX;
    private float mStartY;
    /**
     * Vertical space taken above the content area, subtracted together with mFooterOffset from the
     * screen height to get the height available for the image.
     */
    private int mStatusBarOffset;
    /**
     * Height of the button layout, known only once layout has run, which is why fitting waits for
     * a global layout pass.
     */
    private int mFooterOffset;
    /**
     * These four values are the edges of the fitted, centred image in view coordinates;
     * ensureInBorders keeps the scaled image covering this rectangle.
     */
    private float mInitialTranslateTop;
    private float mInitialTranslateBottom;
    private float mInitialTranslateRight;
    private float mInitialTranslateLeft;
    private Button mBookmarkButton;
    private long mResourceId;
    private String mResPath;
    /**
     * Non-null only when the activity is recreated after a configuration change.
     */
    private ConfigChangeHelper mLastConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        // Returns the object built by onRetainNonConfigurationInstance before the restart, here a
        // ConfigChangeHelper.
        if (getLastNonConfigurationInstance() != null) {
        	this.mLastConfig = (ConfigChangeHelper) getLastNonConfigurationInstance();
        }
        this.mDisplayMetrics = getResources().getDisplayMetrics();
        
        // After a restart the offset from before is reused instead of being computed again from
        // ReaderStateHelper's height.
        if (mLastConfig != null) {
        	this.mStatusBarOffset = this.mLastConfig.mStatusBarOffset;
        } else {
        	this.mStatusBarOffset = this.mDisplayMetrics.heightPixels - ReaderStateHelper.getInstance().mHeight;
        }
        
        mImageView = (ImageView) findViewById(R.id.activity_image_image_view);
        // Selects one of three loading paths; any other value leaves mBitmap null, so no fitting
        // happens and the zoom buttons stay hidden.
        final int sourceType = getIntent().getExtras().getInt("com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType");
        try {
			if (sourceType == Constants.SOURCE_TYPE_LOCAL) {
				this.mBitmap = BitmapLoader.getDecryptedBitmap(
						getIntent().getExtras().getString("com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath"));
			} else if (sourceType == Constants.SOURCE_TYPE_CLIPPING) {
				this.mResPath = getIntent().getStringExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath");
				// With no resource path, the clipping is cut from the page bitmap, and the zone
				// array gives x, y, width and height in that order, as Bitmap.createBitmap
				// expects.
				if (this.mResPath == null) {
					int[] zone = getIntent().getIntArrayExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.pageZone");
					final long time = System.currentTimeMillis();
					// Retry cutting the zone out of the page bitmap for up to one second
					while (this.mBitmap == null && System.currentTimeMillis() - time < 1000) {
						this.mBitmap = Bitmap.createBitmap(BitmapLoader.getDecryptedBitmapDoubleTry(
										getIntent().getStringExtra("com.welderel.selrino.android.reader.activity.ReaderActivity.pageBitmapUri")),
										zone[0], zone[1], zone[2], zone[3]);
					}
				} else {
					this.mBitmap = BitmapLoader.getDecryptedBitmap(this.mResPath);
				}
				// Both clipping branches end by dismissing the shared UI blocker; the local branch
				// does not touch it.
				SelriNoApplication.dismissUiBlocker();
			} else if (sourceType == Constants.SOURCE_TYPE_REMOTE) {
				// The remote fetch runs off the main thread, so onCreate finishes without a bitmap
				// and the fit is started from onPostExecute instead.
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected void onPreExecute() {
						SelriNoApplication.setUpUiBlocker(ImageActivity.this);
						SelriNoApplication.showUiBlocker();
						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							InputStream in = (InputStream)(new URL(getIntent().getExtras().getString("com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath")).getContent());
							// mBitmap is written here on the background thread and read in
							// onPostExecute after the task completes.
							mBitmap = BitmapFactory.decodeStream(in);
							in.close();
						} catch (MalformedURLException e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						} catch (IOException e) {
							Log.e(LOG_TAG, e.getMessage(), e);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// A failed fetch or decode leaves mBitmap null and closes the activity.
						if (mBitmap != null) {
							mImageView.setImageBitmap(mBitmap);
							initButtons();
						} else {
							finish();
						}
						SelriNoApplication.dismissUiBlocker();
						super.onPostExecute(result);
					}

				}.execute();
			}
		} catch (OutOfMemoryError e) {
			// Only errors thrown on this thread while loading reach this handler; the remote
			// decode runs inside the task. onCreate keeps going after finish(), so the views below
			// are still set up.
			Log.e(LOG_TAG, "OOME", e);
			Page.freeMemory();
			finish();
		}
        
        mCloseButton = (Button) findViewById(R.id.activity_image_close_button);
        mCloseButton.setOnClickListener(this);
        
        mIncreaseButton = (Button) findViewById(R.id.activity_image_increase_button);
        mIncreaseButton.setOnClickListener(this);
        
        mDecreaseButton = (Button) findViewById(R.id.activity_image_decrease_button);
        mDecreaseButton.setOnClickListener(this);
        
        this.mBookmarkButton = (Button) findViewById(R.id.activity_image_bookmark_button);
        this.mBookmarkButton.setOnClickListener(this);
        
        // The same id keys the title lookup here and the bookmark state in initButtons and
        // onClick.
        this.mResourceId = getIntent().getExtras().getLong("com.welderel.selrino.android.reader.activity.ReaderActivity.resourceId");
        final Cursor cursor = SelriNoApplication.getDatabaseAdapter().getImageDetails(this.mResourceId);
        if (cursor != null && cursor.moveToFirst()) {
        	final TextView title = (TextView) findViewById(R.id.activity_image_title);
        	final String newTitle = cursor.getString(cursor.getColumnIndex("description"));
            // A stored literal "null" is treated like a missing description and gives an empty
            // title.
            title.setText((newTitle != null && !newTitle.equals("null") ? newTitle : ""));
        }
        // Closed whether or not a row was found.
        if (cursor != null) cursor.close();
        
        
        // Only the synchronous paths have a bitmap at this point; the remote path calls
        // initButtons itself.
        if (this.mBitmap != null) {
	        this.mImageView.setImageBitmap(this.mBitmap);
	        this.initButtons();
        }
        
        // Hidden by default and shown only by initButtons when the image needs shrinking.
        this.mIncreaseButton.setVisibility(View.GONE);
        this.mDecreaseButton.setVisibility(View.GONE);
        
        // Routes image touches into the activity's onTouchEvent and always consumes them.
        this.mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageActivity.this.onTouchEvent(event);
				return true;
			}
		});
    }
    
    /**
     * Records the bitmap size, then waits for layout because the footer height is 0 before the
     * first pass. The listener stays registered until a positive footer height is seen, then
     * removes itself, so the fit runs once.
     */
    private void initButtons() {
        this.mBitmapHeight = mBitmap.getHeight();
        this.mBitmapWidth = mBitmap.getWidth();
        
        findViewById(R.id.activity_image_button_layout).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ImageActivity.this.mFooterOffset = findViewById(R.id.activity_image_button_layout).getHeight();
                if (ImageActivity.this.mFooterOffset > 0) {
                		float heightScale = 1;
                		float widthScale = 1;
	                // Fit the bitmap into 95% of the height left between the status bar and the
	                // footer, and 90% of the screen width. For example, a 1280 px screen with a 50
	                // px status bar and a 100 px footer leaves 1130 px. A 2000 px tall bitmap then
	                // gets heightScale = 1073.5 / 2000 ≈ 0.54.
	                if (ImageActivity.this.mBitmapHeight > ((ImageActivity.this.mDisplayMetrics.heightPixels - ImageActivity.this.mStatusBarOffset - ImageActivity.this.mFooterOffset) * 0.95f)) {
	                    heightScale = ((ImageActivity.this.mDisplayMetrics.heightPixels - ImageActivity.this.mStatusBarOffset - ImageActivity.this.mFooterOffset) * 0.95f) / ImageActivity.this.mBitmapHeight;
	                }
	                if (ImageActivity.this.mBitmapWidth > (ImageActivity.this.mDisplayMetrics.widthPixels * 0.9f)) {
	                    widthScale = (ImageActivity.this.mDisplayMetrics.widthPixels * 0.9f)/ ImageActivity.this.mBitmapWidth;
	                }
	                // When neither scale is below 1, the image keeps the view's default scale type
	                // and dragging stays off.
	                if (heightScale < 1 || widthScale < 1) {
	                    ImageActivity.this.dragAllowed = true;
	                    ImageActivity.this.mIncreaseButton.setVisibility(View.VISIBLE);
	                    ImageActivity.this.mDecreaseButton.setVisibility(View.VISIBLE);
	                    ImageActivity.this.mImageView.setScaleType(ImageView.ScaleType.MATRIX);
	                    // Taking the smaller scale keeps the aspect ratio and fits both
	                    // dimensions; for example, heightScale 0.54 and widthScale 0.8 give 0.54.
	                    ImageActivity.this.mScale =  Math.min(heightScale, widthScale);
	                    ImageActivity.this.mOriginalScale = ImageActivity.this.mScale;
	                    ImageActivity.this.mMatrix.postScale(mScale, mScale);

	                    //Center image
	                    ImageActivity.this.mInitialTranslateTop = (ImageActivity.this.mDisplayMetrics.heightPixels - ImageActivity.this.mStatusBarOffset - ImageActivity.this.mFooterOffset - ImageActivity.this.mBitmapHeight * ImageActivity.this.mScale)/2;
	                    // Continuing the example, 1130 px free height minus the 1073.5 px scaled
	                    // image leaves 56.5 px, so top = 28.25 and bottom = 28.25 + 1073.5 =
	                    // 1101.75.
	                    ImageActivity.this.mInitialTranslateBottom = ImageActivity.this.mInitialTranslateTop + ImageActivity.this.mBitmapHeight * ImageActivity.this.mScale;
	                    
	                    ImageActivity.this.mInitialTranslateLeft = (ImageActivity.this.mDisplayMetrics.widthPixels - ImageActivity.this.mBitmapWidth * ImageActivity.this.mScale)/2;
	                    ImageActivity.this.mInitialTranslateRight = ImageActivity.this.mInitialTranslateLeft + ImageActivity.this.mBitmapWidth * ImageActivity.this.mScale;

	                    // The translation is applied after the scale, so it is in screen pixels
	                    // and is not itself scaled.
	                    ImageActivity.this.mMatrix.postTranslate(ImageActivity.this.mInitialTranslateLeft, ImageActivity.this.mInitialTranslateTop);

	                    ImageActivity.this.mImageView.setImageMatrix(ImageActivity.this.mMatrix);
	                }
	                // Restores the pre-restart zoom clamped to [mOriginalScale, 1]; for example,
	                // with a fitted scale of 0.54, a saved 1.3 becomes 1 and a saved 0.4 becomes
	                // 0.54.
	                if (ImageActivity.this.mLastConfig != null) {
	                	ImageActivity.this.mScale = ImageActivity.this.mLastConfig.mScale;
	                	ImageActivity.this.mScale = Math.max(Math.min(mScale, 1f), ImageActivity.this.mOriginalScale);
	                	setScale(mScale);
	                }
            		// The bookmark state is checked only here, once the layout is ready, to pick
            		// the button background.
            		if (SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(SelriNoApplication.getReaderActivity().getDocument().mId, ImageActivity.this.mResourceId)) {
            			ImageActivity.this.mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
            		}
            		findViewById(R.id.activity_image_button_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }
    
    @Override
	public Object onRetainNonConfigurationInstance() {
		// Copies the current zoom and offset so the recreated activity can pick them up in
		// onCreate.
		return new ConfigChangeHelper(this);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Sets the reader's static touch flag back to true whenever this screen pauses; Back does
    	// the same in onKeyDown.
    	ReaderActivity.mReactOnTouchEvents = true;
    }
    
    @Override
    protected void onStop() {
    	// Closes the Flurry timed event of that name when the screen stops.
    	FlurryAgent.endTimedEvent("reader_open_image");
    	super.onStop();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		ReaderActivity.mReactOnTouchEvents = true;
    	} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		// Consumes the search key so it has no effect here.
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// The superclass result is ignored, and this method always reports the event as handled.
    	super.onTouchEvent(event);
        if (dragAllowed) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.mStartX = event.getX();
                    this.mStartY = event.getY();

                    break;
                case MotionEvent.ACTION_MOVE:
                    // Each move applies only the delta since the previous event and then resets
                    // the start point, so the drag is incremental.
                    float dx = event.getX() - mStartX;
                    float dy = event.getY() - mStartY;

                    mStartX = event.getX();
                    mStartY = event.getY();

                    mMatrix.getValues(this.mMatrixValues);
                    mMatrixValues[Matrix.MTRANS_X] += dx;
                    mMatrixValues[Matrix.MTRANS_Y] += dy;

                    // The translation is clamped before being written back, so the image never
                    // shows its edge inside the fitted rectangle.
                    ensureInBorders();
                    mMatrix.setValues(this.mMatrixValues);
                    mImageView.setImageMatrix(mMatrix);

                    break;
                case MotionEvent.ACTION_UP:
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Keeps the image's top at or above the initial top and its bottom at or below the initial
     * bottom, and does the same horizontally. For example, a 2000 px tall image at scale 1 may
     * have translateY from 1101.75 - 2000 = -898.25 up to 28.25. At the fitted scale the two
     * limits coincide and the image is pinned.
     */
    private void ensureInBorders() {
        if(this.mMatrixValues[Matrix.MTRANS_Y] > mInitialTranslateTop) {
            this.mMatrixValues[Matrix.MTRANS_Y] = mInitialTranslateTop;
        } else if(mMatrixValues[Matrix.MTRANS_Y] + this.mBitmapHeight * this.mScale < mInitialTranslateBottom) {
            this.mMatrixValues[Matrix.MTRANS_Y] = mInitialTranslateBottom - this.mBitmapHeight * this.mScale;
        }

        if(this.mMatrixValues[Matrix.MTRANS_X] > mInitialTranslateLeft) {
            this.mMatrixValues[Matrix.MTRANS_X] = mInitialTranslateLeft;
        } else if(this.mMatrixValues[Matrix.MTRANS_X] + this.mBitmapWidth * mScale < mInitialTranslateRight) {
        	this.mMatrixValues[Matrix.MTRANS_X] = mInitialTranslateRight - mBitmapWidth * mScale;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_image_close_button) {
            setResult(RESULT_OK);
            finish();
        } else if (v.getId() == R.id.activity_image_increase_button) {
            // Zooms in by 0.1 per press up to natural size; for example, 0.54 becomes 0.64.
            this.mScale += 0.1f;
            if (this.mScale > 1f) {
                this.mScale = 1f;
            }
            setScale(this.mScale);
        } else if (v.getId() == R.id.activity_image_decrease_button) {
        	this.mScale -= 0.1f;
            // Zooms out by 0.1 but not below the fitted scale; for example, 0.6 goes to 0.5 and is
            // raised back to 0.54.
            if (this.mScale < this.mOriginalScale) {
            	this.mScale = this.mOriginalScale;
            }
            setScale(this.mScale);
        } else if (v.getId() == R.id.activity_image_bookmark_button) {
        	if (!SelriNoApplication.getDatabaseAdapter().isResourceBookmarked(SelriNoApplication.getReaderActivity().getDocument().mId, this.mResourceId)) {
        		// Starts a task that saves the bitmap and adds the bookmark, and switches the
        		// button at once without waiting; the reader list is refreshed later in
        		// postTaskFinished.
        		new SaveBitmapAndAddBookmarkTask(SelriNoApplication.getReaderActivity().getDocument(), new Bookmark(this.mResourceId, getIntent().getExtras().getString("com.welderel.selrino.android.reader.activity.ReaderActivity.resourcePath"), Constants.RESOURCE_TYPE_JPEG, getIntent().getExtras().getInt("com.welderel.selrino.android.reader.activity.ReaderActivity.sourceType")), this.mBitmap, this).execute();
        		this.mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_setted_selector);
        	} else {
        		// Removing the bookmark is synchronous, so the reader list is refreshed right
        		// away.
        		SelriNoApplication.getDatabaseAdapter().deleteResourceBookmark(SelriNoApplication.getReaderActivity().getDocument().mId, this.mResourceId);
				SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
				this.mBookmarkButton.setBackgroundResource(R.drawable.reader_button_setbookmark_selector);
        	}
        }
    }
    
    /**
     * Recentres the image at the new scale instead of zooming about the touch point, keeping the
     * matrix's other entries. For example, a 1000 px wide image at scale 1 on a 720 px screen gets
     * translateX = (720 - 1000) / 2 = -140, and ensureInBorders then clamps it.
     */
    private void setScale(final float scale) {
    	mMatrix.getValues(mMatrixValues);
        mMatrixValues[Matrix.MSCALE_X] = scale;
        mMatrixValues[Matrix.MSCALE_Y] = scale;
        mMatrixValues[Matrix.MTRANS_X] = (mDisplayMetrics.widthPixels - mBitmapWidth * scale)/2;
        mMatrixValues[Matrix.MTRANS_Y] = (mDisplayMetrics.heightPixels - mStatusBarOffset - mFooterOffset - mBitmapHeight * scale)/2;

        ensureInBorders();
        mMatrix.setValues(mMatrixValues);
        mImageView.setImageMatrix(mMatrix);
    }
    
    /**
     * Only scale and status-bar offset are carried; the footer height and the fitted edges are
     * measured again by initButtons after the restart.
     */
    private static class ConfigChangeHelper {
    	/**
    	 * These fields copy the activity's values when the helper is created, which is during
    	 * onRetainNonConfigurationInstance. The helper therefore carries the zoom and offset across
    	 * the restart, without holding the old activity.
    	 */
    	public float mScale;
    	public int mStatusBarOffset;

    	ConfigChangeHelper(ImageActivity activity) {
    		mScale = activity.mScale;
    		mStatusBarOffset = activity.mStatusBarOffset;
    	}
    }

	@Override
	public void preTask() {
		return;
	}

	@Override
	public void postTaskFinished(Integer retVal, boolean dismissProgressDialog) {
		// Both arguments are ignored; the reader list is refreshed so the new bookmark appears.
		SelriNoApplication.getReaderActivity().mAdapter.notifyDataSetChanged();
	}
}
