/*
 * Extracts one zip entry at a time below a destination folder, rejecting any name whose canonical
 * path leaves it, and writes file data through FileHelper.copy, inverting bytes for most entries.
 */
package com.welderel.selrino.android.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHelper {

	/**
	 * To extract an entry from an ZipFile to a given _destination_ folder
	 * 
	 * @param zipFile
	 * @param entry
	 * @param destination Path to extract the current entry to
	 * @throws IOException 
	 */
	public static void uncompressEntry(ZipFile zipFile, ZipEntry entry, String destination) throws IOException {
		// A null destination becomes "", so names resolve against the working directory.
		if (destination == null) {
			destination = "";
		}
		
		if (entry.isDirectory()) {
			FileHelper.createDirectory(resolveEntry(destination, entry.getName()));
		} else {
			File file = resolveEntry(destination, entry.getName());
			File folder = file.getParentFile();
			
			if (!folder.exists()) {
				FileHelper.createDirectory(folder);
			}
			
			// Names are compared whole, so only root-level "emag.db" or "poi.sqlite3", plus any
			// mp4 or mp3, are written unchanged.
			boolean encrpyt = !entry.getName().equals("emag.db") && !entry.getName().equals("poi.sqlite3") && !entry.getName().endsWith(".mp4") && !entry.getName().endsWith(".mp3");
			OutputStream outputStream = new FileOutputStream(file);
			FileHelper.copy(zipFile.getInputStream(entry), outputStream, encrpyt);
		}
	}

	private static File resolveEntry(String destination, String name) throws IOException {
		File file = new File(destination, name);
		File base = new File(destination, "").getCanonicalFile();
		File target = file.getCanonicalFile();
		String basePath = base.getPath();

		// The trailing separator stops a sibling like "/data/out2" passing as inside "/data/out".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}

		// The base folder itself is allowed, for example the entry "./".
		if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
			throw new IOException("Entry is outside of the target folder: " + name);
		}

		return file;
	}
}
