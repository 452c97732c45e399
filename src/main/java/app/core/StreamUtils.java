package app.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    /** Reads all bytes from the stream, discarding them, and then closes the stream. */
    public static void drain(InputStream input) {
        // Reads in 32 KB chunks; the bytes are discarded.
        byte[] buffer = new byte[32 * 1024];
        try {
            while (input.read(buffer, 0, buffer.length) != -1) {
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(input);
        }
    }

    public static boolean copyStream(InputStream input, OutputStream output, CopyCallback callback, int bufferSize)
            throws IOException {
        // available() is only an estimate. A value of 0 or less falls back to an assumed 500 KB
        // total, which is used only for the callback's progress figures.
        int size = input.available();
        if (size <= 0) {
            size = 500 * 1024;
        }
        byte[] buffer = new byte[bufferSize];
        // The callback sees 0 first. Declining here always stops the copy, since 0% is below 75%.
        if (shouldStopCopy(callback, 0, size)) {
            return false;
        }
        int total = 0;
        // Neither stream is closed here, and a stopped copy returns false without flushing.
        for (int result = -1; (result = input.read(buffer, 0, buffer.length)) != -1;) {
            output.write(buffer, 0, result);
            total += result;

            if (shouldStopCopy(callback, total, size)) {
                return false;
            }
        }

        output.flush();

        return true;
    }

    /** Closes the closeable and ignores any exception thrown. Does nothing if closeable is null. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean shouldStopCopy(CopyCallback callback, int totalBytesRead, int length) {
        if (callback != null && !callback.shouldContinue(totalBytesRead, length)) {
            // Stop only while less than 75% has been copied
            if (totalBytesRead * 100 / length < 75) {
                return true;
            }
        }
        return false;
    }

    public static interface CopyCallback {

        /**
         * Called before copying and after each written chunk; returning false may stop the copy.
         */
        public boolean shouldContinue(int current, int total);
    }
}
