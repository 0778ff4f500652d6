/*
 * Downloads one cover image into the folder from FileHelper.getFullPath(mFolder) as id.png on
 * AsyncTask's background thread, then on the UI thread scales it by a factor derived from the
 * screen width and rewrites the file. startDownload passes the url and id as the two execute
 * arguments, which doInBackground reads by index. doInBackground returns SUCCESS, FAIL or
 * ALREADY_DONE, and onPostExecute acts on that code. On failure it queues a new task with a higher
 * retry count through DownloadManager, broadcasts image and category reloads when finished, and
 * then calls downloadFinished. mDownloadedFile is set in the background and read afterwards in
 * onPostExecute.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.util.BroadcastHelper;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.DownloadManager;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;

public class DownloadEditionCoverTask extends AsyncTask<String, Void, Integer> implements IDownloadTask {

	private static final String LOG_TAG = "DownloadEditionCoverTask";
	private final Context mContext;

	private final String mUrl;
	private final String mId;
	private final String mFolder;
	/**
	 * Assigned only just before writing, so it is still null in onPostExecute after ALREADY_DONE
	 * or an early failure.
	 */
	private File mDownloadedFile;
	/**
	 * ALREADY_DONE means an existing file's length already equalled the server's content length,
	 * so nothing was transferred.
	 */
	public final int FAIL = 0;
	public final int SUCCESS = 1;
	public final int ALREADY_DONE = -1;
	/**
	 * Failed attempts so far; the public constructor starts it at 0 and each re-queued task
	 * carries the count forward.
	 */
	private int mRetries;

	public DownloadEditionCoverTask(String url, String id, String folder) {
		this(url, id, folder, 0);
	}

	private DownloadEditionCoverTask(String url, String id, String folder, int retries) {
		super();
		mContext = SelriNoApplication.getApplicationInstance().getApplicationContext();
		mUrl = url;
		mId = id;
		mRetries = retries;
		mFolder = folder;
	}

	@Override
	protected Integer doInBackground(String... arg0) {
		int count;
		InputStream input = null;
		FileOutputStream output = null;

		// result of downloading the cover image
		int result = FAIL;

		try {
			// If storage access fails, result stays FAIL, so the cleanup and retry path below
			// still run.
			if (FileHelper.ensureSdcardAccess()) {
				String path = FileHelper.getFullPath(mFolder);
				FileHelper.createDirectory(path);

				// arg0[0] is the url and arg0[1] the id, in the order startDownload passes them.
				String filename = arg0[1] + ".png";
				Log.d(LOG_TAG, "downloading cover image: " + arg0[0]);

				if (FileHelper.ensureSdcardAccess()) {

					URL url = new URL(arg0[0]);

					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.connect();
					int fileLength = urlConnection.getContentLength();
					File fileToDownload = new File(path, filename);
					// A file of matching length counts as complete; a mismatching file is deleted
					// only if writable, otherwise the stream below overwrites it.
					if (fileToDownload.exists()) {
						if (fileLength == fileToDownload.length()) {
							return ALREADY_DONE;
						} else {
							if (fileToDownload.canWrite()) {
								fileToDownload.delete();
							}
						}
					}

					mDownloadedFile = new File(path, filename);

					output = new FileOutputStream(mDownloadedFile);
					input = new BufferedInputStream(urlConnection.getInputStream(), 8192);

					// Transfer bytes from the connection to the output file
					byte[] buf = new byte[Constants.BYTE_BUFFER_SIZE];
					while ((count = input.read(buf)) > 0) {
						output.write(buf, 0, count);
					}
					output.flush();
					urlConnection.disconnect();
					// For example, an empty file or 40,000 of 50,000 bytes gives FAIL; when
					// getContentLength returns -1 for an unknown length, no file can match.
					if (mDownloadedFile.length() == 0 || mDownloadedFile.length() != fileLength) {
						Log.e(LOG_TAG, "cover image download failed: " + arg0[0]);
						result = FAIL;
					} else {
						Log.d(LOG_TAG, "cover image downloaded: " + arg0[0]);
						result = SUCCESS;
					}
				}
			}
		} catch (ClientProtocolException e) {
			Log.e(LOG_TAG, "ClientProtocolException", e);
			result = FAIL;
		} catch (IOException e) {
			Log.e(LOG_TAG, "IOException", e);
			result = FAIL;
		} finally {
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
		}

		/*
		 * Delete the file if download fail
		 */
		if (result == FAIL) {
			// Removes id.png whether it is partial, stale or never written, so the next attempt
			// starts from an empty slot.
			String path = FileHelper.getFullPath(mFolder);
			File folder = new File(path);
			if (folder.exists()) {
				String filename = arg0[1] + ".png";
				File file = new File(folder, filename);
				if (file.exists()) {
					file.delete();
				}
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case ALREADY_DONE:
			Log.i(LOG_TAG, "file already exists");
			break;
		default:
			Log.e(LOG_TAG, "an error occurred");
			break;
		case FAIL:
			// Attempts run with retries 0 to 4; the fifth failure reaches 5 and stops re-queuing,
			// giving five attempts in all.
			mRetries++;
			if (mRetries < 5) {
				DownloadManager.getInstance().addHighPrioDownload(
						new DownloadEditionCoverTask(mUrl, mId, mFolder, mRetries));
			} else {
				// After the last attempt a reload and category refresh are still broadcast for
				// this id.
				BroadcastHelper.forceReloadImage(Long.valueOf(mId));
				BroadcastHelper.notifyCategoryUI();
			}
			break;
		case SUCCESS:
			try {
				Bitmap resizedBitmap = null;

				FileInputStream stream = new FileInputStream(mDownloadedFile);
				Bitmap bitmap = BitmapFactory.decodeStream(stream);

				resizedBitmap = bitmap;

				// scale the cover so that three fit into the screen width
				DisplayMetrics metrics =  mContext.getResources().getDisplayMetrics();
				final float cellsPerLine = 3;
				// With widthPixels 1080 and a 612-pixel-wide bitmap, the factor is 360 / (612 +
				// 108) = 0.5, giving a 306-pixel-wide cover.
				float density = metrics.widthPixels / cellsPerLine;
				density /= resizedBitmap.getWidth() + (0.1f * metrics.widthPixels);

				resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap,
						(int)(resizedBitmap.getWidth() * density), (int)(resizedBitmap.getHeight() * density), true);


				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				// Overwrites the downloaded file with the scaled PNG bytes after passing them
				// through EncryptionHelper.decryptByteArray.
				FileOutputStream fos = new FileOutputStream(mDownloadedFile);
				fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
				fos.flush();
				fos.close();
				baos.close();

			} catch (Exception e) {
				e.printStackTrace();

				// A null bitmap from decodeStream also lands here, at getWidth; the retry limit
				// matches the FAIL case, and the broadcasts below still run.
				if (mDownloadedFile != null && mDownloadedFile.getName().endsWith(".png")) {
					mDownloadedFile.delete();

					mRetries++;
					if (mRetries < 5) {
						DownloadManager.getInstance().addHighPrioDownload(
								new DownloadEditionCoverTask(mUrl, mId, mFolder, mRetries));
					}
				}

			}
			BroadcastHelper.forceReloadImage(Long.valueOf(mId));
			BroadcastHelper.notifyCategoryUI();
			break;
		}

		// Reached after any retry task has already been queued.
		DownloadManager.getInstance().downloadFinished(this);
	}

	@Override
	public void startDownload() {
		this.execute(this.mUrl, this.mId);
	}

	@Override
	public boolean stopDownload() {
		// Cancellation is not supported, so callers always get false.
		return false;
	}

	@Override
	public long getDownloadId() {
		// Long.valueOf throws NumberFormatException if the id is not a decimal number.
		return Long.valueOf(mId);
	}
}
