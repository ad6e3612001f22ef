package app.util;

/**
 * The channel ids ("ch_id") of DR alerts: the urgent channel, and the range of the safety channels.
 */
abstract public class AlertChannels {

    public static String URGENT_CHANNEL = "4371";
    public static String FIRST_SAFETY_CHANNEL = "4372";
    public static String LAST_SAFETY_CHANNEL = "7373";

}
