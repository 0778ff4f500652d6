/*
 * Downloads that can be started, stopped and identified by a numeric id.
 */
package com.welderel.selrino.android.task;

public interface IDownloadTask {
	void startDownload();
	boolean stopDownload();
	long getDownloadId();
}
