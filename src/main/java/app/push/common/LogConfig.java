package app.push.common;

/**
 * The push library's log under the name the connection classes use: see DebugLog.
 */
public final class LogConfig extends DebugLog {
}
