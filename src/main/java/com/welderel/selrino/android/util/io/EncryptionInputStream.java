/*
 * Input stream that flips every bit of each byte it reads, in both single-byte and buffer reads.
 */
package com.welderel.selrino.android.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads back what FileHelper.copy(..., true) wrote: every byte is inverted again while reading.
 */
public class EncryptionInputStream extends FilterInputStream {

	public EncryptionInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// The mask keeps results in 0 to 255, so a read 0x00 gives 255 and -1 still means end of
		// stream.
		return b == -1 ? -1 : (~b) & 0xff;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		int read = super.read(buffer, offset, count);
		// When read is -1 the loop does not run and the end is passed on unchanged.
		for (int i = offset; i < offset + read; i++) {
			buffer[i] = (byte) ~buffer[i];
		}
		return read;
	}
}
