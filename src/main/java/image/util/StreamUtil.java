/*
 * Stream helpers for quiet closing, draining to the end of a stream, and buffered copying with a
 * progress callback that may stop the copy.
 */
package image.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
	public static interface CopyCallback {
		boolean shouldContinue(int curProgress, int totalProgress);
	}

	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The progress total comes from available(), or 500 KB (512000 bytes) when that reports
	 * nothing, so progress can pass 100%. Returns false if aborted, before any flush, and neither
	 * stream is closed here.
	 */
	public static boolean copyStream(InputStream in, OutputStream os, CopyCallback callback, int bufferSize) throws IOException {
		int size = in.available();
		if (size <= 0) {
			size = 500 * 1024;
		}
		byte[] buf = new byte[bufferSize];
		int copied = 0;

		if (shouldAbort(callback, copied, size))
			return false;

		int read;
		while ((read = in.read(buf, 0, buf.length)) != -1) {
			os.write(buf, 0, read);
			copied += read;

			if (shouldAbort(callback, copied, size))
				return false;
		}
		os.flush();

		return true;
	}

	/**
	 * Reads until the end of the stream, ignoring read errors, and closes the stream in every
	 * case.
	 */
	public static void drain(InputStream in) {
		try {
			byte[] b = new byte[32 * 1024];
			while (true) {
				if (in.read(b, 0, b.length) == -1)
					break;
			}
		} catch (IOException e) {
		} finally {
			closeQuietly(in);
		}
	}

	// Aborts only when the callback declines and less than 75% has been copied.
	private static boolean shouldAbort(CopyCallback callback, int copied, int size) {
		return callback != null && !callback.shouldContinue(copied, size) && (copied * 100 / size) < 75;
	}
}
