/*
 * Unpacks the bundled help archive into a content folder on a background thread, then renders page
 * images from it, and redoes this only when the installed app's version code differs from the one
 * last stored. onPreExecute notifies the callback, and doInBackground then does the work in order:
 * drop a stale folder, unzip, decrypt widgets, cut images for each page, and write scaled page
 * images. The result is -1 on success and 0 on failure, and onPostExecute hands it to the callback
 * along with the show flag. mShowHelpEmag is written in doInBackground and read later in
 * onPostExecute.
 */
package com.welderel.selrino.android.task;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.database.DatabaseAdapter;
import com.welderel.selrino.android.dom.Document;
import com.welderel.selrino.android.dom.DocumentFactory;
import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.util.BitmapLoader;
import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.SharedPreferencesHelper;
import com.welderel.selrino.android.util.io.EncryptionHelper;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * AsyncTask which unpacks the help emag.
 * 
 */
public class SplashAsyncTask extends AsyncTask<Boolean, Void, Integer> {

    private static final String LOG_TAG = SplashAsyncTask.class.getSimpleName();
    /**
     * Preference key holding the version code for which the help content was last unpacked
     * successfully.
     */
    private static final String PREFERENCES_LAST_UNPACKED_HELP_EMAG = LOG_TAG
            + "_preferences_last_unpacked_help_emag";
    private final IAsyncTaskCallback mCallback;
    private final SharedPreferencesHelper mPreferences;
    /**
     * Set from the first task parameter and only passed through to the callback, so it does not
     * affect the unpacking.
     */
    private boolean mShowHelpEmag = false;

    public SplashAsyncTask(IAsyncTaskCallback aCallback) {
        this.mCallback = aCallback;
        this.mPreferences = new SharedPreferencesHelper(SelriNoApplication.getApplicationInstance(),
                "com.welderel.selrino.android");
    }

    @Override
    protected void onPreExecute() {
        this.mCallback.preTask();
    }

