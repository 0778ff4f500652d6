/*
 * Shows the details of one edition (title, release date, framed cover and HTML description) and
 * its price, download, preview and close buttons. All of its data comes from the Bundle passed to
 * setUp. A ViewAnimator switches between the details page (child 0) and an in-app purchase WebView
 * (child 1), and most methods check which child is showing before acting. Button visibility is
 * driven by updateButtonState, which picks a state from the bundle's price and purchase fields,
 * and by setButtonState, which applies it. A static flag set when the purchase page closes makes
 * the buttons show a waiting state until a profile refresh, started 5000 ms later, has had time to
 * run. setUp must run before any button is clicked, because onClick and updateButtonState read the
 * stored bundle.
 */
package com.welderel.selrino.android.shop.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.shop.activity.SettingsActivity;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.task.PrepareMagTask;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.LoginHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.util.HashMap;

/**
 * One onClick serves all four buttons and tells them apart by view id.
 */
public class EditionDetailsView extends RelativeLayout implements
		View.OnClickListener{
	
	/**
	 * Request code used when a registration dialog opens SettingsActivity for a result; the
	 * hosting activity must match it when the result comes back.
	 */
	public static final int REQUEST_CODE_SETTINGS = 1;
	
	public static final String INTENT_RESULT_KEY_EDITION_ID = "com.welderel.selrino.android.shop.activity.EditionDetailsActivity.editionId";
	public static final String INTENT_RESULT_KEY_EDITION_URI = "com.welderel.selrino.android.shop.activity.EditionDetailsActivity.editionUri";
	private static final String LOG_TAG = EditionDetailsView.class
			.getSimpleName();
	
	/**
	 * Child 0 is the details page and child 1 the purchase WebView; getDisplayedChild() == 1 is
	 * how the rest of the class knows the purchase page is open.
	 */
	public final ViewAnimator mAnimator;
	/**
	 * Its tag always holds a Boolean set by openPurchaseWebView, and onPageFinished casts it, so a
	 * page must never finish before openPurchaseWebView has run.
	 */
	public final WebView mWebView;
	
	private final Button mPriceButton;
	private final Button mCloseButton;
	private final Button mDownloadButton;
	private final Button mPreviewButton;
	private final TitleActivity mActivity;
	
	/**
	 * Static, so it is shared by every instance and survives between setUp calls.
	 * closePurchaseWebView sets it; while it is true, updateButtonState changes no buttons and the
	 * next setUp shows the waiting state. The close button, a back press that closes the page, and
	 * the end of setUp clear it.
	 */
	private static boolean mBackFromPurchaseView = false;
	/**
	 * Static and set by setUp from whether a preview URI exists. setButtonState uses it only to
	 * show the preview button again; other states hide that button whatever its value.
	 */
	private static boolean mShowPreviewButton = false;
	
	
	/**
	 * Button states understood by setButtonState; only their distinctness matters.
	 */
	private final int STATE_PRICE_BUTTON = 0;
	private final int STATE_DOWNLOAD_BUTTON = 1;
	private final int STATE_PURCHASE_OPEN = 2;
	private final int STATE_NONE_BUTTON = 3;
	private final int STATE_PENDING_BUTTON = 4;
	
	
	/**
	 * Null until setUp runs; updateButtonState and onClick dereference it.
	 */
	public Bundle mSetUpBundle;
	public EditionDetailsView(Context context, AttributeSet attrs) {
		
		super(context, attrs);

		// The layout is inflated without a parent and added with parameters built from this view's
		// own attributes, so the inflated tree fills this view the same way.
		addView(LayoutInflater.from(context).inflate(
				R.layout.activity_edition_details, null), generateLayoutParams(attrs));
		// The hosting context must be a TitleActivity; any other context throws ClassCastException
		// here.
		mActivity = (TitleActivity)context;		

		mAnimator = (ViewAnimator) findViewById(R.id.edition_details_view_animator);
		// When the children switch, the incoming child slides in from the right screen edge and
		// the outgoing one slides out to the right, each over the same duration.
		TranslateAnimation inAnimation = new TranslateAnimation(mActivity.getWindowManager().getDefaultDisplay().getWidth(), 0, 0, 0);
		inAnimation.setDuration(Constants.VIEW_ANIMATION_DURATION);
		mAnimator.setInAnimation(inAnimation);
		TranslateAnimation outAnimation = new TranslateAnimation(0,mActivity.getWindowManager().getDefaultDisplay().getWidth(), 0, 0);
		outAnimation.setDuration(Constants.VIEW_ANIMATION_DURATION);
		mAnimator.setOutAnimation(outAnimation);
		
		mWebView = (WebView)findViewById(R.id.edition_details_purchase_web_view);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// The touch listener pulls focus to the web view on press and release so that fields in
		// the page can take keyboard input; returning false lets the WebView still handle the
		// touch itself.
		mWebView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:					
						if(!v.hasFocus())
						{
							
							v.requestFocus();
						}
						break;
				}
				
				return false;
			}
		});


		mPreviewButton = (Button)findViewById(R.id.edition_details_preview_button);
		mPriceButton = (Button)findViewById(R.id.edition_details_price_button);
		mCloseButton = (Button)findViewById(R.id.edition_details_close_button);
		mDownloadButton = (Button)findViewById(R.id.edition_details_download_button);
		
		mPreviewButton.setOnClickListener(this);
		mPriceButton.setOnClickListener(this);
		mCloseButton.setOnClickListener(this);
		mDownloadButton.setOnClickListener(this);


	}
	
	/**
	 * When true, opening and closing the purchase page leave the screen orientation alone, and
	 * setUp never reopens the page on its own.
	 */
	public boolean mSmallDisplay=false;

	/**
	 * Fills every widget from the bundle. The bundle is stored first because updateButtonState,
	 * called below, reads mSetUpBundle instead of the parameter.
	 */
	public void setUp(Bundle bundle) {

		mSetUpBundle = bundle;
		
		/**
		 * Log Event: * edition details show
		 * 			  * edition id
		 * 
		 */
		
		HashMap<String,String> flurryKeys = new HashMap<String,String>();
		
		flurryKeys.put("editionId", mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"));
		FlurryHelper.logEvent("edition_details_view", FlurryHelper.collectParams(flurryKeys));
		
		TextView titleTextView = (TextView) findViewById(R.id.edition_details_edition_title_text_view);
		titleTextView.setText(bundle
				.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionTitle"));

		TextView generalInfoTextView = (TextView) findViewById(R.id.edition_details_general_info_text_view);
		generalInfoTextView.setText(this.getResources().getString(R.string.released_on)
				+ TitleActivity.convertUnixTimeToFullDateString(bundle
						.getString("com.welderel.selrino.android.shop.activity.TitleActivity.publishedDate")) + "\n");

		// The buttons are set before the preview flag below is updated, so in this call
		// setButtonState still sees the flag from the previous edition; the visibility set just
		// after decides the final state.
		updateButtonState();
		
		// A missing or empty preview URI hides the preview button.
		if (bundle
				.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri") == null
				|| bundle
						.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri")
						.equalsIgnoreCase("")) {
			mShowPreviewButton = false;
			mPreviewButton.setVisibility(View.GONE);	
		}
		else
		{
			mShowPreviewButton = true;
			mPreviewButton.setVisibility(View.VISIBLE);	
		}

		Bitmap coverBitmap;
		
		// If decoding runs out of memory, the image adapter cache is freed and decoding is tried
		// once more; a second OutOfMemoryError is not caught.
		try
		{
			coverBitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/"
					+ bundle.getString("com.welderel.android.selrino.DOCUMENT_ID")
					+ ".png"));
		}
		catch(OutOfMemoryError e)
		{
			mActivity.recycleImageAdapterCache();
			coverBitmap = BitmapLoader.getDecryptedBitmap(FileHelper.getFullPath("downloads/"
					+ bundle.getString("com.welderel.android.selrino.DOCUMENT_ID")
					+ ".png"));
		}
	
		ImageView imageView = (ImageView) findViewById(R.id.edition_details_edition_cover_image_view);

		// The result is a new ARGB bitmap the size of the cover, with the cover_basic frame
		// stretched over the whole cover.
		if (coverBitmap != null) {
			Bitmap bmOverlay = Bitmap.createBitmap(coverBitmap.getWidth(),
					coverBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Bitmap defaultCoverBitmap = BitmapFactory.decodeResource(
					this.getResources(), R.drawable.cover_basic);
			// Draw the cover, then the frame overlay on top of it
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(coverBitmap, new Rect(0, 0, coverBitmap.getWidth(),
					coverBitmap.getHeight()), new Rect(0, 0, bmOverlay.getWidth(),
					bmOverlay.getHeight()), new Paint());
			canvas.drawBitmap(defaultCoverBitmap, new Rect(0, 0,
					defaultCoverBitmap.getWidth(), defaultCoverBitmap.getHeight()),
					new Rect(0, 0, bmOverlay.getWidth(), bmOverlay.getHeight()),
					new Paint());
			imageView.setImageBitmap(bmOverlay);
		} else {
			// No decodable cover file for this document id, so the stock cover is shown instead.
			imageView.setImageResource(R.drawable.cover_default);

		}
		TextView contentTextView = (TextView) findViewById(R.id.edition_details_edition_text_view);
		contentTextView.setText(Html.fromHtml(bundle.getString(
				"com.welderel.selrino.android.shop.activity.TitleActivity.contentHtml").trim()));

		mWebView.setWebViewClient(new WebViewClient() {

			private String mFailedUrl;

			// Every link is loaded inside this WebView, so the user never leaves the app for a
			// browser during purchase.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The global UI blocker is shown only if it is not already up, so a redirect chain
				// makes only one blocker; onPageFinished dismisses it.
				if(!SelriNoApplication.isUiBlockerVisible())
				{
					SelriNoApplication.setUpUiBlocker(mActivity);
					SelriNoApplication.showUiBlocker();
				}
			}	

			@Override
			public void onPageFinished(WebView view, String url) {
				
				// The tag is true only just after openPurchaseWebView loaded a fresh URL. Clearing
				// history on that first load stops a back press from reaching pages of an earlier
				// purchase session. Setting it to false lets later pages build history as usual.
				if((Boolean)view.getTag()==true)
				{					
					view.clearHistory();
					view.setTag(false);
				}
				
				if(SelriNoApplication.isUiBlockerVisible())
				{
					SelriNoApplication.dismissUiBlocker();
				}
				super.onPageFinished(view, url);
			}


			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				
				// The page is reloaded only while a network is available and not when the same URL
				// failed just before, so a page that keeps failing keeps its error page.
				if(SelriNoApplication.isNetworkAvailable() && !failingUrl.equals(mFailedUrl))
					view.reload();
				// The URL is stored even when no reload happened, so the next error for the same
				// URL is not reloaded again.
				mFailedUrl = failingUrl;
				super.onReceivedError(view, errorCode, description, failingUrl);
			}


		}
				);

		// openPurchaseWebView requests a fixed orientation and closePurchaseWebView resets it to
		// UNSPECIFIED. A fixed orientation at setUp is therefore taken to mean the purchase page
		// was open, and it is shown again.
		if (mSmallDisplay == false
				&& mActivity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			if(mAnimator.getDisplayedChild()!=1)
			{
				// restoreState returns null when the bundle holds no saved WebView state. The
				// purchase URL is then loaded from the database by document id; otherwise the
				// restored history is kept by passing a null URL.
				if (mWebView.restoreState(bundle) == null) {
					
					this.openPurchaseWebView(SelriNoApplication
							.getDatabaseAdapter()
							.getEmag(
									Long.valueOf(mSetUpBundle
											.getString("com.welderel.android.selrino.DOCUMENT_ID")))
							.purchase_url);
				} else {
					this.openPurchaseWebView(null);
				}
			}
		}
		
		// Only the first setUp after the purchase page closed shows the waiting state, because the
		// flag is cleared straight after.
		if(mBackFromPurchaseView)
		{
			setButtonState(STATE_PENDING_BUTTON);
		}
		mBackFromPurchaseView = false;
		
		
		// The same -1 test as in onClick: a result of -1 is the case where tapping opens the
		// preview locally, so the label reads preview_loaded. Any other result means the preview
		// is downloaded first.
		if(FileHelper.exists(FileHelper.getFullPath("content/preview_"+mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"))) == -1)
			mPreviewButton.setText(R.string.preview_loaded);
		else
			mPreviewButton.setText(R.string.preview);
	}
	

	// Sets the correct state (price button / download / purchased,...)
	private void setButtonState(int state) {

		if(mAnimator.getDisplayedChild() == 1)
		{
			state = STATE_NONE_BUTTON;
		}

		switch (state) {

		case STATE_PRICE_BUTTON:

			mPriceButton.setVisibility(View.VISIBLE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.GONE);
			if(mShowPreviewButton)
				mPreviewButton.setVisibility(View.VISIBLE);
			
			break;
		case STATE_DOWNLOAD_BUTTON:

			mPriceButton.setVisibility(View.GONE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.VISIBLE);
			if(mShowPreviewButton)
				mPreviewButton.setVisibility(View.VISIBLE);
			break;

		case STATE_PURCHASE_OPEN:

			mPriceButton.setVisibility(View.VISIBLE);
			mPriceButton.setText(R.string.purchase_pending);
			mPriceButton.setEnabled(false);
			mDownloadButton.setVisibility(View.GONE);
			mPreviewButton.setVisibility(View.GONE);
			break;
			
		case STATE_NONE_BUTTON:
			
			mPriceButton.setVisibility(View.GONE);
			mPriceButton.setEnabled(true);
			mDownloadButton.setVisibility(View.GONE);
			mPreviewButton.setVisibility(View.GONE);
			break;
			
		// The price button stays enabled but not clickable, so it looks active while taps do
		// nothing; the check after the switch makes it clickable again for every other state.
		case STATE_PENDING_BUTTON:
			
			mPriceButton.setVisibility(View.VISIBLE);
			mPriceButton.setText(R.string.please_wait);
			mPriceButton.setEnabled(true);
			mPriceButton.setClickable(false);
			mDownloadButton.setVisibility(View.GONE);
			mPreviewButton.setVisibility(View.GONE);
			break;
			
		}
		
		if(state!=STATE_PENDING_BUTTON)
			mPriceButton.setClickable(true);

	}
	
	/**
	 * Lets other classes show the waiting state without seeing the private state constants.
	 */
	public void setButtonStatePending()
	{
		setButtonState(STATE_PENDING_BUTTON);
	}

	/**
	 * A price of "0" or a purchase field of "Yes" leads to the download state. "Open" leads to the
	 * purchase-pending state, and anything else shows the price. Each branch changes nothing while
	 * mBackFromPurchaseView is true, so the waiting state stays in place.
	 */
	public void updateButtonState() {
		
		// Update button state depending on price and purchase state
		if (!mSetUpBundle.getString(
				"com.welderel.selrino.android.shop.activity.TitleActivity.price")
				.equalsIgnoreCase("0")
				&& !mSetUpBundle
						.getString(
								"com.welderel.selrino.android.shop.activity.TitleActivity.purchased")
						.equalsIgnoreCase("Yes")) {

			if (mSetUpBundle.getString(
					"com.welderel.selrino.android.shop.activity.TitleActivity.purchased")
					.equalsIgnoreCase("Open")) {

				if (!mBackFromPurchaseView) {
					mPriceButton.setText(R.string.purchase_pending);
					setButtonState(STATE_PURCHASE_OPEN);
				}
			} else {

				
				// The price is a string of minor units whose last two characters are the fraction.
				// For example, "499" gives "4" here and "4.99" plus currency below, "50" gives
				// "0.50", and "5" gives "0.05".
				String priceEuro = "0";				
				if (mSetUpBundle
						.getString("com.welderel.selrino.android.shop.activity.TitleActivity.price")
						.length() > 2) {
					priceEuro = mSetUpBundle
							.getString(
									"com.welderel.selrino.android.shop.activity.TitleActivity.price")
							.substring(
									0,
									mSetUpBundle
											.getString(
													"com.welderel.selrino.android.shop.activity.TitleActivity.price")
											.length() - 2);
				}
				if (!mBackFromPurchaseView) {
					if (mSetUpBundle
							.getString(
									"com.welderel.selrino.android.shop.activity.TitleActivity.price")
							.length() > 1) {
						mPriceButton
								.setText(priceEuro
										+ "."
										+ mSetUpBundle
												.getString(
														"com.welderel.selrino.android.shop.activity.TitleActivity.price")
												.substring(
														mSetUpBundle
																.getString(
																		"com.welderel.selrino.android.shop.activity.TitleActivity.price")
																.length() - 2)
										+ " "
										+ mSetUpBundle
												.getString("com.welderel.selrino.android.shop.activity.TitleActivity.currency"));

					} else {
						mPriceButton
								.setText(priceEuro
										+ ".0"
										+ mSetUpBundle
												.getString(
														"com.welderel.selrino.android.shop.activity.TitleActivity.price")
												.substring(
														mSetUpBundle
																.getString(
																		"com.welderel.selrino.android.shop.activity.TitleActivity.price")
																.length() - 1)
												+ " "
												+ mSetUpBundle
														.getString("com.welderel.selrino.android.shop.activity.TitleActivity.currency"));
					}

					setButtonState(STATE_PRICE_BUTTON);
				}
			}
		} else
		{
			if (!mBackFromPurchaseView) {
				setButtonState(STATE_DOWNLOAD_BUTTON);
			}
		}
	}

	/**
	 * Close, download, price and preview are handled in turn; unknown ids are ignored.
	 */
	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.edition_details_close_button) {
			
			// If the purchase page is open, it is closed first. The UI blocker then stays up for
			// 5000 ms, the same delay closePurchaseWebView waits before restarting the profile
			// task.
			if(mAnimator.getDisplayedChild()==1)
			{
				closePurchaseWebView();
				
				SelriNoApplication.setUpUiBlocker(mActivity);
				SelriNoApplication.showUiBlocker();
				
				 new Handler().postDelayed(new Runnable() {
				        @Override
				        public void run() {
				        	
				        	SelriNoApplication.dismissUiBlocker();
				        	
				        }
				      }, 5000);
				 
	        	
			}
			// Cleared before leaving, so the next setUp does not force the waiting state after an
			// explicit close.
			mBackFromPurchaseView = false;
			mActivity.closeDetails();

		}
		else if (v.getId() == R.id.edition_details_download_button) {

			// When registration is forced and the login type is not "normal", the user is offered
			// the settings screen instead of the download.
			if (SelriNoApplication.getBooleanValue("settings_force_register")
					&& !LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.register_needed_title);
				builder.setMessage(R.string.register_needed_text_to_download);
				
				builder.setPositiveButton(R.string.register_button_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								
								Intent i = new Intent(mActivity, SettingsActivity.class);
								i.putExtra("intent_key_instant_response", true);				
								mActivity.startActivityForResult(i, REQUEST_CODE_SETTINGS);
								
							}
						});
				builder.setNegativeButton(R.string.cancel,null);
				builder.show();
			}
			else if (SelriNoApplication.isNetworkAvailable()){
			
				// The download is queued under the document id as a full-edition PrepareMagTask
				// (first argument false) for the edition URI, and the details are closed straight
				// away.
				DownloadManager.getInstance().addLowPrioDownload(	mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"),
						new PrepareMagTask(false,
								mSetUpBundle
										.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionUri"),
										mSetUpBundle
												.getString("com.welderel.android.selrino.DOCUMENT_ID")) );	
				
		        mActivity.closeDetails();
		        }
		        
		        else
		            Toast.makeText(mActivity, mActivity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
		}
		else if (v.getId() == R.id.edition_details_price_button) {
			
			// Buying needs a "normal" login unless settings_none_register_downloads allows it;
			// this is a different setting from the one the download button checks.
			if (!SelriNoApplication.getBooleanValue("settings_none_register_downloads")
					&& !LoginHelper.getInstance().getLoginType().equalsIgnoreCase("normal")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(R.string.register_needed_title);
				builder.setMessage(R.string.register_needed_text_to_buy);
				
				builder.setPositiveButton(R.string.register_button_text,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User clicked OK button
								
								Intent i = new Intent(mActivity, SettingsActivity.class);
								i.putExtra("intent_key_instant_response", true);				
								mActivity.startActivityForResult(i, REQUEST_CODE_SETTINGS);
								
							}
						});
				builder.setNegativeButton(R.string.cancel,null);
				builder.show();
			}
			else{
				
				HashMap<String,String> flurryKeys = new HashMap<String,String>();	
				
	            if (SelriNoApplication.isNetworkAvailable()) {        
	                
					flurryKeys.put("editionId", mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"));
					flurryKeys.put("methode", "Paypal");
					FlurryHelper.logEvent("edition_purchase", FlurryHelper.collectParams(flurryKeys));
					
					// The document id is parsed as a long to look up the edition's purchase URL.
					// The title logo views are hidden while the page is open, and the close paths
					// show them again.
					openPurchaseWebView(SelriNoApplication.getDatabaseAdapter().getEmag(Long.valueOf(mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"))).purchase_url);
					
									
					mActivity.findViewById(R.id.title_grid_logo).setVisibility(View.GONE);
					mActivity.findViewById(R.id.title_logo_text_view).setVisibility(View.GONE);
					
	            }
	            else
	                Toast.makeText(mActivity, mActivity.getString(R.string.no_internet_connection_purchase), Toast.LENGTH_SHORT).show();
	            
	     
			}
		}
		else if(v.getId() == R.id.edition_details_preview_button) {
			
			// With any result other than -1, the preview is queued for download as a preview task
			// (first argument true) from the preview URI. With -1, it opens at once in the reader.
			String previewEmagPath = FileHelper.getFullPath("content/preview_"+mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"));
			
			if(FileHelper.exists(previewEmagPath)!=-1) {
				
				if (SelriNoApplication.isNetworkAvailable()){
					
					DownloadManager.getInstance().addLowPrioDownload(	mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"),
							new PrepareMagTask(true,
									mSetUpBundle
											.getString("com.welderel.selrino.android.shop.activity.TitleActivity.editionPreviewUri"),
											mSetUpBundle
													.getString("com.welderel.android.selrino.DOCUMENT_ID"))
					);
					
			        mActivity.closeDetails();
		    	}
		    	else
		    		Toast.makeText(mActivity, mActivity.getString(R.string.no_internet_connection_short), Toast.LENGTH_SHORT).show();
			}
			else
			{
				launchReaderActivityWithPreviewEmag(mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"));
				HashMap<String,String> flurryKeys = new HashMap<String,String>();
				flurryKeys.put("editionId", mSetUpBundle.getString("com.welderel.android.selrino.DOCUMENT_ID"));
				FlurryHelper.logEvent("preview_open", FlurryHelper.collectParams(flurryKeys));
			}
			
					
		}

	}
	
	/**
	 * Opens the reader on the local preview path for this id, with CLEAR_TOP so an existing reader
	 * instance above the stack is reused. Afterwards it sets the static preview flag in
	 * AbstractBaseState.
	 */
	public void launchReaderActivityWithPreviewEmag(String emagId) {
		
		Intent i = new Intent(mActivity,ReaderActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		i.putExtra("com.welderel.android.selrino.DOCUMENT_URI", FileHelper.getFullPath("content/preview_"+emagId));
		i.putExtra("com.welderel.android.selrino.DOCUMENT_ID", emagId);
		
		mActivity.startActivity(i);
		
		AbstractBaseState.mIsPreview = true;
		
	}	
		

	/**
	 * Returns true when the back press was handled, which only happens while the purchase page is
	 * open. Web history is walked back first, and only with no history left is the page closed.
	 * The flag closePurchaseWebView set is then cleared so the next setUp does not force the
	 * waiting state.
	 */
	public boolean onBackPressed() {

		if(mAnimator.getDisplayedChild() == 1)
		{
			if(mWebView.canGoBack())
				mWebView.goBack();
			else
			{
				closePurchaseWebView();
				mActivity.findViewById(R.id.title_grid_logo).setVisibility(View.VISIBLE);
				mActivity.findViewById(R.id.title_logo_text_view).setVisibility(View.VISIBLE);
				mBackFromPurchaseView = false;
			}
			return true;
		}
		return false;
	}

	/**
	 * On large displays the orientation is locked, to portrait when density is above 1.0 and to
	 * BEHIND otherwise; setUp later relies on this to detect an open purchase page. A null URL
	 * leaves the WebView content as it is, as after restoreState. The buttons are hidden
	 * explicitly because the animator still shows child 0 when setButtonState runs.
	 */
	private void openPurchaseWebView(String url) {

		if (mSmallDisplay == false) {
			if (mActivity.mDisplayMetrics.density > 1.0)
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		}
		mWebView.setTag(url!=null);
		if(url!=null)
			mWebView.loadUrl(url);
		setButtonState(STATE_NONE_BUTTON);
		mAnimator.setDisplayedChild(1);

	}

	/**
	 * Switching back to child 0 must come before setButtonState; otherwise the displayed-child
	 * check there would turn the waiting state into STATE_NONE_BUTTON. The keyboard is hidden
	 * using the web view's window token, since the web view may hold input focus.
	 */
	private void closePurchaseWebView() {

		if (mSmallDisplay == false)
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		
		mBackFromPurchaseView = true;
		
		InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
		
		mAnimator.setDisplayedChild(0);
		
		// The waiting state and a profile refresh after 5000 ms happen only if the profile task is
		// not already running, which avoids starting it twice.
		if(!SelriNoApplication.getParseProfileTask().getStatus().equals(AsyncTask.Status.RUNNING))	
		{
			setButtonState(STATE_PENDING_BUTTON);
			
	        new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	SelriNoApplication.getParseProfileTask().startDownload();
	            }
	          }, 5000);
		}
		
		mActivity.findViewById(R.id.title_grid_logo).setVisibility(View.VISIBLE);
		mActivity.findViewById(R.id.title_logo_text_view).setVisibility(View.VISIBLE);
		
		// Blanks the web view so old purchase content is not visible the next time the page slides
		// in.
		mWebView.clearView();

	}
}
