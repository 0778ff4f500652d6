/*
 * Downloads one edition or preview ZIP over HTTPS on a background thread and unpacks it into a
 * content folder. For full editions it then crops page resources into PNGs and writes scaled page
 * images. The task reports progress by writing shared static state on TitleActivity and sending UI
 * broadcasts. A failed run queues a fresh task that carries the partly downloaded file and retry
 * count with it. A cancel ends in cancelCleanup, which deletes the partial download and content
 * folder, resets the edition state and can undo a purchase flag set by the constructor.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.flurry.android.FlurryAgent;
import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.shop.activity.TitleActivity;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.FlurryHelper;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class PrepareMagTask extends AsyncTask<Object, Integer, Integer> implements IDownloadTask {
	
	private static final String LOG_TAG = "PrepareMagTask";
	
	/**
	 * Results returned by doInBackground and generateScaledPagesImages; onPostExecute only tests
	 * for SUCCESS, so FAIL and CANCELED both take the error branch there.
	 */
	public static final int				SUCCESS						= 1;
	public static final int				FAIL						= 0;
	public static final int				CANCELED					= 2;
	
	/**
	 * First value passed to publishProgress; onProgressUpdate reads extra byte counts only with
	 * DOWNLOADING, and treats every value from EXTRACTING upward alike.
	 */
	private static final int			PREPERATION_STATUS_DOWNLOADING	= 1;
	private static final int			PREPERATION_STATUS_EXTRACTING	= 2;
	private static final int			PREPERATION_STATUS_CROPPING_IMAGES	= 3;
	private static final int			PREPERATION_STATUS_SCALING_PAGES	= 4;
	
	/**
	 * Set just before doInBackground returns FAIL, so onPostExecute can log the failed phase; it
	 * stays -1 when FAIL is returned without setting it.
	 */
	private static final int			ERROR_CODE_DOWNLOAD_FAILED	= 0;
	private static final int			ERROR_CODE_EXTRACTION_FAILED	= 1;
	private static final int			ERROR_CODE_IMAGES_CROPPING_FAILED	= 2;
	private static final int			ERROR_CODE_PAGES_SCALING_FAILED	= 3;
	
	/**
	 * Scale factor for page images: a 1536 x 2048 page becomes 230 x 307 after the int casts.
	 */
	public static final float PAGE_IMAGE_SCALE = 0.15f;
	
	private final String mUri;
	private final String mId;
	private final boolean mIsPreviewEmag;
	private int mErrorCode = -1;
	/**
	 * Last whole percent broadcast, so the UI is updated at most once per percent instead of once
	 * per buffer read.
	 */
	private int mLastUiUpdate = 0;
	/**
	 * Makes the extracting state publish only once, although extracting, cropping and scaling each
	 * report progress many times.
	 */
	private boolean mExtractingPublished = false;
	/**
	 * True when the database already marked the edition purchased before this download;
	 * cancelCleanup only removes the purchase it added itself.
	 */
	private boolean mEmagWasPurchased = false;
	/**
	 * Target ZIP file; kept across retries so a later task can resume from its length.
	 */
	private File mDownloadedFile;
	private long mStartTime;
	/**
	 * Number of failed attempts before this task; above zero it adds a pause before starting and
	 * allows a ranged resume.
	 */
	private int mRetries = 0;
	
	public Context mContext = SelriNoApplication.getApplicationInstance().getApplicationContext();

	/**
	 * Called for each new download: marks the edition queued and, for a full edition not yet
	 * purchased, records the purchase at once so the shop shows it while loading.
	 */
	public PrepareMagTask(boolean isPreviewEmag, String uri, String id) {
        super();

        mIsPreviewEmag = isPreviewEmag;
		mUri = uri;
		mId = id;
		TitleActivity.mEditionStates.put(Long.valueOf(mId), TitleActivity.EDITION_STATE_QUEUED);

		if (SelriNoApplication.getDatabaseAdapter().getEmag(Long.valueOf(mId)).purchased
				.equalsIgnoreCase("Yes") == true) {
			mEmagWasPurchased = true;
		} else if (mIsPreviewEmag == false) {
			SelriNoApplication.getDatabaseAdapter().setPurchasedEmag(
					Long.valueOf(mId));
		}

		BroadcastHelper.updateUI();
	}

	/**
	 * Retry constructor used by onPostExecute; it carries the partial file and the counter
	 * forward.
	 */
	private PrepareMagTask(boolean isPreviewEmag, String uri, String id,
			File previousDownloadedFile, boolean emagWasPurchased, int retries) {
		this(isPreviewEmag, uri, id);
		mDownloadedFile = previousDownloadedFile;
		// Must overwrite the value set by this(...): by now the first attempt has already stored
		// the purchase, so the public constructor would read "Yes" and wrongly treat it as bought
		// before the download.
		mEmagWasPurchased = emagWasPurchased;
		mRetries = retries;
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, moving the edition from queued to
		// connecting.
		TitleActivity.mEditionStates.put(Long.valueOf(mId), TitleActivity.EDITION_STATE_LOADING_CONNECTING);
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Object... params) {
	    // Stays FAIL until all phases finish; the finally block reads it to decide whether
	    // cancelCleanup runs.
	    Integer result = FAIL;

	    // Start logging of timed event
		HashMap<String, String> eventParamsTimed = new HashMap<String, String>();
		eventParamsTimed.put("editionId", mId);
		FlurryHelper.logEvent(
				mIsPreviewEmag ? "preview_download"
						: "edition_download",
				FlurryHelper.collectParams(eventParamsTimed), true);

	    HttpsURLConnection urlConnection = null;
	    InputStream inputstream = null;
	    FileOutputStream outputStream = null;
	    
	    try {
	    	if (FileHelper.ensureSdcardAccess()) {
	    		try {
	    			// Any exception here, including an interrupted sleep, is caught below and
	    			// counts as a failed download.
	    			if (mRetries > 0) {
	    				// short pause before a retry
	    				Thread.sleep(Constants.TIMEOUT_THREAD_SLEEP);
	    			}

	    			// Wait up to 10 seconds until an internet connection is available...
	    			long startTime = System.currentTimeMillis();
	    			// Polls every TIMEOUT_THREAD_SLEEP ms for at most 10000 ms; if the network is
	    			// still down it moves on and lets the connection attempt fail.
	    			while (!SelriNoApplication.isNetworkAvailable() && ((startTime + 10000) > System.currentTimeMillis())) {
	    				if (this.isCancelled() == true) {
			    			HashMap<String, String> eventDlCancleParams = new HashMap<String, String>();
			    			eventDlCancleParams.put("editionId", mId);
			    			eventDlCancleParams.put("bytes", String.valueOf(mDownloadedFile != null ? FileHelper.getFileLength(mDownloadedFile.getPath()) : 0));
			    			FlurryHelper.logEvent("edition_download_cancle", FlurryHelper.collectParams(eventDlCancleParams));
			    			result = CANCELED;
			    			return result;
	    				}
	    	
	    				Thread.sleep(Constants.TIMEOUT_THREAD_SLEEP);
	    			}
	    		} catch (Exception e) {
	    			mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
	    			BroadcastHelper.updateUI();
	    			return FAIL;
	    		}
	    		
	    		try {
	    			FileHelper.createDirectory(FileHelper.getFullPath("downloads/"));
	
		        	String fileName = null;
		        	if (mIsPreviewEmag) {
		        		fileName = "preview_" + mId + ".zip";
		        	} else {
		        		fileName = mId + ".zip";
		        	}

		        	// Set only on the first attempt; a retry reuses the file it was given.
		        	if (mDownloadedFile == null) {
		        		mDownloadedFile = new File(FileHelper.getFullPath("downloads/"), fileName);
		        	}
		        	
		        	URL url = new URL(mUri);
		            urlConnection = (HttpsURLConnection) url.openConnection();
		            urlConnection.setConnectTimeout(Constants.TIMEOUT_URL_CONNECTION);
		            urlConnection.connect();
		            
		            // Full size reported by the first, plain request; it stays the progress total
		            // even when a ranged request follows.
		            int fileLength = urlConnection.getContentLength();

	            	// Bytes already on disk; FileHelper.getFileLength is used even when the file
	            	// does not exist yet.
	            	int downloadedBytesCount = (int) FileHelper.getFileLength(mDownloadedFile.getPath());
		            
		            // When the file on disk already matches the reported length, the whole
		            // download is skipped and work goes straight to extraction.
		            if (fileLength != downloadedBytesCount) {
			            // Resume only on a retry with a partial, shorter file: with 10,000,000
			            // expected and 4,000,000 on disk it asks for "bytes=4000000-", appends on
			            // a 206 reply and counts on from 4,000,000.
			            if ((mRetries > 0) && (downloadedBytesCount > 0) && (fileLength > downloadedBytesCount)) {
				            urlConnection.disconnect();
				            url = new URL(mUri);
				            urlConnection = (HttpsURLConnection) url.openConnection();
				            urlConnection.setRequestProperty("Range", "bytes=" + downloadedBytesCount + "-");
				            urlConnection.setConnectTimeout(Constants.TIMEOUT_URL_CONNECTION);
				            urlConnection.connect();
							// a server that ignores the Range answers 200 with the whole file
							if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL) {
								outputStream = new FileOutputStream(mDownloadedFile, true);
							} else {
								outputStream = new FileOutputStream(mDownloadedFile);
								downloadedBytesCount = 0;
							}
			            } else {
							// Fresh download: the file is truncated and counting starts at zero.
							outputStream = new FileOutputStream(mDownloadedFile);	
							downloadedBytesCount = 0;
			            }	
		            	inputstream = urlConnection.getInputStream();
		            	
						// Start of the transfer, used by onProgressUpdate to estimate the
						// remaining time.
						mStartTime = System.currentTimeMillis();
		            	
						byte[] buffer = new byte[Constants.BYTE_BUFFER_SIZE];
			    		int count;
			    		// Reads until read returns -1 (or 0) and checks for a cancel before each
			    		// write, so a cancel leaves at most one buffer unwritten.
			    		while (true) {
			    			count = inputstream.read(buffer);
			    			if (count <= 0) {
			    				break;
			    			}
	
			    			if (this.isCancelled() == true) {
				    			HashMap<String, String> eventDlCancleParams = new HashMap<String, String>();
				    			eventDlCancleParams.put("editionId", mId);
	    						eventDlCancleParams.put("bytes", String.valueOf(FileHelper.getFileLength(mDownloadedFile.getPath())));
				    			FlurryHelper.logEvent("edition_download_cancle", FlurryHelper.collectParams(eventDlCancleParams));
				    			result = CANCELED;
				    			return result;
			    			}
	
							outputStream.write(buffer, 0, count);
				            downloadedBytesCount += count;
							
							// Sends bytes done and the total so onProgressUpdate can compute
							// percent, megabytes and remaining time.
							this.publishProgress(PREPERATION_STATUS_DOWNLOADING, downloadedBytesCount, fileLength);
			    		}
						// Ends the timed event begun at the top of the method, matching the same
						// preview or edition event name.
						FlurryAgent.endTimedEvent(mIsPreviewEmag ? "preview_download" : "edition_download");
		            }
	    		} catch (Exception e) {
	    			mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
	    			BroadcastHelper.updateUI();
	    			return FAIL;
	    		}
	    		
	    		String rootDir;
	    		try {
	    			if (mIsPreviewEmag == false) {
		    			HashMap<String, String> eventPrepareParams = new HashMap<String, String>();
		    			eventPrepareParams.put("editionId", mId);
		    			FlurryHelper.logEvent("edition_prepare", FlurryHelper.collectParams(eventPrepareParams));
	    			}

	    			// Extraction target: content/<id> or content/preview_<id>; the retry and
	    			// cleanup paths delete the same folder.
	    			rootDir = FileHelper
							.getFullPath("content/"
									+ (mIsPreviewEmag ? "preview_" : "") + mId);
		            
		            // Entries are unpacked one at a time so a cancel is noticed between entries;
		            // each entry also reports extracting progress.
		            ZipFile zipFile = new ZipFile(mDownloadedFile);
					Enumeration<?> enu = zipFile.entries();
					while (enu.hasMoreElements()) {
						if (this.isCancelled() == true) {
							zipFile.close();
							prepareCancled();
							result = CANCELED;
							return result;
						}

						ZipEntry zipEntry = (ZipEntry) enu.nextElement();
						ZipHelper.uncompressEntry(zipFile, zipEntry, rootDir);
						
						publishProgress(PREPERATION_STATUS_EXTRACTING);
					}	
					zipFile.close();
				} catch (ZipException ze) {
	            	// Each of these failures is reported as an extraction error, and onPostExecute
	            	// then deletes the ZIP so the retry downloads it again.
	            	Log.e(LOG_TAG, "Unzip failed. Corrupt zip file?", ze);
	            	mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
	            	return FAIL;
	    		} catch (ClientProtocolException cpe) {
	    			Log.e(LOG_TAG, "ClientProtocolException", cpe);
	    			mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
	            	return FAIL;
	    		} catch (IOException ioe) {
	    			Log.e(LOG_TAG, "IOException", ioe);
	    			mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
	            	return FAIL;
	    		}
				
				//decrypt widget content
				PrepareMagTask.decryptWidgets(rootDir);
				
				/**
				 * Cropping images
				 */
				if (mIsPreviewEmag == false) {
					// Cropping and scaling run only for full editions; a preview finishes after
					// extraction and widget decryption.
					try {
			        	Log.v(LOG_TAG, "Generating images...");

						// Opens the emag.db shipped inside the ZIP; cropping reads page count and
						// resource rectangles from it.
						SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP, rootDir + "emag.db");
						
			    		Document currentDocument = DocumentFactory.getInstance().createDocument(db, Long.valueOf(mId), rootDir);
			    		// Pages are numbered from 1, so the loop runs curPage from 1 up to and
			    		// including numOfPages.
			    		int numOfPages = currentDocument.mPages.length;

			    		// starting on the first page
			    		for (int curPage = 1; curPage < numOfPages + 1; curPage++) {
							if (this.isCancelled() == true) {
								prepareCancled();
								result = CANCELED;
								return result;
							}
			    			
			    			// Resource rows of this page whose rectangles are cut from the page
			    			// bitmap.
			    			Cursor allLocalPageImagesCursor = SelriNoApplication.getDatabaseAdapter().getPageResources(db, curPage);
			    			// instance the page once, cut its images out and release it again
			    			Page page = currentDocument.getPage(curPage, false);
			    			// Crops go to the generated/ folder under the content root, named by
			    			// resource id.
			    			generateLocalImage(allLocalPageImagesCursor, page.getBitmap(), rootDir + "generated/");
			    			page.deinitialize();

			    			publishProgress(PREPERATION_STATUS_CROPPING_IMAGES);
			    			
			    			if (allLocalPageImagesCursor != null) {
			    				allLocalPageImagesCursor.close();
			    			}
			    		}
			    		
			    		db.close();
			        } catch (Exception e) {
		    			Log.e(LOG_TAG, "Generating cropped images faild", e);
						mErrorCode = ERROR_CODE_IMAGES_CROPPING_FAILED;
		            	return FAIL;
		        	}
		        	
		    		try {
		    			// A cancel in the middle of scaling is returned rather than thrown, so it
		    			// is logged as a prepare cancel, not as a scaling failure.
		    			if (this.generateScaledPagesImages(rootDir) == CANCELED) {
		    				prepareCancled();
		    				result = CANCELED;
		    				return result;
		    			}

		    			HashMap<String, String> eventPrepareCompleteParams = new HashMap<String, String>();
		    			eventPrepareCompleteParams.put("editionId", mId);
		    			FlurryHelper.logEvent("edition_prepare_complete", FlurryHelper.collectParams(eventPrepareCompleteParams));
		    			
		    		} catch (Exception e) {
		    			Log.e(LOG_TAG, "Generating scaled pages failed", e);
						mErrorCode = ERROR_CODE_PAGES_SCALING_FAILED;
		            	return FAIL;
		        	}
				}
	    	} else {
	    		mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
	    		return FAIL;
	    	}
	    	
	    	// Reached only when every phase ran without returning early.
	    	result = SUCCESS;
	    } finally {
	        try {
	            if (outputStream != null) {
	            	outputStream.close();
	            }
	            if (inputstream != null) {
	            	inputstream.close();
	            }
	            if (urlConnection != null) {
	            	urlConnection.disconnect();
	            }
	        } catch (IOException e) {
	            Log.e(LOG_TAG, "IOException", e);
	        }

	        Log.d("DEBUG", "::doInBackground:: result: " + result + " - id: " + mId);
	        // Cleanup runs here on the worker thread, because after cancel() AsyncTask calls
	        // onCancelled instead of onPostExecute.
	        if (result == CANCELED) {
	        	cancelCleanup();
	        }
	    }

	    return result;
	}

	/**
	 * Logs an analytics event for a cancel after the download, during extraction, cropping or
	 * scaling.
	 */
	private void prepareCancled() {
		HashMap<String, String> eventPrepareCancleParams = new HashMap<String, String>();
		eventPrepareCancleParams.put("editionId", mId);
		FlurryHelper.logEvent("edition_prepare_cancle", FlurryHelper.collectParams(eventPrepareCancleParams));
	}
	
	/**
	 * Static so other code can decrypt the widget folders of an extracted edition; it opens the
	 * edition's emag.db under rootDir.
	 */
	public static void decryptWidgets(String rootDir){
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP, rootDir + "emag.db");
		Cursor c = SelriNoApplication.getDatabaseAdapter().getAllWidgetResources(db);
		
		// A null cursor skips the loop but the database is still closed.
		if (c != null) {
			while (c.moveToNext()){
				String path = c.getString(c.getColumnIndex("content"));				
				// Rows with no content path, or the text "null", have no widget file and are
				// skipped.
				if (path != null && !path.equals("null")) {

					File widgetFile = new File(rootDir + path);
					File widgetFolder = widgetFile.getParentFile();
					
					// a folder that another widget resource named is already plain, and toggling it again would turn it back
					if (widgetFolder != null && widgetFolder.exists() && !new File(widgetFolder, ".decrypted").exists()) {
						// On a failed toggle the flag file is not written, so the folder is
						// processed again on the next call.
						if (EncryptionHelper.toggleEncryptionOnFolderContent(widgetFolder) == false) {
							continue;
						}
					}
					
					//create flag
					try {
						// The .decrypted flag makes the next resource in the same folder skip the
						// toggle; backups are removed only after the flag exists.
						new File(widgetFolder, ".decrypted").createNewFile();
						FileHelper.cleanUpEncryptionBackups(widgetFolder);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			c.close();
		}
		
		db.close();
	}

	@Override
	protected void onPostExecute(Integer result) {
		// On success the ZIP is deleted and the progress state for this edition is cleared; a full
		// edition also removes a preview folder if FileHelper.exists returns -1.
		if (result == SUCCESS) {
			if (mIsPreviewEmag == false) {
				// remove preview emag after complete download
				String previewDir = FileHelper
						.getFullPath("content/"
								+ "preview_" + mId);
				if (FileHelper.exists(previewDir) == -1) {
					FileHelper.deleteDirectory(new File(previewDir));
				}
			}
			
			// remove ZIP file
			FileHelper.deleteDirectory(new File(FileHelper.getFullPath(("downloads/" + (mIsPreviewEmag ? "preview_" : "") + mId) + ".zip")));

    		TitleActivity.mEditionStates.put(Long.valueOf(mId), 6);
			TitleActivity.mCurrentMagazinDownloadProgress = null;
			TitleActivity.mCurrentMagazinDownloadRemainingTime = null;
			TitleActivity.mProgressMap.remove(Long.valueOf(mId));
		} else {
			// Logs the phase that failed; only an extraction failure deletes the ZIP, the others
			// keep it for a ranged resume.
			switch (mErrorCode) {
			case ERROR_CODE_DOWNLOAD_FAILED:
	            Log.e(LOG_TAG, mContext.getString(R.string.error_download_failed));
				break;
			case ERROR_CODE_EXTRACTION_FAILED:
	            Log.e(LOG_TAG, mContext.getString(R.string.error_zip_extraction_failed));
	            FileHelper.deleteFile(FileHelper.getFullPath("downloads/" + (mIsPreviewEmag ? "preview_" : "") + mId + ".zip"));
				break;
			case ERROR_CODE_IMAGES_CROPPING_FAILED:
	            Log.e(LOG_TAG, mContext.getString(R.string.error_images_cropping_failed));
				break;
			case ERROR_CODE_PAGES_SCALING_FAILED:
	            Log.e(LOG_TAG, mContext.getString(R.string.error_scaled_pages_generation_failed));
				break;
			default:
				break;
			}

			// Counts this failure: an attempt started with mRetries 0 requeues with 1, and the
			// attempt that fails with 4 reaches 5 and stops, so there are at most five attempts.
			if (++mRetries < 5) {
				FileHelper.deleteDirectory(new File(FileHelper.getFullPath("content/" + (mIsPreviewEmag ? "preview_" : "") + mId)));
				// The content folder is cleared before requeueing, so the retry extracts into an
				// empty folder.
				DownloadManager.getInstance().reAddLowPrioDownload(mId, new PrepareMagTask(mIsPreviewEmag, mUri, mId, mDownloadedFile, mEmagWasPurchased, mRetries));
			}
		}
		
		// Tells the download manager this task is done and refreshes the UI, both after success
		// and after failure.
		DownloadManager.getInstance().downloadFinished(this);
		BroadcastHelper.updateUI();
	}

	@Override
	protected void onProgressUpdate(Integer... downloadParams) {
		if ((this.isCancelled() == true) && (downloadParams[0] == -1))
			return;

		// Progress numbers for a download update: with 2,500,000 of 10,000,000 bytes this gives 25
		// percent and the megabyte pair (2.5, 10.0).
		if (downloadParams[0] == PREPERATION_STATUS_DOWNLOADING) {

            //update preparation progress
            int currentProgress = (int) (((1.0f * downloadParams[1]) / downloadParams[2]) * 100);
            
            TitleActivity.mCurrentMagazinDownloadProgress = Pair.create(((1.0f * downloadParams[1]) / 1000000), ((1.0f * downloadParams[2]) / 1000000));   
            
            // calculate remaining time
            if (downloadParams[1] > 0) {
            	// Remaining time is the bytes still to come multiplied by elapsed milliseconds,
            	// divided by bytes done: 7,500,000 left, 30,000 ms for 2,500,000 done gives 90,000
            	// ms, stored as a Date measured from zero.
            	TitleActivity.mCurrentMagazinDownloadRemainingTime = new Date(((downloadParams[2] - downloadParams[1]) *
            			(System.currentTimeMillis() - mStartTime)) / (downloadParams[1]));
            }
            
            // Only a higher whole percent triggers a broadcast; a resumed retry is a new task, so
            // it starts again from 0.
            if (currentProgress > mLastUiUpdate) {
        		TitleActivity.mEditionStates.put(Long.valueOf(mId), TitleActivity.EDITION_STATE_LOADING);
        		
            	mLastUiUpdate = currentProgress;
            	
            	TitleActivity.mProgressMap.put(Long.valueOf(mId), Integer.valueOf(currentProgress));
            	// send broadcast for UI changes
            	BroadcastHelper.updateUI();
            }
		} else if (downloadParams[0] >= PREPERATION_STATUS_EXTRACTING) {
			// Extracting, cropping and scaling all show as one extracting state, set on the first
			// such update.
			if (mExtractingPublished == false) {
				mExtractingPublished = true;
				TitleActivity.mEditionStates.put(Long.valueOf(mId), TitleActivity.EDITION_STATE_EXTRACTING);
				// send broadcast for UI changes
				BroadcastHelper.updateUI();
			}
		}
	}

	/**
	 * Static helper that crops rectangles from a page bitmap and writes each as a PNG named
	 * <resource_id>.png under pageResourcePath. It closes the cursor when done.
	 */
	public static void generateLocalImage(Cursor allLocalPageImagesCursor, Bitmap originalPageBitmap, String pageResourcePath) {
		// Run thru all images on this page
		try {
			while (allLocalPageImagesCursor.moveToNext()) {
				try {
					// A row is processed only if its source is clipping or remote, or its type is
					// video or audio; all other rows are skipped.
					if (allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("source_id")) != Constants.SOURCE_TYPE_CLIPPING &&
						allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("source_id")) != Constants.SOURCE_TYPE_REMOTE &&
						allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("type_id")) != Constants.RESOURCE_TYPE_VIDEO &&
						allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("type_id")) != Constants.RESOURCE_TYPE_AUDIO) {
						continue;
					}
					
					String image_filename = pageResourcePath + String.valueOf(allLocalPageImagesCursor.getLong(allLocalPageImagesCursor.getColumnIndex("resource_id"))) + ".png";
					
					// Existing files are kept, so calling this again for the same page does not
					// overwrite earlier crops.
					if (FileHelper.exists(image_filename) == 1) {
						Log.e(LOG_TAG, "image already exists: " + image_filename);
					} else {
						// Crop rectangle comes from the x, y, width and height columns; a
						// rectangle outside the bitmap throws, is logged below and only that row
						// is skipped.
						Bitmap cropedImageBitmap = 
							Bitmap.createBitmap(originalPageBitmap,
									allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("x")),
									allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("y")),
									allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("width")),
									allLocalPageImagesCursor.getInt(allLocalPageImagesCursor.getColumnIndex("height")));
						
						try {
							// ensure imagespath exists
							if (FileHelper.ensureSdcardAccess() == true) {
								FileHelper.createDirectory(pageResourcePath);
								
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								cropedImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

								File newBitmapFile = new File(image_filename);
								FileOutputStream fos = new FileOutputStream(newBitmapFile);
								// The PNG bytes pass through EncryptionHelper.decryptByteArray
								// before they are written to disk.
								fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
								
								fos.flush();
								fos.close();
								baos.close();

								cropedImageBitmap.recycle();
							}
						} catch (FileNotFoundException e) {
							Log.e(LOG_TAG, "FileNotFoundException", e);
						} catch (IOException e) {
							Log.e(LOG_TAG, "IOException", e);
						}
					}
				} catch (OutOfMemoryError e) {
					Log.e(LOG_TAG, "[generateLocalImage] inside loop", e);
					continue;
				} catch (Exception e) {
					Log.e(LOG_TAG, "[generateLocalImage] inside loop", e);
					continue;
				}
			}
			
		    // Closes the cursor itself, so callers may find it already closed.
		    if (allLocalPageImagesCursor != null) {
		    	allLocalPageImagesCursor.close();
		    }
		} catch (Exception e) {
			Log.e(LOG_TAG, "[generateLocalImage]", e);
		}
	}
	
	/**
	 * Writes a copy of every page, scaled by PAGE_IMAGE_SCALE, into generated/ under the page's
	 * file name. It returns CANCELED as soon as a cancel is seen, and SUCCESS otherwise, including
	 * when storage is not available.
	 */
	private int generateScaledPagesImages(String rootDir) throws IOException {
    	Log.v(LOG_TAG, "Generating scaled pages...");
    	
		SQLiteDatabase db = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP, rootDir + "emag.db");
		String[] pagesUri = SelriNoApplication.getDatabaseAdapter().getPagesUri(db, rootDir);
		
		if (FileHelper.ensureSdcardAccess() == true) {
			FileHelper.createDirectory(rootDir + "generated/");
			
			for (String originalPagePath: pagesUri) {
				if (this.isCancelled() == true) {
					return CANCELED;
				}
				
				// Pages are stored in encrypted form, so each is decrypted into a bitmap before
				// scaling.
				Bitmap originalPageBitmap = BitmapLoader.getDecryptedBitmap(originalPagePath);
				
				Bitmap scaledPageBitmap = Bitmap.createScaledBitmap(originalPageBitmap, 
						(int) (originalPageBitmap.getWidth() * PrepareMagTask.PAGE_IMAGE_SCALE),
						(int) (originalPageBitmap.getHeight() * PrepareMagTask.PAGE_IMAGE_SCALE), true);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				scaledPageBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				// Only the last path segment of the page URI is kept, so scaled pages sit flat in
				// generated/.
				File newBitmapFile = new File(rootDir + "generated/" + originalPagePath.substring(originalPagePath.lastIndexOf("/") + 1));
				FileOutputStream fos = new FileOutputStream(newBitmapFile);
				fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
				
				fos.flush();
				fos.close();
				baos.close();

				originalPageBitmap.recycle();
				scaledPageBitmap.recycle();
				
				// Each page reports progress, which keeps the UI in the extracting state.
				this.publishProgress(PREPERATION_STATUS_SCALING_PAGES);
			}
		}
		
		db.close();
		
		return SUCCESS;
	}

	@Override
	public void startDownload() {
		// A running task is not started again; AsyncTask.execute passes the URI and id, but
		// doInBackground reads the fields instead.
		Status status = this.getStatus();
		if (!status.equals(AsyncTask.Status.RUNNING)) {
			this.execute(mUri, mId);
		}
	}

	@Override
	public boolean stopDownload() {
		boolean res = false;
		
	    // Returns true only when a running task was asked to stop; the caller then waits for the
	    // background work to finish.
	    switch (this.getStatus()) {
        // A pending task never enters doInBackground, so its cleanup has to run here.
        case PENDING:
				this.cancel(false);
				this.cancelCleanup();
        	break;
        // cancel(false) does not interrupt the thread; doInBackground notices the flag at its next
        // check and cleans up in its finally block.
        case RUNNING:
        	this.cancel(false);
        	res = true;
        	break;
        case FINISHED:
        default:
        	break;
	    }
	    
	    return res;
	}

	@Override
	public long getDownloadId() {
		return Long.valueOf(mId);
	}
	
	/**
	 * Undoes a cancelled download: deletes the partial ZIP, deletes the content folder if
	 * FileHelper.exists returns -1, resets the edition to its normal state and clears the shared
	 * progress.
	 */
	protected void cancelCleanup() {
   		if ((mDownloadedFile != null) && mDownloadedFile.exists()) {
   			mDownloadedFile.delete();
   		}
   		
   		File folder = new File(FileHelper.getFullPath("content/" + (mIsPreviewEmag ? "preview_" : "") + mId));
		if (FileHelper.exists(folder.getPath()) == -1) {
			FileHelper.deleteDirectory(folder);
		}
   		
		TitleActivity.mProgressMap.remove(Long.valueOf(mId));
		TitleActivity.mEditionStates.put(Long.valueOf(mId), TitleActivity.EDITION_STATE_NORMAL);
		TitleActivity.mCurrentMagazinDownloadProgress = null;
		TitleActivity.mCurrentMagazinDownloadRemainingTime = null;

		// Removes the purchase only if this download created it, so an edition bought before stays
		// purchased after a cancel.
		if (mEmagWasPurchased == false) {
			SelriNoApplication.getDatabaseAdapter().unsetPurchasedEmag(Long.valueOf(mId));
		}
		
		BroadcastHelper.reloadShop();
	}

	/**
	 * Only calls the base method; cleanup for a cancel already ran in doInBackground or
	 * stopDownload.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
}
