package app.push.common;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import app.log.FileLogger;
import app.log.Logger;

/**
 * The push library's log, on app.log.Logger (logcat, and the file log once setDebugMode turns it
 * on).
 */
public final class DebugLog {

    public static final String TAG = "UPNS";

    public static boolean debugEnabled = false;

    private DebugLog() {
    }

    /** "Y" logs every level (see Logger.setLevel); fileLog also writes pushlog.log. */
    public static void setDebugMode(Context context, String level, boolean fileLog) {
        debugEnabled = "Y".equals(level);
        Logger.setLevel(level, context);
        if (fileLog && !FileLogger.initialized) {
            FileLogger.initialize(context, false);
        }
        Logger.fileLogEnabled = fileLog;
    }

    public static void verbose(String tag, String msg) {
        Logger.verbose(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Logger.warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        if (Logger.fileLogEnabled) {
            FileLogger.writeLog("%s \t %s", tag, msg);
        }
    }

    public static void verbose(String msg) {
        verbose(TAG, msg);
    }

    public static void debug(String msg) {
        debug(TAG, msg);
    }

    public static void info(String msg) {
        info(TAG, msg);
    }

    public static void warn(String msg) {
        warn(TAG, msg);
    }

    public static void error(String msg) {
        error(TAG, msg);
    }

    public static void error(Throwable e) {
        error(TAG, getStackTrace(e));
    }

    /** Writes straight to the file log when it is on. */
    public static void write(String msg) {
        if (Logger.fileLogEnabled) {
            FileLogger.writeLog("%s", msg);
        }
    }

    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }

    /** Logs the exception and returns its text, as the error reporters take it. */
    public static String logException(Throwable e) {
        String text = getStackTrace(e);
        error(TAG, text);
        return text;
    }

    /** Logs the message and returns it, as the error reporters take it. */
    public static String createException(String msg) {
        error(TAG, msg);
        return msg;
    }
}
