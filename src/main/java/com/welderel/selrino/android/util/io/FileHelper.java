package com.welderel.selrino.android.util.io;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.welderel.selrino.android.SelriNoApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Holds a bitmap cache in memory and on disk. init must run before the cache methods, otherwise
 * their fields are null.
 */
public class FileHelper {
	
	private static final String LOG_TAG = FileHelper.class.getSimpleName();
	
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	
	private static LruCache<String, Bitmap> mMemoryCache;
	private static DiskLruCache mDiskCache;
	
	/**
	 * To initialize the cache system
	 * 
	 * @param context
	 */
	public static void init(Context context) {
		// getMemoryClass is in megabytes. With 64, the base size is 67,108,864 bytes, giving a
		// 6,710,886-byte memory cache and a 268,435,456-byte disk cache.
		int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		int size = 1024 * 1024 * memClass;
		
		// The cache in memory is 10% of our memory
		mMemoryCache = new LruCache<String, Bitmap>(size / 10) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in bytes rather than number of items.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		mDiskCache = DiskLruCache.openCache(context, getDiskCacheDir(context, "horizontal_image_adapter"), size * 4);
	}
	
	/**
	 * To copy an InputStream to an OutputStream
	 * 
	 * @param input the InputStream to be read
	 * @param output the OutputStream to which will be written
	 * @param encrypt true when every byte will be inverted while copying
	 * @return the number of bytes read or written
	 * @throws IOException when one of the streams is null or on read/write errors
	 */
	public final static synchronized int copy(InputStream input, OutputStream output, boolean encrypt) throws IOException {
		// Synchronized on the class, so only one copy runs at a time across all callers. Closes
		// the input but leaves the output open.
		int count = 0;
		int n = 0;
		
		if (input != null && output != null) {
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			
	        while (-1 != (n = input.read(buffer))) {
	        	if (encrypt) {
	                for (int i = 0; i < n; i++) {
						// XOR with 0xffffffff flips all bits of the byte, e.g. 0x00 becomes 0xFF.
						buffer[i] ^= 0xffffffff;
					}
	        	}
	        	
	        	output.write(buffer, 0, n);
	        	output.flush();
	        	
	        	count += n;
	        }
	        
			input.close();
		} else {
			throw new IOException("One stream is null!");
		}
		
		return count;
	}
	
	/**
	 * To delete the backup files left by toggling the encryption of a file or folder
	 * 
	 * @param file the file or folder to clean up
	 */
	public static void cleanUpEncryptionBackups(File file) {
		// Deletes only _decrypted and _original files. After this, a toggle treats the current
		// files as the originals.
		if (file.isDirectory()) {
			String[] children = file.list();
			
			for (int i = 0; i < children.length; i++) {
				cleanUpEncryptionBackups(new File(file, children[i]));
			}
		} else {
			String name = file.getName();
			
			if (name.endsWith("_decrypted") || name.endsWith("_original")) {
				file.delete();
			}
		}
	}
	
	/**
	 * To copy an InputStream to an OutputStream and to close both at the end
	 * 
	 * @param input the InputStream to be read
	 * @param output the OutputStream to which will be written
	 * @param encrpyt true when every byte will be inverted while copying
	 * @return the number of bytes read or written
	 * @throws IOException when one of the streams is null or on read/write errors
	 */
	public static int copyAndClose(InputStream input, OutputStream output, boolean encrpyt) throws IOException {
		int result = 0;
		
		if (input != null && output != null) {		
			result = copy(input, output, encrpyt);
			// copy has already closed the input; the output is closed for the first time here.
			input.close();
			output.close();
		} else {
			throw new IOException("One stream is null!");
		}
		
		return result;
	}
	
	public static boolean ensureSdcardAccess() {
	    String state = Environment.getExternalStorageState();
	    boolean result = false;
	    
	    if (state.equals(Environment.MEDIA_MOUNTED) && !state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
	        result = true;
	    }
	    
	    return result;
	}
	
