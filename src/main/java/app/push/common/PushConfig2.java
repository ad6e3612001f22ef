package app.push.common;

/**
 * The push connection's timing settings.
 */
public final class PushConfig2 {

    /** The pref key of the restart interval, in seconds. */
    public static final String RESTART_INTERVAL = "RESTART_INTERVAL";
    /** Seconds between keep-alive restarts when the config gives none. */
    public static final int DEFAULT_RESTART_INTERVAL = 60;
    /** The restart interval in use, in ms. */
    public static int restartInterval = DEFAULT_RESTART_INTERVAL * 1000;

    /** Reconnect delays in ms, rising with each failed try. */
    public static final long DEFAULT_RETRY_INTERVAL = 10 * 1000L;
    public static final long DEFAULT_RETRY_INTERVAL_02 = 30 * 1000L;
    public static final long DEFAULT_RETRY_INTERVAL_03 = 60 * 1000L;

    /** Upper bounds in ms of the random wait before asking for another broker, rising with each try. */
    public static final int DEFAULT_RETRY_REALLOC_INTERVAL = 5 * 1000;
    public static final int DEFAULT_RETRY_REALLOC_INTERVAL02 = 15 * 1000;
    public static final int DEFAULT_RETRY_REALLOC_INTERVAL03 = 30 * 1000;

    /** How often a failed registration is tried again: "auto" or a number. */
    public static String retryRegistCount = "auto";

    private PushConfig2() {
    }
}
