/*
 * Runs named tasks one at a time. addTask stores a task and starts one if none is marked running.
 * The running task stays in the map until taskFinished removes it by name and starts the next. Map
 * access and starts all happen under the map's lock.
 */
package com.welderel.selrino.android.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * Class to run multiple queued tasks one after another. 
 * 
 */
public final class TicAsyncTaskManager {
	
	/* * * * * * * * *
	 * Members       *
	 * * * * * * * * */
	private static volatile TicAsyncTaskManager mInstance = new TicAsyncTaskManager();
	private final Map<String, TicAsyncTask > mQueue; 
	private final AtomicBoolean mIsTaskRunning;
	
    /* * * * * * * * *
	 * Constructor   *
	 * * * * * * * * */ 
	private TicAsyncTaskManager(){
		mQueue = new HashMap<String, TicAsyncTask>();
		mIsTaskRunning = new AtomicBoolean(false);
		mIsTaskRunning.set(false);
	}
	
    /* * * * * * * * *
	 * Shared        *
	 * * * * * * * * */
	public static TicAsyncTaskManager getInstance(){
		return mInstance;
	}
	
    /* * * * * * * * *
	 * Public        *
	 * * * * * * * * */
	public void addTask(String name,TicAsyncTask task){
		synchronized (mQueue) {
			// A second task under an existing name replaces the first.
			mQueue.put(name, task);
			if(!mIsTaskRunning.get()){
				startNextTask();
			}
		}
	}
	
	public void removeTask(String name){
		synchronized (mQueue) {
			if(mQueue.containsKey(name)){
				mQueue.remove(name);
			}
		}
	}
	
    /* * * * * * * * *
	* Private        *
	* * * * * * * * */
	private void startNextTask(){
		synchronized (mQueue) {
			if(!mQueue.isEmpty()){
				mIsTaskRunning.set(true);
				// Takes the first entry in HashMap iteration order, which follows hashes rather
				// than the order of addTask calls.
				Map.Entry<String, TicAsyncTask> mapEntry = mQueue.entrySet().iterator().next();
				mapEntry.getValue().start();
			} else {
				mIsTaskRunning.set(false);
			}
		}
	}
	
	public void taskFinished(String name,TicAsyncTask task){
		synchronized (mQueue) {
			if(mQueue.containsKey(name)){
				mQueue.remove(name);
			}
			// Runs even when the name was already removed, so each finish call advances the queue.
			startNextTask();
		}
	}
}
