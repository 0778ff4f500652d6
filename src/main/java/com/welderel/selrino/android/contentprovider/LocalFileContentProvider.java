/*
 * Serves files through a content provider by handing out a read-only descriptor to a copy kept in
 * the app's cache folder. The copy is made with FileHelper.copyAndClose and its flag set, and it
 * is made again when the source file is newer than the copy. Only openFile and getType give real
 * answers; query, insert, delete and update do nothing.
 */
package com.welderel.selrino.android.contentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.welderel.selrino.android.util.io.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Serves the local files named by Constants.PREFIX_CONTENT_LOCALFILE + absolute path to the web views,
 * with the inversion of the edition files undone.
 */
public class LocalFileContentProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File source = new File(uri.getPath());
		// The source's whole absolute path is kept under the cache folder, so /sdcard/a/b.html is
		// copied to <cache>/localfile/sdcard/a/b.html and equal file names in different folders do
		// not clash.
		File decrypted = new File(getContext().getCacheDir(), "localfile" + source.getAbsolutePath());
		// A missing copy, or one older than the source, is written again; otherwise the earlier
		// copy is served as it is.
		if (!decrypted.exists() || decrypted.lastModified() < source.lastModified()) {
			decrypted.getParentFile().mkdirs();
			try {
				FileHelper.copyAndClose(new FileInputStream(source), new FileOutputStream(decrypted), true);
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so a failed copy is passed on as
				// one with the same message.
				throw new FileNotFoundException(e.getMessage());
			}
		}
		// The requested mode is ignored: the descriptor is always read-only.
		return ParcelFileDescriptor.open(decrypted, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// The MIME type comes only from the extension of the path, so a path without a known
		// extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.getPath()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
