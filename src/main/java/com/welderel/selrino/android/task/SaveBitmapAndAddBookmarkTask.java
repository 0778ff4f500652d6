/*
 * Adds a bookmark through AddBookmarkTask after first storing its image as a PNG in the document's
 * bookmark folder, named after the bookmark's resource id. Remote bookmarks skip the file step.
 */
package com.welderel.selrino.android.task;

import android.graphics.Bitmap;
import android.util.Log;

import com.welderel.selrino.android.database.entity.internal.Bookmark;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveBitmapAndAddBookmarkTask extends AddBookmarkTask {
    private final String LOG_TAG = SaveBitmapAndAddBookmarkTask.class.getSimpleName();
    
    private final Bitmap mBitmapToSave;

    public SaveBitmapAndAddBookmarkTask(Document document, Bookmark bookmark, Bitmap bitmapToSave,IAsyncTaskCallback callback) {
        super(document, bookmark,callback);
        mBitmapToSave = bitmapToSave;
    }

	@Override
	protected Long doInBackground(Void... arg0) {
		// A remote image (source 2) keeps its URL as content path, which reopening downloads again.
		if (mBookmark.source_type == Constants.SOURCE_TYPE_REMOTE) return super.doInBackground(arg0);
		try {
            ByteArrayOutputStream baos;

            // content_path is stored relative to the document root; for example, resource_id 42
            // gives the bookmark folder followed by 42.png. It is set before the existence check,
            // so a file that already exists still gets linked.
            mBookmark.content_path = Constants.BOOKMARK_FOLDER + mBookmark.resource_id + ".png";
            String absoluteFilePath = mDocument.mRootFolder + mBookmark.content_path;
            // A file that already exists for the same resource is kept and not overwritten.
            if (FileHelper.exists(absoluteFilePath) != 1) {

                FileHelper.createDirectory(mDocument.mRootFolder + Constants.BOOKMARK_FOLDER);

                baos = new ByteArrayOutputStream();
                mBitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, baos);

                FileOutputStream fos = new FileOutputStream(new File(absoluteFilePath));
                // The finally block closes the stream even when the write fails; the catch blocks
                // below only log.
                try {
                    fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
                    fos.flush();
                } finally {
                    fos.close();
                }

                baos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (IOException e) {
        	Log.e(LOG_TAG, e.getMessage(), e);
        }
        // Reached after a write failure too, so the bookmark is added even when its image file is
        // missing.
        return super.doInBackground(arg0);
	}
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
    }
}
