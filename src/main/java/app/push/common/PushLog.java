package app.push.common;

/**
 * The push library's log under the name most of its classes use: see DebugLog.
 */
public final class PushLog extends DebugLog {
}
