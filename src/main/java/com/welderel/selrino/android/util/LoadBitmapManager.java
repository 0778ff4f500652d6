/*
 * Loads page bitmaps one at a time on a single background thread, keeping a map from each queued
 * or running page to its Future so that a pending load can be cancelled. addPage marks the page as
 * loading and queues the work. The worker calls Page.loadBitmap and then drops that page's entry,
 * while removePage looks up the entry and cancels the task.
 */
package com.welderel.selrino.android.util;

import com.welderel.selrino.android.dom.Page;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class LoadBitmapManager {

    private final Map<Page, Future<Void>> pageMap;

    private final ExecutorService executorService;

    /**
     * INSTANCE is created when getInstance first touches LazyHolder, and JVM class initialization
     * makes that creation happen once.
     */
    private static final class LazyHolder {
        public static final LoadBitmapManager INSTANCE = new LoadBitmapManager();
    }

    public static LoadBitmapManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Because the constructor is public, each direct construction gets its own map and worker
     * thread, separate from the shared instance.
     */
    public LoadBitmapManager() {
        // The worker thread removes entries while the caller thread adds and looks them up.
        pageMap = new ConcurrentHashMap<Page, Future<Void>>();
        executorService = Executors.newSingleThreadExecutor();
    }

    public void addPage(Page page) {
        // The flags are set before submitting, so the page already reads as loading by the time
        // the worker can start on it.
        page.mIsLoading = true;
        page.mIsReady = false;
        Future<Void> future = executorService.submit(new LoadBitmapWork(page), null);
        pageMap.put(page, future);
    }

    public boolean removePage(Page page) {
        // Read once: the worker may drop the entry at any moment.
        final Future<Void> future = pageMap.get(page);
        if (future != null) {
            // cancel(false) does not interrupt a running task, so a load already in progress
            // finishes. The result is true only if the task had not yet completed.
            return future.cancel(false);
        } else {
            return false;
        }
    }

    private class LoadBitmapWork implements Runnable {

        private final Page mPage;

        LoadBitmapWork(Page page) {
            mPage = page;
        }

        @Override
        public void run() {
            mPage.loadBitmap();
            pageMap.remove(mPage);
        }

    }

}
