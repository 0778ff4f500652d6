package com.welderel.selrino.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welderel.selrino.android.dom.Page;
import com.welderel.selrino.android.util.io.EncryptionInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility Bitmap loader for encrypted image files.
 * 
 */

public class BitmapLoader {

    private static final String LOG_TAG = "BitmapLoader";
    /** Bitmap decode config **/
    private static final BitmapFactory.Options BITMAP_OPTIONS = new BitmapFactory.Options();

    /**
     * Retrieves an {@link android.graphics.Bitmap} instance from an encrypted
     * file.
     * 
     * @param pageUri
     *            the image file path to decode as a
     *            {@link android.graphics.Bitmap}. The image must be encrypted
     *            with the default encryption system.
     * @param options
     *            options to be used to decode the {@link android.graphics.Bitmap} instance.
     * @return the decoded bitmap, or null if the file is missing or memory ran out
     */
    public static Bitmap getDecryptedBitmap(String pageUri, BitmapFactory.Options options) {
        Bitmap ret = null;
        InputStream stream = null;
        try {
            stream = new EncryptionInputStream(new FileInputStream(new File(pageUri)));
            ret = BitmapFactory.decodeStream(stream, null,
                    options);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found.", e);
        } catch (OutOfMemoryError oome) {
            Log.e(LOG_TAG, "OutOfMemoryError", oome);
        } finally {
            close(stream);
        }
        return ret;
    }

    /**
     * Decodes as RGB_565 with no density scaling. Returns null if the file is missing or memory
     * runs out; in the latter case page memory is freed first so a retry can succeed.
     */
    public static Bitmap getDecryptedBitmap(String pageUri) {
        Bitmap ret = null;
        InputStream stream = null;
        try {
            // Setting fields for this instance of Options sets the default for
            // following decoding calls
            BITMAP_OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
            BITMAP_OPTIONS.inScaled = false;
            BITMAP_OPTIONS.inPurgeable = true;
            stream = new EncryptionInputStream(new FileInputStream(new File(pageUri)));
            ret = BitmapFactory.decodeStream(stream, null,
                    BITMAP_OPTIONS);
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, "File not found.", e);
        } catch (OutOfMemoryError oome) {
            Log.e(LOG_TAG, "OutOfMemoryError", oome);
            Page.freeMemory();
        } finally {
            close(stream);
        }
        return ret;
    }

    /**
     * Closes the stream of a decode, if it was opened.
     */
    private static void close(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Closing failed.", e);
            }
        }
    }

    /**
     * The second attempt runs only when the first returned null, whether from a missing file or
     * from memory. Either result may still be null.
     */
    public static Bitmap getDecryptedBitmapDoubleTry(String bitmapUri) {
        Bitmap bitmap = null;
        //try to load the bitmap twice, a first attempt failing on memory frees some page memory
        bitmap = getDecryptedBitmap(bitmapUri);
        if (bitmap == null) {
            bitmap = getDecryptedBitmap(bitmapUri);
        }
        return bitmap;
    }

    /**
     * Scale an existing bitmap
     * 
     * @param originalBitmap
     *            The bitmap instance to be scaled down
     * @param desiredWidth
     *            The desired width of the image
     * @param desiredHeigth
     *            The desired height of the image
     * @param filter
     *            select if the scaled bitmap should be filtered or not
     */
    public static Bitmap getScaledBitmap(Bitmap originalBitmap, int desiredWidth, int desiredHeigth, boolean filter) {
        // Returns null if scaling runs out of memory, after freeing page memory.
        Bitmap ret = null;
        try {
            ret = Bitmap.createScaledBitmap(originalBitmap, desiredWidth, desiredHeigth, filter);
        } catch (OutOfMemoryError e) {
            Page.freeMemory();
            Log.e(LOG_TAG, "FATAL OOME while scaling bitmap", e);
        }
        return ret;
    }
}
