/*
 * Moves the app's files from an external-storage folder named after the lowercased app name into
 * the directory given by FileHelper.getFullPath(""). run copies the whole tree with the recursive
 * copy helper, and any IOException sets mError. If the copy succeeds, the old folder is deleted.
 * If it fails, the partial new tree is deleted instead, leaving the old folder as the only copy.
 */
package com.welderel.selrino.android.task;

import android.os.Environment;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;
import com.welderel.selrino.android.R;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MigrationThread extends Thread {

	private final String LOG_TAG = "MigrationThread";
	/**
	 * Decides which of the two trees run deletes after copying.
	 */
	private boolean mError = false;

	@Override
	public void run() {
		File oldFolder = new File(Environment.getExternalStorageDirectory(),
				SelriNoApplication.getApplicationInstance().getResources().getString(R.string.app_name)
						.toLowerCase());

		if (oldFolder.exists()) {
			try {
					copy(oldFolder, new File(FileHelper.getFullPath("")));
				
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				mError = true;
			}
		}

		if (!mError) {
			// Also reached when the old folder never existed, in which case nothing was copied.
			FileHelper.deleteDirectory(oldFolder);
		} else {
			FileHelper.deleteDirectory(new File(FileHelper.getFullPath("")));
		}
		super.run();
	}

	/**
	 * Copies a tree recursively, creating target directories as needed; an unreadable directory
	 * (list() returns null) fails the copy like any other I/O error.
	 */
	private void copy(File sourceLocation, File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			targetLocation.mkdirs();
			String[] children = sourceLocation.list();
			// Without this check, a null list would throw NullPointerException, which the
			// IOException catch in run would not handle.
			if (children == null) {
				throw new IOException("cannot list " + sourceLocation);
			}
			for (int i = 0; i < children.length; i++) {
				copy(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		} else {
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);
			FileHelper.copyAndClose(in, out, false);
		}
	}

}
