package app.push.register;

import android.content.Context;

import app.push.common.DebugLog;

/**
 * The push library's error report in debug mode: each report goes to the push log and its file.
 */
public class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance(Context context) {
        return instance;
    }

    public void report(String message) {
        DebugLog.error(message);
        DebugLog.write(message);
    }
}
