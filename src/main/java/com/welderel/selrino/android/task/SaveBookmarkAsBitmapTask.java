/*
 * Writes a bitmap to a new PNG file in the document's bookmark folder on a background thread. It
 * stores the file's absolute path as the bookmark's thumbnail_path and updates the bookmark row in
 * the database once the file is written.
 */
package com.welderel.selrino.android.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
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

public class SaveBookmarkAsBitmapTask extends AsyncTask<Void, Void, Void> {

    private final String LOG_TAG = SaveBookmarkAsBitmapTask.class.getSimpleName();
    private final Bitmap mBitmapToSave;
    private static Bitmap mBitmap;
    private final Context mContext;
    protected final Document mDocument;
    protected Bookmark mBookmark;

    public SaveBookmarkAsBitmapTask(Context context, Document document, Bookmark bookmark, Bitmap bitmapToSave) {
        mContext = context;
        mBitmapToSave = bitmapToSave;
        mDocument = document;
        mBookmark = bookmark;
    }

    @Override
    protected Void doInBackground(Void... args) {
         try {
            ByteArrayOutputStream baos;

            // The name joins the current milliseconds and the resource id with no separator; for
            // example, 1234 and 7 give 12347.png, so each call normally yields a new file. Unlike
            // content_path in SaveBitmapAndAddBookmarkTask, this path includes the root folder.
            final StringBuilder path = new StringBuilder();
            path.append(mDocument.mRootFolder)
                    .append(Constants.BOOKMARK_FOLDER)
                    .append(System.currentTimeMillis())
                    .append(mBookmark.resource_id)
                    .append(".png");
            mBookmark.thumbnail_path = path.toString();
            // The file is written and the database updated only when the file is absent. On an I/O
            // failure, the in-memory thumbnail_path has already changed but the database row has
            // not.
            if (FileHelper.exists(mBookmark.thumbnail_path) != 1) {
                FileHelper.createDirectory(mDocument.mRootFolder + Constants.BOOKMARK_FOLDER);
                baos = new ByteArrayOutputStream();
                mBitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, baos);

                FileOutputStream fos = new FileOutputStream(new File(mBookmark.thumbnail_path));
                // The stream is closed even if the write throws.
                try {
                    fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
                    fos.flush();
                } finally {
                    fos.close();
                }

                baos.close();

                // Update bookmark db
                SelriNoApplication.getDatabaseAdapter().updateBookmark(mBookmark);

            }
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        // Nothing is returned, so callers see the result only through the updated bookmark row.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
    }
}
