/*
 * Checks that a file under the app's files directory comes back unchanged through
 * LocalFileContentProvider. The file is written with FileHelper.copyAndClose and its last flag
 * true, then read through the content resolver and copied out with that flag false, and the bytes
 * must match. The provider is registered under the authority parsed from
 * Constants.PREFIX_CONTENT_LOCALFILE. The file's URI is that prefix followed by its absolute path,
 * so the provider receives the path it has to open.
 */
package com.welderel.selrino.android.contentprovider;

import static org.junit.Assert.assertArrayEquals;

import android.net.Uri;

import com.welderel.selrino.android.util.Constants;
import com.welderel.selrino.android.util.io.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalFileContentProviderTest {

	@Test
	public void servesAnInvertedEditionFileAsPlainBytes() throws Exception {
		// Without this registration the resolver would find no provider for the authority and
		// openInputStream would fail.
		Robolectric.setupContentProvider(LocalFileContentProvider.class, Uri.parse(Constants.PREFIX_CONTENT_LOCALFILE).getAuthority());
		byte[] plain = "<png bytes of an article image>".getBytes("UTF-8");
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content/101/images/img_1.png");
		file.getParentFile().mkdirs();
		FileHelper.copyAndClose(new ByteArrayInputStream(plain), new FileOutputStream(file), true);

		InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
				.openInputStream(Uri.parse(Constants.PREFIX_CONTENT_LOCALFILE + file.getAbsolutePath()));
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		FileHelper.copyAndClose(in, read, false);
		assertArrayEquals(plain, read.toByteArray());
	}
}
