package com.welderel.selrino.android.util.io;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content is stored with every byte inverted. Inverting twice restores a byte, so the same
 * routines both encrypt and decrypt.
 */
public class EncryptionHelper {

	private static final String LOG_TAG = EncryptionHelper.class.getSimpleName();
	
	private static byte[] mBytes;
	
	/**
	 * Reads a file, tries to decrypt it and returns its content. Will return empty but correct string in case of error!
	 * 
	 * @param filePath path of the file to read
	 * @return the decrypted content of the file
	 */
	public static String getDecryptedFileContent(String filePath) {
		// Stays empty when the file is missing or unreadable, so callers cannot tell an error from
		// an empty file.
		String result = "";
		
		try {
			// The copy inverts every byte, which undoes the inversion applied when the file was
			// written.
			result = new String(toEncryptedByteArray(new FileInputStream(new File(filePath))));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static String getDecryptedString(String original) {
		mBytes = original.getBytes();
		
		for (int i = 0, n = mBytes.length; i < n; i++) {
			// ~ flips all eight bits, e.g. 0x41 becomes 0xBE.
			mBytes[i] = (byte) ~mBytes[i];
		} 
		
		return new String(mBytes);
	}
	
	public static byte[] toEncryptedByteArray(InputStream input) throws IOException {		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		FileHelper.copy(input, os, true);
		
		return os.toByteArray();		
	}
	
	/**
	 * Returns false at the first failing file and leaves the siblings after it unchanged. Files
	 * ending in _original, _decrypted, .mp4 or .mp3 are skipped and count as success.
	 */
	public static boolean toggleEncryptionOnFolderContent(File file) {
		boolean result = false;
		
		// Adaption for the case that bitmaps were already encrpyted!!
		if (file.isDirectory()) {	
			if (file.getName().equals("image_bord_portrait") || file.getName().equals("image_bord_landscape")) { // image_bord_portrait and image_bord_landscape are already "encrpyted"
				result = true;
			} else {
				String[] children = file.list();
				
				for (int i = 0; i < children.length; i++) {
					boolean success = toggleEncryptionOnFolderContent(new File(file, children[i]));
					
					if (!success) {
						return result;
					}
				}
				
				result = true;
			}
		} else {
			try {
				Log.d(LOG_TAG, "Decrypting and saving of: " + file.getAbsolutePath());
				
				String name = file.getName();
				File folder = file.getParentFile();				
				byte[] data = null;
				
				if (name.endsWith("_original") || name.endsWith("_decrypted") 
						|| name.endsWith(".mp4") || name.endsWith(".mp3")) {
					result = true;
				} else {
					File originalFile = new File(folder, name + "_original");
					
					// With a backup present, the file is rebuilt from the backup, so repeated runs
					// give the same content instead of inverting it twice.
					if (originalFile.exists()) {
						folder = originalFile.getParentFile();
						// the backup of an earlier toggle is toggled again into the file itself, not into the backup
						
						data = EncryptionHelper.toEncryptedByteArray(new FileInputStream(originalFile));
					} else {
						data = EncryptionHelper.toEncryptedByteArray(new FileInputStream(file));
						
						// The untouched file is kept as name_original before any new content is
						// written.
						if (!file.renameTo(new File(folder, name + "_original"))) {
							throw new IOException();
						}
					}
					
					// Written under a temporary name first, then renamed onto the original name.
					File decryptedFile = new File(folder, name + "_decrypted");
					
					FileOutputStream out = new FileOutputStream(decryptedFile);
					try {
						out.write(data);
						out.flush();
					} finally {
						out.close();
					}
					
					if (decryptedFile.renameTo(new File(folder, name))) {						
						result = true;
					} else {
						throw new IOException();
					}						
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	public static byte[] decryptByteArray(byte[] buffer) {		
		for (int i = 0, n = buffer.length; i < n; i++) {
			// XOR with all ones equals ~ on a byte. The array is changed in place and also
			// returned.
			buffer[i] ^= 0xffffffff;
		}
		
		return buffer;		
	}
}
