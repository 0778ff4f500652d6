/*
 * Callbacks before a task and after it, with result and cancel flag.
 */
package com.welderel.selrino.android.task;

public interface IAsyncTaskCallback {
	void preTask();
	void postTaskFinished(Integer result, boolean wasCanceled);
}