	/**
	 * To create a directory
	 *  
	 * @param file the directory
	 */
	public static boolean createDirectory(File file) {
		boolean result = true;
		
		file.mkdirs();
		
		// The .nomedia file goes into the app's files folder, not into the new directory.
		String basePath = getFullPath("");
		int success = FileHelper.exists(basePath + ".nomedia");
		
		if (success != 1) {
			try  {
				File nomedia = new File(basePath, ".nomedia");
				
				if (nomedia.createNewFile()) {
					Log.d(LOG_TAG, ".nomedia-file created");
				} else {
					Log.d(LOG_TAG, ".nomedia-file not created");
				}					 					
			} catch (IOException e) {
				Log.e(LOG_TAG, "Couldn't create directory " + file.getAbsolutePath());
				Log.e(LOG_TAG, ".nomedia-file creation failed", e);					 
	    	}
		}		
				
		// Only whether the directory now exists decides the result; a failed .nomedia does not.
		if (!file.exists() || !file.isDirectory()) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * To create a directory
	 *  
	 * @param path path of the directory
	 */
	public static boolean createDirectory(String path) {
		return FileHelper.createDirectory(new File(path));
	}
		
	/**
	 * To check if a file or folder exists
	 * 
	 * @param String path of file/folder
	 * @return -1 when folder exists, 1 when file exists and 0 when Path is null or does not exist
	 */
	public static int exists(String path) {
		int result = 0;
		
		if (path != null && path.length() > 0) {
			File file = new File(path);
		
			if (file.exists())	{
				if (file.isFile()) {
					result = 1;
				} else {
					result = -1;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * To check if a given emagId has been successfully downloaded
	 * 
	 * @param emagId
	 * @return true when downloaded or false when not downloaded or of it not exists
	 */
	public static boolean isEmagDownloaded(long emagId) {
		boolean result = true;
		boolean contentFolderExists = FileHelper.exists(FileHelper.getFullPath("content/" + emagId)) == -1;
		// The zip must be gone completely, neither file nor folder, to count as downloaded.
		boolean zipFileDeleted = FileHelper.exists(FileHelper.getFullPath("downloads/" + emagId + ".zip")) == 0;
		
		if (!contentFolderExists || !zipFileDeleted) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * To get the path of all files in the given folder path sorted by filename
	 * 
	 * @param pathName String
	 * @return String[] files list
	 */
	public static String[] getAllFiles(String path) {
		return getAllFiles(path, false);
	}
	
	/**
	 * To get the path of all files in the given folder path sorted by filename
	 * 
	 * @param pathName String
	 * @param fullpath Boolean, true when fullpath will be returned
	 * @return String[] files list
	 */
	public static String[] getAllFiles(String path, boolean fullpath) {
		File dir = new File(path);
		// list is null when the path is not a readable folder, and null is returned then.
		String[] list = dir.list();
		
		if (list != null && list.length > 0) {
			// Sorts in String order, so "10.jpg" comes before "2.jpg".
			Arrays.sort(list);
			
			if (fullpath) {
				String p = path.endsWith("/") ? path : path.concat("/"); // To avoid // in the path
				
				for (int i = 0; i < list.length; i++) {
					list[i] = p + list[i];
				}
			}
		}
				
		return list;
	}
	
	/**
	 * To returns a string without extension
	 * 
	 * @param String filename
	 * @return String without file extension
	 */
	public static String removeExtension(String filename) {
		String result;
		
		if (filename != null) {
			result = new String(filename);
			
			if (result.length() > 0) {
				// Cuts at the last dot, e.g. "a.tar.gz" gives "a.tar" and ".nomedia" gives "".
				int index = result.lastIndexOf(".");
				
				if (index != -1) {
					result = result.substring(0, index);
				}
			}	
		} else {
			result = null;
		}
		
		return result;
	}
	
	public static String readFileContent(String filepath) {
		String result = "";
		File file = new File(filepath);
		
		try {  
			FileInputStream fIS = new FileInputStream(file);
			BufferedReader buf = new BufferedReader(new InputStreamReader(fIS, "utf-8"), 8192);  
			String line;
			
			while ((line = buf.readLine()) != null) {
			    // readLine drops line breaks, so "a\nb" comes back as "ab".
			    result += line;
			}
			
			fIS.close();			
			buf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * To delete a folder and its content
	 * 
	 * @param File
	 */
	public static boolean deleteDirectory(File file) {		
		if (file.isDirectory()) {
			String[] children = file.list();
			
			// Stops at the first child that cannot be deleted, leaving it, the rest and the folder
			// in place.
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDirectory(new File(file, children[i]));
				
				if (!success) {
					return false;
				}
			}
		}
		
		// The directory is now empty so delete it
		return file.delete();
	}
	
	public static long getFileLength(String filepath) {
		long result = 0;
		
		if (filepath != null && filepath.length() > 0) {		
			File file = new File(filepath);
			
			if (!file.isDirectory()) {
				// Also 0 for a path that does not exist.
				result = file.length();
			}
		}
		
		return result;
	}
	
	public static String getFullPath(String relativePath) {
		String result = relativePath;
		
		// Both slashes are added, so "content/5" maps to .../files/content/5/ and "" to
		// .../files/.
		if (!result.startsWith("/")) {
			result = "/".concat(result);
		}
		
		if (!result.endsWith("/")) {
			result = result.concat("/");
		}
		
		return Environment.getExternalStorageDirectory() + "/Android/data/" + SelriNoApplication.getApplicationInstance().getPackageName() + "/files" + result;
	}
	
	public static void deleteFile(String path) {
		File file = new File(path);
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	public static void addBitmapToCache(String key, Bitmap bitmap) {
		// An existing entry is never replaced.
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
		
		if (!mDiskCache.containsKey(key)) {
			mDiskCache.put(key, bitmap);
		}
	}
	
	public static void clearMemoryCache() {
		mMemoryCache.evictAll();
	}
	
	public static Bitmap getBitmapFromCache(String key) {
		Bitmap result = mMemoryCache.get(key);
		
		if (result == null) {
			// A disk hit is not copied back into the memory cache.
			result = mDiskCache.get(key);
		}
		
		return result;
	}
	
	public static File getDiskCacheDir(Context context, String uniqueName) {
	    final String cachePath = ensureSdcardAccess() ? context.getExternalCacheDir().getPath() : context.getCacheDir().getPath();
	    
	    return new File(cachePath + File.separator + uniqueName);
	}
	
	@SuppressLint("NewApi")
	public static long getUsableSpace(File path) {
		long result = 0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			result = path.getUsableSpace();
		} else {
			StatFs stats = new StatFs(path.getPath());
			// The cast to long happens before the multiply, so large volumes don't overflow int.
			result = (long) stats.getBlockSize() * stats.getAvailableBlocks();
		}
		
		return result;
	}
}
