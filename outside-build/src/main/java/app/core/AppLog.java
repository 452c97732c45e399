/*
 * Routes formatted messages to the Android log under the image loader's tag. Each public level
 * method hands its priority to printLog, which drops everything while logging is disabled, formats
 * only when arguments are given, and appends the stack trace for a throwable. Verbose messages
 * also depend on a separate flag that setVerboseEnabled switches at runtime.
 */
package app.core;

import android.util.Log;

import app.loader.ImageLoader;

public final class AppLog {
    private static volatile boolean loggingEnabled = true;
    private static volatile boolean verboseEnabled;

    public static void logVerbose(String msg, Object... args) {
        if (verboseEnabled) {
            printLog(Log.DEBUG, null, msg, args);
        }
    }

    public static void logError(String msg, Object... args) {
        printLog(Log.ERROR, null, msg, args);
    }

    public static void logThrowable(Throwable throwable) {
        printLog(Log.ERROR, throwable, null);
    }

    public static void logInfo(String msg, Object... args) {
        printLog(Log.INFO, null, msg, args);
    }

    private static void printLog(int priority, Throwable throwable, String msg, Object... args) {
        if (!loggingEnabled) {
            return;
        }
        // Formatting only when arguments are given lets a message with a literal percent sign pass
        // through unchanged when nothing follows it.
        if (args.length > 0) {
            msg = String.format(msg, args);
        }

        if (throwable != null) {
            if (msg == null) {
                msg = throwable.getMessage();
            }
            msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(throwable));
        }
        Log.println(priority, ImageLoader.TAG, msg);
    }

    public static void logWarning(String msg, Object... args) {
        printLog(Log.WARN, null, msg, args);
    }

    public static void setVerboseEnabled(boolean enable) {
        verboseEnabled = enable;
    }
}
