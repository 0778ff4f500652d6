/*
 * Null-safe check: true for null or a zero-length string.
 */
package com.welderel.selrino.android.util;

public class StringHelper {

	public static boolean isEmpty(String string) {
		return string == null || string.length() == 0;
	}
}
