package com.welderel.selrino.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.task.IDownloadTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Download Manager class.
 */
public final class DownloadManager {

    /** The singleton instance. */
    private static volatile DownloadManager mInstance = new DownloadManager();

    /** The high priority download tasks. */
    private final List<IDownloadTask> mHighPrioDownloadQueue = new ArrayList<IDownloadTask>();

    /** The low priority download tasks. */
    private final Map<Long, IDownloadTask> mLowPrioDownloadQueue = new LinkedHashMap<Long, IDownloadTask>();

    /** Determines if a download task is currently running. */
    private boolean mIsDownloadRunning = false;

    /** The shared preferences helper. */
    private final SharedPreferencesHelper mPreferences = new SharedPreferencesHelper(
            SelriNoApplication.getApplicationInstance(), "com.welderel.selrino.android");

    /**
     * Private constructor for the singleton.
     */
    private DownloadManager() {
    }

    /**
     * Gets the single instance of DownloadManager.
     * 
     * @return single instance of DownloadManager
     */
    public static DownloadManager getInstance() {
        // The instance is created eagerly when the class loads, so no lazy locking is needed here.
        return mInstance;
    }

    /**
     * temporary adds a high priority download to the download manager. The given download task has
     * to implement the stopDownload method.
     * 
     * @param downloadTask the download task
     */
    public void addHighPrioDownload(IDownloadTask downloadTask) {
        // Duplicates are detected by download id, so a second task with an id already queued is
        // dropped even if it is a different object.
        boolean addDownload = true;
        if (!mHighPrioDownloadQueue.isEmpty()) {
            for (IDownloadTask queuedDownload : mHighPrioDownloadQueue) {
                if (queuedDownload.getDownloadId() == downloadTask.getDownloadId()) {
                    addDownload = false;
                    break;
                }
            }
        }
        if (addDownload) {
            mHighPrioDownloadQueue.add(downloadTask);
            // Starts only when idle; otherwise downloadFinished picks the new task up after the
            // running one ends.
            if (!mIsDownloadRunning) {
                startNextDownload();
            }
        }

    }

    /**
     * Adds the given download to the download manager and starts if it is the only one, which is
     * running. Otherwise the download will be queued. A download already queued for the given id
     * is replaced. The given download task has to implement the stopDownload method.
     * 
     * @param downloadId the download id
     * @param downloadTask the download task
     */
    public void addLowPrioDownload(long downloadId, IDownloadTask downloadTask) {
        // A repeated id replaces the task but, being a LinkedHashMap, keeps its original queue
        // position. The id is also recorded in preferences as requested.
        mLowPrioDownloadQueue.put(downloadId, downloadTask);
        mPreferences.putLong("requested_id_" + downloadId, downloadId);
        if (!mIsDownloadRunning) {
            startNextDownload();
        }
    }

