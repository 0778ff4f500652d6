/*
 * Round-trips 5000 bytes: FileHelper.copy, with its flag set, writes a transformed copy, and
 * EncryptionInputStream must give back exactly the original bytes.
 */
package com.welderel.selrino.android.util.io;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionInputStreamTest {

	@Test
	public void readsBackWhatFileHelperCopyInverted() throws Exception {
		byte[] plain = new byte[5000];
		for (int i = 0; i < plain.length; i++) {
			// The cast keeps the low 8 bits, so the pattern wraps: i = 37 gives 259, stored as 3.
			plain[i] = (byte) (i * 7);
		}
		ByteArrayOutputStream inverted = new ByteArrayOutputStream();
		FileHelper.copy(new ByteArrayInputStream(plain), inverted, true);

		ByteArrayOutputStream read = new ByteArrayOutputStream();
		EncryptionInputStream in = new EncryptionInputStream(new ByteArrayInputStream(inverted.toByteArray()));
		// One single-byte read comes before the array reads, so both read methods are checked.
		read.write(in.read());
		byte[] buffer = new byte[333];
		// After the first byte, 4999 bytes remain: fifteen full 333-byte reads cover 4995, then a
		// read of 4, then -1.
		for (int n; (n = in.read(buffer, 0, buffer.length)) != -1;) {
			read.write(buffer, 0, n);
		}
		assertArrayEquals(plain, read.toByteArray());
	}
}
