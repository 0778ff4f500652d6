/*
 * Loads a bitmap for an ImageView off the UI thread. It looks in a shared cache first; otherwise
 * it decodes an encrypted file, downsampled toward the preview size and optionally cropped to a
 * centered square. Each result is cached, but it is shown only if the view's drawable is still an
 * AsyncDrawable pointing at this task, so a recycled view never receives a stale image. Callers
 * use cancelPotentialWork to decide whether to start a task, and they attach an AsyncDrawable
 * referencing the task to the view.
 */
package com.welderel.selrino.android.task;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.EncryptionInputStream;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

    private static final String LOG_TAG = BitmapWorkerTask.class.getSimpleName();

    /**
     * Held weakly so a pending task does not keep the view alive.
     */
    private final WeakReference<ImageView> mImageViewReference;

    /**
     * Cache keys are the view id plus the path, so the same file shown in views with different ids
     * is cached separately.
     */
    private final String mKeyPrefix;

    private final int mPreviewWidth;

    private final int mPreviewHeight;

    /**
     * Set on the worker thread and read by cancelPotentialWork to compare paths.
     */
    private String mImagePath = null;

    private boolean mCropToSquare = false;

    Rect bounds = null;

    private final float[] mMatrixValues = new float[Constants.MATRIX_SIZE];

    final Matrix zoommatrix = new Matrix();

    public BitmapWorkerTask(final ImageView imageView, final int previewWidth,
            final int previewHeight, boolean cropToSquare) {

        this.mImageViewReference = new WeakReference<ImageView>(imageView);
        this.mKeyPrefix = String.valueOf(imageView.getId());

        this.mPreviewWidth = previewWidth;
        this.mPreviewHeight = previewHeight;
        this.mCropToSquare = cropToSquare;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first parameter is used as the file path.
        mImagePath = params[0];

        final String key = mKeyPrefix + mImagePath;
        Bitmap bitmap = null;

        try {
            bitmap = FileHelper.getBitmapFromCache(key);
            if (bitmap == null) {
                bitmap = decodeSampledBitmapFromDisk(mImagePath);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "::doInBackground:: " + e.getMessage(), e);
        }

        if (bitmap != null) {
            // A bitmap taken from the cache is added again under the same key.
            FileHelper.addBitmapToCache(key, bitmap);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (isCancelled()) {
            // A cancelled task's result is discarded, never shown.
            bitmap = null;
        }

        if (mImageViewReference != null && bitmap != null) {
            final ImageView imageView = mImageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // The view may since have been bound to another task; only the task its AsyncDrawable
            // references may set the image.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);

                if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {

                    // center the image inside the view
                    bounds = imageView.getDrawable().getBounds();
                    zoommatrix.getValues(mMatrixValues);
                    // Integer division centers the drawable; a 400 px view and a 300 px drawable
                    // give an offset of 200 - 150 = 50.
                    mMatrixValues[Matrix.MTRANS_X] =
                            imageView.getWidth() / 2 - bounds.right / 2;

                    mMatrixValues[Matrix.MTRANS_Y] =
                            imageView.getHeight() / 2 - bounds.bottom / 2;

                    zoommatrix.setValues(mMatrixValues);
                    imageView.setImageMatrix(zoommatrix);
                }

            }
        }
    }

    private Bitmap decodeSampledBitmapFromDisk(final String path) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();

        // The first pass reads only the dimensions, which consumes the stream, so the file is
        // opened again for the real decode.
        options.inJustDecodeBounds = true;
        InputStream stream = new EncryptionInputStream(new FileInputStream(path));
        try {
            BitmapFactory.decodeStream(stream, null,
                    options);
        } finally {
            stream.close();
        }

        options.inSampleSize = calculateInSampleSize(options);

        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        stream = new EncryptionInputStream(new FileInputStream(path));
        try {
            bitmap = BitmapFactory.decodeStream(stream,
                    null,
                    options);

        } catch (OutOfMemoryError e) {
            Log.e(LOG_TAG, "::decodeSampledBitmapFromDisk:: " + e.getMessage(), e);
            // After running out of memory, clears the bitmap cache and retries once with the same
            // options. A second failure propagates to the catch in doInBackground.
            FileHelper.clearMemoryCache();
            stream.close();
            stream = new EncryptionInputStream(new FileInputStream(path));
            bitmap = BitmapFactory.decodeStream(stream,
                    null,
                    options);
        } finally {
            stream.close();
        }

        if (mCropToSquare && bitmap != null) {
            // Crops a centered square whose side is the shorter dimension; 300x200 gives side 200
            // at x = 50, y = 0.
            int dimension = Math.min(bitmap.getHeight(), bitmap.getWidth());
            int x = bitmap.getWidth() / 2 - dimension / 2;
            int y = bitmap.getHeight() / 2 - dimension / 2;

            bitmap = Bitmap.createBitmap(bitmap, x, y, dimension, dimension);
        }

        return bitmap;
    }

    /**
     * @param options - BitmapFactory.Options with out* options populated
     * @return the inSampleSize to decode with
     */
    private int calculateInSampleSize(final BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only the longer source side is divided by the matching preview dimension, and adding 0.5
        // before rounding biases the factor upward. For example, width 1000 and height 600 with a
        // preview width of 300 give 3.33 + 0.5, which rounds to 4.
        if (height > mPreviewHeight || width > mPreviewWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) width / (float) mPreviewWidth + 0.5f);
            } else {
                inSampleSize = Math.round((float) height / (float) mPreviewHeight + 0.5f);
            }
        }

        return inSampleSize;
    }

    /**
     * Returns null for a null view or for any drawable that is not an AsyncDrawable.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(final ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /**
     * Returns true when no task is bound or the bound task has a different path, after cancelling
     * that task. Returns false when the same path is already loading. TextUtils.equals treats two
     * nulls as equal.
     */
    public static boolean cancelPotentialWork(final String data, final ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {

            final String bitmapData = bitmapWorkerTask.mImagePath;
            if (!TextUtils.equals(bitmapData, data)) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }

        return true;
    }

    /**
     * Placeholder drawable that ties a view to its pending task through a weak reference, so the
     * drawable does not keep a finished task alive.
     */
    public static class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(final Resources res, final Bitmap bitmap,
                final BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                    new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);

        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
}