    /**
     * Overload adds low prio download.
     * 
     * @param downloadId the download id
     * @param downloadTask the download task
     */
    public void addLowPrioDownload(String downloadId, IDownloadTask downloadTask) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id.
        addLowPrioDownload(Long.valueOf(downloadId), downloadTask);
    }

    /**
     * Readds a low priority download to the queue. The next download is started if the network is
     * available, otherwise a receiver restarts it once connectivity returns.
     * 
     * @param downloadId the download id
     * @param downloadTask the download task
     */
    private void reAddLowPrioDownload(long downloadId, IDownloadTask downloadTask) {
        // Unlike addLowPrioDownload this writes no preference entry, since the id was already
        // recorded when first requested.
        mLowPrioDownloadQueue.put(downloadId, downloadTask);
        if (SelriNoApplication.isNetworkAvailable() && !mIsDownloadRunning) {
            startNextDownload();
        } else {

            // Clears the running flag so the restart receiver's idle check can pass once
            // connectivity returns.
            mIsDownloadRunning = false;
            registerRestartReceiver();
        }
    }

    /**
     * Registers the restart receiver.
     */
    private void registerRestartReceiver() {
        BroadcastReceiver restartReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only starts when idle and the broadcast does not report lost connectivity; the
                // receiver stays registered until that happens.
                if (!mIsDownloadRunning
                        && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                                false)) {
                    startNextDownload();
                    context.unregisterReceiver(this);
                }
            }
        };
        SelriNoApplication.getApplicationInstance().registerReceiver(restartReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Overload readds low priority download.
     * 
     * @param downloadId the download id
     * @param downloadTask the download task
     */
    public void reAddLowPrioDownload(String downloadId, IDownloadTask downloadTask) {
        reAddLowPrioDownload(Long.valueOf(downloadId), downloadTask);
    }

    /**
     * Starts the next download from the queue.
     */
    private void startNextDownload() {
        // Set before startDownload so a nested add during the start cannot launch a second
        // download.
        mIsDownloadRunning = true;
        if (!mHighPrioDownloadQueue.isEmpty()) {
            // The task stays at the head of the queue while running; only downloadFinished removes
            // it, so it is not started twice.
            mHighPrioDownloadQueue.get(0).startDownload();
        } else if (!mLowPrioDownloadQueue.isEmpty()) {
            // The first entry in insertion order is the oldest queued low priority download.
            Map.Entry<Long, IDownloadTask> nextTask = mLowPrioDownloadQueue.entrySet().iterator()
                    .next();
            nextTask.getValue().startDownload();
        } else {
            mIsDownloadRunning = false;
        }
    }

    /**
     * Notifies the download manager about a finished download process.
     * 
     * @param downloadTask the download task
     */
    public void downloadFinished(IDownloadTask downloadTask) {
        // High priority tasks always run before low priority ones. Removal here clears no
        // preference entry because high priority downloads never wrote one.
        if (mHighPrioDownloadQueue.contains(downloadTask)) {
            mHighPrioDownloadQueue.remove(downloadTask);
            mIsDownloadRunning = false;
        } else if (mLowPrioDownloadQueue.containsValue(downloadTask)) {
            // Breaking right after remove avoids iterating a map that was just modified.
            for (Map.Entry<Long, IDownloadTask> e : mLowPrioDownloadQueue.entrySet()) {
                if (e.getValue().equals(downloadTask)) {
                    mLowPrioDownloadQueue.remove(e.getKey());
                    mPreferences.remove("requested_id_" + String.valueOf(e.getKey()));
                    break;
                }
            }
            mIsDownloadRunning = false;
        }
        // For a task found in neither queue the flag is left untouched, so no extra download is
        // started while another runs.
        if (!mIsDownloadRunning) {
            startNextDownload();
        }
    }

    /**
     * Removes the low priority download specified by download id from the queue. If no download
     * with the given id is found in the download queue nothing will happen.
     * 
     * @param downloadId the download id
     */
    private void removeLowPrioDownload(long downloadId) {
        // The preference entry is removed even when no task is queued for this id.
        IDownloadTask downloadTask = mLowPrioDownloadQueue.get(downloadId);
        mPreferences.remove("requested_id_" + downloadId);
        if (downloadTask != null) {
            mLowPrioDownloadQueue.remove(downloadId);
            // The next download is started only when stopDownload returns true; otherwise the
            // running state is left as it is.
            if (downloadTask.stopDownload()) {
                startNextDownload();
            }
        }
    }

    /**
     * Overload removes low priority download.
     * 
     * @param downloadId the download id
     */
    public void removeLowPrioDownload(String downloadId) {
        removeLowPrioDownload(Long.valueOf(downloadId));
    }

    /**
     * Cancels all low prio downloads.
     */
    public void cancelAllLowPrioDownloads() {

        // Avoid ConcurrentModificationExceptions
        Long[] downloadIds = mLowPrioDownloadQueue.keySet().toArray(
                new Long[mLowPrioDownloadQueue.size()]);

        for (Long downloadId : downloadIds) {
            IDownloadTask task = mLowPrioDownloadQueue.get(downloadId);
            if (task != null) {
                mLowPrioDownloadQueue.remove(downloadId);
                mPreferences.remove("requested_id_" + downloadId);
                // Only a stopped running download clears the flag; a running high priority task
                // keeps it and starts the next one when it finishes.
                if (task.stopDownload()) {
                    // No next download is started, so queued high priority tasks wait for the next
                    // add or finish call.
                    mIsDownloadRunning = false;
                }
            }
        }

    }

    /**
     * Checks if is the download with given id is in the download queue.
     * 
     * @param searchedId the searched id
     * 
     * @return true if the download is in the queue
     */
    public boolean isLowPrioDownloadInQueue(long searchedId) {
        return mLowPrioDownloadQueue.containsKey(searchedId);
    }

    /**
     * Checks if is the download with given id is in the download queue.
     * 
     * @param searchedId the searched id
     * 
     * @return true if the download is in the queue
     */
    public boolean isHighPrioDownloadInQueue(long searchedId) {
        // Linear scan comparing ids, since the high priority queue is a list and not keyed by id.
        if (!mHighPrioDownloadQueue.isEmpty()) {
            for (IDownloadTask queuedDownload : mHighPrioDownloadQueue) {
                if (queuedDownload.getDownloadId() == searchedId) {
                    return true;
                }
            }
        }
        return false;
    }
}
