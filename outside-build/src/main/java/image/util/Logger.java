/*
 * Static wrapper over Android logging with one shared tag, where every level goes through one
 * formatting path and debug output is gated by a switch set through setDebugEnabled.
 */
package image.util;

import android.util.Log;

import state.AppStateManager;

public final class Logger {
    /**
     * Volatile so a change made on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean debugEnabled;
    private static volatile boolean loggingEnabled = true;

    public static void debug(String msg, Object... args) {
        if (debugEnabled) {
            println(Log.DEBUG, null, msg, args);
        }
    }

    public static void error(String msg, Object... args) {
        println(Log.ERROR, null, msg, args);
    }

    public static void logThrowable(Throwable t){
    	println(Log.ERROR, t, null);
    }
    
    public static void info(String msg, Object... args) {
        println(Log.INFO, null, msg, args);
    }

    private static void println(int priority, Throwable t, String msg, Object... args) {
        if (!loggingEnabled)
            return;

        // Formats only when arguments are given, so a message containing % with no arguments is
        // logged as it is.
        if (args.length > 0) {
            msg = String.format(msg, args);
        }

        // With no message, the throwable's own message is used, and the stack trace follows on a
        // new line.
        if (t != null) {
            if(msg == null){
            	msg = t.getMessage();
            }
            msg = String.format("%1$s\n%2$s", msg, Log.getStackTraceString(t));
        }

        Log.println(priority, AppStateManager.TAG, msg);
    }

    public static void warn(String msg, Object... args) {
        println(Log.WARN, null, msg, args);
    }

    public static void setDebugEnabled(boolean debugEnabled){
    	Logger.debugEnabled = debugEnabled;
    }
}