    /**
     * Unzips the help e-paper and generates the scaled page images.
     */
    @Override
    protected Integer doInBackground(final Boolean ... aParams) {
        // -1 means success here and any other value is an error code, so the early return below
        // fires when the value is not -1.
        int retVal = -1;
        // First parameter determines whether we show the help emag or not
        if (aParams != null && aParams.length > 0) {
            mShowHelpEmag = aParams[0];
        }
        String unzipFolder = FileHelper.getFullPath("content/1");
        // always check if version code of package has changed
        int versionCode = 0;
        try {
            PackageInfo info = SelriNoApplication.getApplicationInstance().getPackageManager().getPackageInfo(
                    SelriNoApplication.getApplicationInstance().getPackageName(), 0);
            // If the package lookup fails, versionCode stays 0 and the stored value is compared
            // against 0.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
        }
        // The default of -1 never equals a real or fallback code, so on a first run, or after
        // cleanUpHelpEmag removed the key, any existing folder is deleted and unpacked again.
        if (mPreferences.getLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, -1L) != versionCode) {
            cleanUpHelpEmag(unzipFolder);
        }
        // An existing folder with a matching version code is taken as complete and nothing is
        // regenerated.
        if (!new File(unzipFolder).exists()) {
            retVal = unzipFile(unzipFolder);
            if (retVal != -1) { // error occurred
                return retVal;
            }
            // Runs only after a full unzip, because it works on the files just extracted.
            PrepareMagTask.decryptWidgets(unzipFolder);
            try {
                Log.v(LOG_TAG, "Generating images...");
                // The extracted emag.db was copied without encryption, so it can be opened
                // directly as a database.
                SQLiteDatabase tmpDb = SelriNoApplication.getDatabaseAdapter().open(DatabaseAdapter.DATABASE_TMP,
                        unzipFolder + "emag.db");

                Document currentDocument = DocumentFactory.getInstance().createDocument(tmpDb, 1L, unzipFolder);
                int currentPageNumber = 1;
                int numOfPages = currentDocument.mPages.length;
                // Initialize every page, cut its images out, then deinitialize it again
                for (int pg = 1; pg < numOfPages + 1; pg++) {
                    Cursor resourcesCursor = SelriNoApplication.getDatabaseAdapter().getPageResources(tmpDb, pg);
                    Page currentPage = currentDocument.getPage(currentPageNumber, false);
                    PrepareMagTask.generateLocalImage(resourcesCursor, currentPage.getBitmap(), unzipFolder + "generated/");
                    // Each page is deinitialized right after its images are cut, so only one page
                    // bitmap is held at a time.
                    currentPage.deinitialize();
                    if (resourcesCursor != null) {
                        resourcesCursor.close();
                    }
                    currentPageNumber++;
                }
                Log.v(LOG_TAG, "Generating scaled pages...");
                generateScaledPagesImages(tmpDb, unzipFolder);
                tmpDb.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "Generating cropped images failed", e);
                cleanUpHelpEmag(unzipFolder);
                retVal = 0;
            }
        }
        // Everything went right, store version code
        if (retVal == -1) {
            // Stored as a long, and only after a fully successful run.
            mPreferences.putLong(PREFERENCES_LAST_UNPACKED_HELP_EMAG, versionCode);
        }
        return retVal;
    }

    /**
     * Returns -1 when every entry was extracted and 0 on an IOException. The callback must be an
     * Activity, because its assets supply the archive.
     */
    private int unzipFile(String unzipFolder) {
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(new BufferedInputStream(
                    ((Activity) mCallback).getAssets().open("help.emag")));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String filename = ze.getName();
                // Entry names are resolved relative to unzipFolder, so getParentFile below is
                // never null.
                File outputFile = new File(unzipFolder, filename);

                if (ze.isDirectory()) {
                    FileHelper.createDirectory(new File(unzipFolder, ze.getName()));
                    continue;
                }

                if (!outputFile.getParentFile().exists()) {
                    FileHelper.createDirectory(outputFile.getParentFile());
                }

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[Constants.BYTE_BUFFER_SIZE];
                int count;
                // Reads one entry until the stream reports -1, which happens at the end of the
                // current entry, not the end of the archive.
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                }
                byte[] bytes = baos.toByteArray();

                // All entries except emag.db, .mp4 and .mp3 files are written through
                // FileHelper.copy with encryption turned on.
                boolean encryptFile = true;
                // These files are copied unmodified
                if (filename.equals("emag.db") || filename.endsWith(".mp4")
                        || filename.endsWith(".mp3")) {
                    encryptFile = false;
                }

                FileHelper.copy(new ByteArrayInputStream(bytes), new FileOutputStream(outputFile), encryptFile);
            }
        } catch (IOException e) {
            e.printStackTrace();
            //cleanup to assure that no invalid files are left
            cleanUpHelpEmag(unzipFolder);
            return 0;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "ZipInputStream couln't be closed correctly");
                }
            }
        }
        return -1;
    }

    /**
     * Deletes the folder if it exists and always clears the stored version, which forces a full
     * unpack on the next run.
     */
    private void cleanUpHelpEmag(String unzipFolder) {
        File unzipFile = new File(unzipFolder);
        if (unzipFile.exists()) {
            FileHelper.deleteDirectory(unzipFile);
        }
        mPreferences.remove(PREFERENCES_LAST_UNPACKED_HELP_EMAG);
    }

    private void generateScaledPagesImages(SQLiteDatabase dbHandle, String unzipFolderPath) throws Exception {
        String pagesArray[] = SelriNoApplication.getDatabaseAdapter().getPagesUri(dbHandle, unzipFolderPath);
        // Without card access the method writes nothing and returns normally, so the caller still
        // counts the run as a success.
        if (FileHelper.ensureSdcardAccess()) {
            FileHelper.createDirectory(unzipFolderPath + "generated/");
            for (String pageUri : pagesArray) {
                Bitmap originalPageBitmap = BitmapLoader.getDecryptedBitmap(pageUri);
                // The int cast truncates, so a scaled width of 499.9 becomes 499.
                int scaledWidth = (int) (originalPageBitmap.getWidth() * PrepareMagTask.PAGE_IMAGE_SCALE);
                int scaledHeight = (int) (originalPageBitmap.getHeight() * PrepareMagTask.PAGE_IMAGE_SCALE);
                // Scales without filtering, and the file name is the last path segment of the page
                // URI.
                Bitmap scaledPage = Bitmap.createScaledBitmap(originalPageBitmap, scaledWidth, scaledHeight, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                scaledPage.compress(Bitmap.CompressFormat.PNG, 100, baos);
                File newBitmapFile = new File(unzipFolderPath + "generated/"
                        + pageUri.substring(pageUri.lastIndexOf("/") + 1));
                FileOutputStream fos = new FileOutputStream(newBitmapFile);
                // The PNG bytes pass through EncryptionHelper.decryptByteArray before they are
                // written to the generated folder.
                fos.write(EncryptionHelper.decryptByteArray(baos.toByteArray()));
                fos.flush();
                fos.close();
                baos.close();
                // Both bitmaps are recycled each time through the loop to free native memory
                // before the next page is decoded.
                originalPageBitmap.recycle();
                scaledPage.recycle();
            }
        }
    }

    @Override
    protected void onPostExecute(final Integer result) {
        // Runs on the UI thread with the result code and the flag read from the task parameters.
        this.mCallback.postTaskFinished(result, mShowHelpEmag);
    }

}
