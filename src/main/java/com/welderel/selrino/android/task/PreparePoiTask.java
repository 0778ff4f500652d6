/*
 * Downloads a POI zip archive from a URL into downloads/poi.zip on external storage, resuming a
 * partial file with an HTTP Range request, then extracts every entry into content/poi/. Each stage
 * is written to the database as a Poi status: QUEUED at construction, then DOWNLOADING and
 * EXTRACTING, and finally FINISHED or ERROR. doInBackground returns SUCCESS, FAIL or CANCELED and
 * records in mErrorCode which stage failed. onPostExecute reads that code and deletes the zip on
 * success; on failure it queues a new instance through DownloadManager that carries the same
 * partial file and an incremented retry count. Cancellation is requested through stopDownload and
 * checked inside both the download loop and the extraction loop.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.database.entity.internal.Poi;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.io.FileHelper;
import com.welderel.selrino.android.util.io.ZipHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.client.ClientProtocolException;

public class PreparePoiTask extends AsyncTask<Void, Integer, Integer> implements IDownloadTask {
    private static final String LOG_TAG = "PreparePoiTask";

    /**
     * Result codes returned by doInBackground and passed on to onPostExecute.
     */
    public static final int CANCELED = 2;
    public static final int FAIL = 0;
    public static final int SUCCESS = 1;

    private static final int ERROR_CODE_DOWNLOAD_FAILED = 0;
    private static final int ERROR_CODE_EXTRACTION_FAILED = 1;

    /**
     * Stays -1 when neither stage failed, which is also the case when external storage is
     * unavailable.
     */
    private int mErrorCode = -1;
    /**
     * Number of attempts already made; onPostExecute increments it and queues another attempt
     * while it stays below 5.
     */
    private int mRetries;
    private final String mUri;
    public Context mContext = SelriNoApplication.getApplicationInstance().getApplicationContext();
    /**
     * Target file of the download. It is null until doInBackground picks the default path, or it
     * is the partial file handed over by the retry constructor so the next attempt can resume it.
     */
    private File mDownloadedFile;

    public PreparePoiTask(String uri,int retries) {
        super();
        this.mUri = uri;
        mRetries=retries;
        // The status is set on the constructing thread, so a retry created in onPostExecute also
        // reports QUEUED.
        SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.QUEUED);
    }
    /**
     * Used only for retries; the inherited file keeps its bytes so the Range request can continue
     * from them.
     */
    private PreparePoiTask(String uri, File previousDownloadedFile, int retries) {
    	this(uri,retries);
    	mDownloadedFile = previousDownloadedFile;
	}
    @Override
    protected Integer doInBackground(Void... params) {
        InputStream input = null;
        FileOutputStream output = null;
        int result = FAIL;

        try {
            boolean sdCardIsAvailable = FileHelper.ensureSdcardAccess();

            if (sdCardIsAvailable) {
                try {
                    Log.v(LOG_TAG, "Start downloading poi...");
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.DOWNLOADING);

                    String downloadsDirPath = FileHelper.getFullPath("downloads/");
                    FileHelper.createDirectory(downloadsDirPath);

                    if(mDownloadedFile == null) {
                    	mDownloadedFile = new File(downloadsDirPath, "poi.zip");
                    }
                    URL url = new URL(mUri);
                    
       
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                     
                    connection.setConnectTimeout(Constants.TIMEOUT_URL_CONNECTION);
                    connection.connect();
                    // This length comes from the first request, which has no Range header. It is
                    // -1 when the server sends none; a stored length above zero then never counts
                    // as complete, and the file is rewritten from the start.
                    int totalFileSize = connection.getContentLength();
                    int fileSize = (int) FileHelper.getFileLength(mDownloadedFile.getPath());
                    long existingFileLength = 0;
                    
                    // Equal lengths mean an earlier attempt finished the download, so nothing is
                    // read and the existing file goes straight to extraction. Example: 1000 stored
                    // and 1000 reported skips the download; 400 stored and 1000 reported requests
                    // bytes=400- and appends; 0 stored, or a stored file longer than reported,
                    // overwrites from byte 0.
                    if(fileSize != totalFileSize) {
                        // Resume a partial download by requesting only the missing bytes
	                    if(fileSize > 0 && (totalFileSize > fileSize)) {
	                    	existingFileLength = fileSize;
	                    	// The first connection only serves to learn the total length. A new
	                    	// one is opened because request headers such as Range must be set
	                    	// before connecting.
	                    	connection.disconnect();
	                    	connection = (HttpURLConnection) url.openConnection();
	                    	connection.setRequestProperty("Range", "bytes=" + existingFileLength + "-");
	                    	connection.setConnectTimeout(Constants.TIMEOUT_URL_CONNECTION);
	                    	connection.connect();
	                    	// a server that ignores the Range answers 200 with the whole file
	                    	output = new FileOutputStream(mDownloadedFile,
	                    			connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
	                    	
	                    } else {
	                    	output = new FileOutputStream(mDownloadedFile);
	                    }
	                    
	                    input = connection.getInputStream();
	                    byte[] buffer = new byte[Constants.BYTE_BUFFER_SIZE];
	                    int read;
	
	                    while ((read = input.read(buffer)) > 0) {
	
	                        // Checked once per buffer, so cancel(false) from stopDownload stops
	                        // the transfer within one read. The partial file is then removed by
	                        // cancelCleanup in the finally block.
	                        if (isCancelled()) {
	                            SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
	                            connection.disconnect();
	                            result = CANCELED;
	                            return result;
	                        }
	                        output.write(buffer, 0, read);
	                    }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any failure here, such as a malformed URL or a timeout, marks the download
                    // stage as failed. The partial file is kept so that a retry can resume it.
                    Log.e(LOG_TAG, "Error downloading poi", e);
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
                    mErrorCode = ERROR_CODE_DOWNLOAD_FAILED;
                    return FAIL;
                }

                try {
                    Log.v(LOG_TAG, "Extracting poi zip...");
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.EXTRACTING);
                    String unzipFolder = FileHelper.getFullPath("content/poi/");
                    // mDownloadedFile is set by this point, either by the retry constructor or by
                    // the default path above.
                    ZipFile zipFile = new ZipFile(mDownloadedFile);

                    Enumeration<?> zipEntries = zipFile.entries();

                    while (zipEntries.hasMoreElements()) {

                        // Cancellation is checked between entries, so the entry currently being
                        // extracted completes first.
                        if (isCancelled()) {
                            zipFile.close();
                            SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
                            result = CANCELED;
                            return result;
                        }
                        ZipHelper.uncompressEntry(zipFile, (ZipEntry) zipEntries.nextElement(),
                                unzipFolder);
                    }
                    zipFile.close();
                } catch(ZipException ze) {
                    //Log message, update database and set error code to 'extraction failed'
                    Log.e(LOG_TAG, "Unzip failed. Corrupt zip file?", ze);
                    // ZipException and ClientProtocolException are both IOException subclasses, so
                    // they must be caught before the IOException handler; all three end in the
                    // same extraction-failed state.
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
                    mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                    //Return fail
                    return FAIL;
                } 
                 catch (ClientProtocolException cpe) {
                    //Log message, update database and set error code to 'extraction failed'
                    Log.e(LOG_TAG, "ClientProtocolException", cpe);
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
                    mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                    //Return fail
                    return FAIL;
                } catch (IOException ioe) {
                    //Log message, update database and set error code to 'extraction failed'
                    Log.e(LOG_TAG, "IOException", ioe);
                    SelriNoApplication.getDatabaseAdapter().updatePoiStatus(Poi.ERROR);
                    mErrorCode = ERROR_CODE_EXTRACTION_FAILED;
                    //Return fail
                    return FAIL;
                }
            }

            // Reached after both stages complete, or when external storage is unavailable. In the
            // second case mErrorCode stays -1, so onPostExecute logs nothing but still schedules a
            // retry.
            SelriNoApplication.getDatabaseAdapter().updatePoiStatus(sdCardIsAvailable ? Poi.FINISHED : Poi.ERROR);
            result = sdCardIsAvailable ? SUCCESS : FAIL;
        } finally {
            // The streams are closed on every exit, including the early CANCELED and FAIL returns
            // inside the try blocks.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IOException", e);
            }
            // Only a cancelled run discards the partial file and the extracted content; a failed
            // run keeps the partial file so it can be resumed.
            if(result == CANCELED) {
            	cancelCleanup();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.i(LOG_TAG, "::onPostExecute::");
        // After cancel(), AsyncTask delivers to onCancelled rather than here, so in practice the
        // else branch handles FAIL results.
        if (result == SUCCESS && mContext != null) {
            // Successfully completed.
            final String zipFilePath = FileHelper.getFullPath("downloads/poi.zip");

            // Delete zip file.
            if (FileHelper.exists(zipFilePath) == 1) {
                // The deleted path is the fixed default download location, not mDownloadedFile.
                boolean isDeleted = FileHelper.deleteDirectory(new File(zipFilePath));
                if (isDeleted) {
                    Log.d(LOG_TAG, "File successfully deleted.");
                } else {
                    Log.d(LOG_TAG, "File could not be deleted.");
                }
            }
        } else {
            // Log error message.
            switch (mErrorCode) {
                case ERROR_CODE_DOWNLOAD_FAILED:
                    Log.e(LOG_TAG, mContext.getString(R.string.error_download_failed));
                    break;
                case ERROR_CODE_EXTRACTION_FAILED:
                    Log.e(LOG_TAG, mContext.getString(R.string.error_zip_extraction_failed));
                    // the zip has its full length, so the retry would take it as downloaded
                    FileHelper.deleteFile(FileHelper.getFullPath("downloads/poi.zip"));
                    break;
            }
            /**
             * Managing low priority downloads
             */
            if (++mRetries < 5) {
            	// A task started with 0 re-queues with 1, 2, 3 and 4; the run with 4 reaches 5 and
            	// stops, which gives five attempts in total. The new task inherits mDownloadedFile
            	// so that it resumes instead of starting over.
            	DownloadManager.getInstance().reAddLowPrioDownload("-1", new  PreparePoiTask(mUri, mDownloadedFile, mRetries));
            }
         }
        // Called for every result delivered here, whether or not a retry was queued.
        DownloadManager.getInstance().downloadFinished(this);
        // Send broadcast for updating UI
        BroadcastHelper.updateUI();
    }
    
    public void startDownload() {
    	// execute accepts only a PENDING instance, so a task that has already run cannot be
    	// started again.
    	if (!getStatus().equals(Status.RUNNING)) {
            this.execute();
        }
	}

	public boolean stopDownload() {
		boolean stop = false;
		Log.d(LOG_TAG, "::stopDownload:: ");
		// For RUNNING, the flag is set without interrupting the thread, and doInBackground cleans
		// up when it next checks isCancelled, so true means the stop is still in progress. For
		// PENDING, doInBackground will never run, so cleanup happens here and false is returned.
		// For FINISHED, nothing happens.
		switch(getStatus()) {
		case RUNNING:
			cancel(false);
			stop = true;
		break;
		case PENDING:
			cancel(false);
			cancelCleanup();
		break;
		}
		return stop;
	}
	public long getDownloadId() {
		return -1;
	}
	/**
	 * Deletes the downloaded zip, and removes content/poi/ only when FileHelper.exists reports -1
	 * for it.
	 */
	protected void cancelCleanup() {
		if (mDownloadedFile != null && mDownloadedFile.exists()) {
			mDownloadedFile.delete();
		}
		File poiDir = new File(FileHelper.getFullPath("content/poi/"));
		if(FileHelper.exists(poiDir.getPath()) == -1) {
			FileHelper.deleteDirectory(poiDir);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
}
