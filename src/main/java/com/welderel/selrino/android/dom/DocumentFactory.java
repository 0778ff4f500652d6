package com.welderel.selrino.android.dom;

import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public class DocumentFactory {
	/**
	 * Lazily created without synchronization, so one instance per process holds only while
	 * getInstance is called from a single thread.
	 */
	private static DocumentFactory mInstance = null;

	/**
	 * instance is created only once
	 * 
	 * @return factory instance
	 */
	public static DocumentFactory getInstance() {
		if (mInstance == null) {
			mInstance = new DocumentFactory();
		}
		return mInstance;
	}

	/**
	 * Create a new document and open it
	 * 
	 * @param db
	 * @param id
	 * @param rootFolder root folder of the document
	 * @return the opened document
	 * @throws IllegalArgumentException
	 */

	public Document createDocument(SQLiteDatabase db, long id, String rootFolder)
			throws IllegalArgumentException, IOException {

		Document doc = new Document();

		doc.mId = id;
		doc.mRootFolder = rootFolder;
		// Fields are set before open because loading reads mRootFolder; an unloadable folder still
		// yields a document, with no pages.
		doc.open(db);

		return doc;

	}
}
