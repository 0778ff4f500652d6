package com.welderel.selrino.android.task;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

import com.welderel.selrino.android.reader.view.ReaderView;

/**
 * Thread for drawing the contents of a {@link ReaderView} instance
 * 
 */
public class ViewThread extends Thread {

    private final ReaderView mView;
    private volatile boolean mRun;
    private final SurfaceHolder mHolder;

    /**
     * The constructor of the thread
     * 
     * @param view
     *            must be an instance of {@link ReaderView}
     */
    public ViewThread(ReaderView view) {
        mView = view;
        mHolder = mView.getHolder();
    }

    /**
     * Sets whether the drawing loop should keep running.
     * 
     * @param run
     *            set to true to inform the thread that it should run
     */
    public void setRunning(boolean run) {
        mRun = run;
    }

    @Override
    public void run() {
        // mRun is volatile; clearing it stops the loop only after the current pass, or once a
        // waiting thread is woken.
        while (mRun) {
            synchronized (mView) {
                try {
                    // Waits only when no update is pending; whoever sets mUpdateView is expected
                    // to notify on mView to wake this loop.
                    if (!mView.mUpdateView) {
                        mView.wait();
                    }
                } catch (InterruptedException e) {
                    // We got interrupted, so just return
                    return;
                }
            }
            // Cleared outside the lock, so an update requested between the wait and this line can
            // be lost.
            mView.mUpdateView = false;
            Canvas c = null;
            // lockCanvas returns null while the surface is unavailable; that pass is skipped
            // without drawing.
            c = mHolder.lockCanvas();
            if (c != null) {
                // Exceptions from drawing are swallowed so the loop keeps running.
                try {
                    mView.doDraw(c);
                    mView.updateStatus();
                } catch (Exception e) {
                } finally {
                    // do this in a finally so that if an exception is thrown
                    // during the above, we don't leave the Surface in an
                    // inconsistent state
                    mHolder.unlockCanvasAndPost(c);
                }
            }
        }

    }

}
