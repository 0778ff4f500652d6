package com.welderel.selrino.android.reader.listener;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.entity.ViewHotzone;
import com.welderel.selrino.android.reader.activity.ReaderActivity;
import com.welderel.selrino.android.reader.state.AbstractBaseState;
import com.welderel.selrino.android.reader.state.IReaderState;
import com.welderel.selrino.android.reader.state.ReaderStateHelper;
import com.welderel.selrino.android.reader.state.flip.FlipStatePortraitDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStateLandscapeDrag;
import com.welderel.selrino.android.reader.state.shift.ShiftStatePortraitDrag;
import com.welderel.selrino.android.reader.view.ReaderView;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.FlurryHelper;

import java.util.HashMap;

/**
 * The Gesture Listener implements and overrides
 * useful listener methods for the ReaderActivity.
 * 
 */
public class CustomGestureListener 
	extends GestureDetector.SimpleOnGestureListener
{

	/** Parent view for the detector */
	private static ReaderView mView;
	
	/** RectF corresponding to the right border in current screen */
	private RectF mRightBorder;
	
	/** RectF corresponding to the left border in current screen */
	private RectF mLeftBorder;


	/**
	 * Default constructor.
	 * 
	 * @param surfaceView
	 * The parent view for which the detector is being created
	 */
	public CustomGestureListener(ReaderView surfaceView) {
		// The field is static, so each new listener replaces the view used by every existing
		// instance.
		mView = surfaceView;
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onLongPress(android.view.MotionEvent)
	 */
    @Override
	public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    	// Long presses open the context menu only when touch events are enabled, outside preview,
    	// with an overlay present and when the view accepts the x position.
    	if(ReaderActivity.mReactOnTouchEvents && !AbstractBaseState.mIsPreview &&
                mView.mReaderActivity.mContextMenuOverlay!=null && mView.isToShowContextMenu(e.getX()) ){
        	// The menu is shown only from the initial state, so a long press during drag, zoom or
        	// animation does nothing.
        	if(ReaderStateHelper.getInstance().mIsInitialState ){
        		
		        mView.mReaderActivity.mContextMenuOverlay.mReaderActivity = mView.mReaderActivity;
		        mView.mReaderActivity.mContextMenuOverlay.showAt(e.getX(), e.getY());
		     	mView.mReaderActivity.mContextMenuOverlay.setContextMenu(0L);
		     	
		     	// An orientation other than portrait or landscape shows the menu without switching
		     	// the state.
		     	if(mView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		     		mView.mReaderState.switchState(IReaderState.STATUS_PORTRAIT_CONTEXT_MENU);
		     	else if(mView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		     		mView.mReaderState.switchState(IReaderState.STATUS_LANDSCAPE_CONTEXT_MENU);
        	}
        }
    }

    @Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// While touch events are disabled the tap is reported as consumed, so nothing else reacts
		// to it.
		boolean retValue = true;
		if (ReaderActivity.mReactOnTouchEvents) {
			super.onSingleTapConfirmed(e);
			retValue = false;
			/** Taps at the left or right border change the page,
			 * unless one of the drag states is active
			 **/
			if ((mView.mReaderState instanceof FlipStatePortraitDrag) ==false 
					&& (mView.mReaderState instanceof ShiftStatePortraitDrag) == false 
					&& (mView.mReaderState instanceof ShiftStateLandscapeDrag) == false) {
				ReaderStateHelper readerStateHelper = ReaderStateHelper.getInstance();
				// Each border strip is at least 50 pixels wide even when the horizontal space is
				// smaller. Example: width 800 and space 20 give a right strip from x 750 to 800.
				mRightBorder = new RectF(
						ReaderStateHelper.getInstance().mWidth - Math.max(readerStateHelper.mHorizontalSpace, Constants.HORIZONAL_BORDER_WIDTH_FOR_TOUCH),
						0,
						readerStateHelper.mWidth,
						readerStateHelper.mHeight);
				mLeftBorder = new RectF(
						0,
						0,
						Math.max(readerStateHelper.mHorizontalSpace, Constants.HORIZONAL_BORDER_WIDTH_FOR_TOUCH),
						readerStateHelper.mHeight);
				// A border tap on the last page (right) or first page (left) does not return here,
				// so it falls through to hotzone detection.
				if (mRightBorder.contains(e.getX(), e.getY())
						&& !mView.mReaderActivity.getDocument().isLastPage()) {
					/** Used to navigate to next page in portrait and 
					 * open next spread in landscape */
					mView.mReaderActivity.navigateToPage(true);
					return true;
				}
				if (mLeftBorder.contains(e.getX(), e.getY())
						&& !mView.mReaderActivity.getDocument().isFirstPage()) {
					/** Used to navigate to previous page in portrait and 
					 * open previous spread in landscape */
					mView.mReaderActivity.navigateToPage(false);
					return true;
				}
			}

			// In preview mode hotzones are never opened.
			if (AbstractBaseState.mIsPreview) {
				retValue = false;
			} else {
				ViewHotzone zone = null;
		        if ((zone = mView.detectArea(e.getX(), e.getY())) != null) {
		        	// Touch events are turned off before any hotzone is launched. This code turns them
		        	// back on only for a web link that opens nothing, so it must happen wherever the
		        	// launched screen returns.
		        	ReaderActivity.mReactOnTouchEvents = false;
					/** Open one of the hotzones */
					if (zone.mTypeId == Constants.RESOURCE_TYPE_HTML || zone.mTypeId == Constants.RESOURCE_TYPE_TEXT) {
						// text
		                /** SelriNo at this point will display the selected article */
						HashMap<String, String> params = new HashMap<String, String>();
						// Every hotzone type logs the same three parameters: edition id, current
						// page number and resource id.
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						// Text, image and widget events are logged with the extra true argument
						// and return true; video, audio, page link and web link do not, and they
						// return false.
						FlurryHelper.logEvent("reader_open_text", FlurryHelper.collectParams(params), true);
						mView.mReaderActivity.launchArticleActivity(zone.mContent, zone.mResourceId, zone.mSourceId);
						retValue = true;
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_JPEG) {
						// image
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_image", FlurryHelper.collectParams(params), true);
						// For images the source id picks the launch path. Source 1 prefixes the
						// document root folder to the content, source 3 passes the whole zone and
						// source 2 passes the content as it is. Any other source opens nothing.
						if (zone.mSourceId == Constants.SOURCE_TYPE_LOCAL) {
							String url = mView.mReaderActivity.getDocument().mRootFolder + zone.mContent;
							mView.mReaderActivity.launchImageActivity(url, zone.mResourceId, Constants.SOURCE_TYPE_LOCAL);
						} else if (zone.mSourceId == Constants.SOURCE_TYPE_CLIPPING) {
							mView.mReaderActivity.launchImageActivity(zone);
						} else if (zone.mSourceId == Constants.SOURCE_TYPE_REMOTE) {
							mView.mReaderActivity.launchImageActivity(zone.mContent, zone.mResourceId , Constants.SOURCE_TYPE_REMOTE);
						}
						
						retValue = true;
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_VIDEO) {
						// video
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_video", FlurryHelper.collectParams(params));
						mView.mReaderActivity.launchVideoActivity(zone.mContent, zone.mSourceId, "video/mp4");
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_AUDIO) {
						// audio
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_audio", FlurryHelper.collectParams(params));
						mView.mReaderActivity.launchAudioActivity(zone.mContent, zone.mSourceId, "audio/mp3");
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_WIDGET) {
						// widget
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_widget", FlurryHelper.collectParams(params), true);
						mView.mReaderActivity.launchWidgetActivity(zone.mContent, zone.mResourceId);
						retValue = true;
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_PAGE) {
						// page link
						int pageIndex = SelriNoApplication.getDatabaseAdapter().getPageIndex(Long.valueOf(zone.mContent));
						
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_pagelink", FlurryHelper.collectParams(params));
						mView.mReaderActivity.navigateToPage(pageIndex);
					} else if (zone.mTypeId == Constants.RESOURCE_TYPE_URL) {
						// weblink
		                /** The link is opened by an external application */
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("editionId", String.valueOf(mView.mReaderActivity.getDocument().mId));
						params.put("pageNumber", String.valueOf(mView.mReaderActivity.getDocument().getCurrentPageNumber()));
						params.put("resourceId", String.valueOf(zone.mResourceId));
						
						FlurryHelper.logEvent("reader_open_weblink", FlurryHelper.collectParams(params));
						// The web link content is parsed as a URI and handed to any activity that
						// handles ACTION_VIEW. If no activity matches, the tap opens nothing.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		                browserIntent.setData(Uri.parse(zone.mContent));
		                try {
		                	mView.mReaderActivity.startActivity(browserIntent);
		                } catch (ActivityNotFoundException anfe) {
		                	// No installed app opens this link; the reader, which nothing covers, takes
		                	// touches again.
		                	ReaderActivity.mReactOnTouchEvents = true;
		                }
					}
		        }
			}
		}
        return retValue;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.SimpleOnGestureListener#onDoubleTap(android.view.MotionEvent)
	 */
	@Override
	public boolean onDoubleTap(MotionEvent event) {
		super.onDoubleTap(event);

		if (ReaderActivity.mReactOnTouchEvents
				&& ReaderStateHelper.getInstance().getVerticalSpace() > 0) {
			// Scales about the screen centre by the midpoint between 1 and the maximal zoom.
			// Example: mMaximalZoomIn 3 scales by 2.
			AbstractBaseState.mZoomMatrix.postScale((AbstractBaseState.mMaximalZoomIn+1)/2,
					(AbstractBaseState.mMaximalZoomIn+1)/2,
					ReaderStateHelper.getInstance().mWidth/2.0f, ReaderStateHelper.getInstance().mHeight/2.0f);

			// A double tap during a (zoomed) drag returns to the initial state; otherwise it
			// switches to zoom.
			if (mView.mReaderState instanceof ShiftStateLandscapeDrag) {
				mView.mReaderState.switchState(IReaderState.STATUS_LANDSCAPE_INITIAL);
			} else if (!(mView.mReaderState instanceof FlipStatePortraitDrag) && !(mView.mReaderState instanceof ShiftStatePortraitDrag)) {
				mView.mReaderState.switchState(mView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						? IReaderState.STATUS_LANDSCAPE_ZOOM : IReaderState.STATUS_PORTRAIT_ZOOM);
			} else {
				mView.mReaderState.switchState(IReaderState.STATUS_PORTRAIT_INITIAL);
			}
		}
		// The double tap is always reported as consumed, even when it is ignored.
		return true;
	}

}
