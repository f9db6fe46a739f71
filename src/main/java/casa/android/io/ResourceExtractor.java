package casa.android.io;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class ResourceExtractor {

	private ResourceExtractor() {
	}

	/**
	 * Copies a raw resource byte for byte to a file, replacing the file if it exists. The
	 * directory of the file must exist.
	 */
	public static void copyFile(Context context, String destinationPath, int rawResId)
			throws IOException {
		InputStream in = context.getResources().openRawResource(rawResId);
		OutputStream out = null;
		try {
			out = new FileOutputStream(destinationPath);
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at end of stream; the test on > 0 also ends the loop on a zero-byte
			// read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			// in is opened before the try, so it is closed even when the output file cannot be
			// created; out is still null then.
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}
}
