/*
 * Single-method contract TicAsyncTaskManager calls to start a queued task.
 */
package com.welderel.selrino.android.util;

public interface TicAsyncTask {
    public void start () ;
}
