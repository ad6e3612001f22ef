/*
 * Wraps one private SharedPreferences file with a typed getter and setter per setting. Each public
 * pair goes through three overloaded get/put helpers (boolean, int, String), which fix the key's
 * type and its default. Any Context works, because the helpers always reach the file through the
 * application context.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings over one SharedPreferences file.
 */
public final class AppPrefs {

    private static final String FILE = "AppPrefs";

    /** Disaster push consent. */
    private static final String PUSH = "push";
    /**
     * Weather push consent; off until set, separately from the disaster push flag.
     */
    private static final String WEATHER_PUSH = "weatherPush";
    /** Current-location (base station) alerts. */
    private static final String RECEIVE_LOCATION = "receiveLocation";
    /** Background-location notice accepted. */
    private static final String BACKGROUND_LOCATION = "backgroundLocation";
    /** The "don't show again" box of the connect dialog. */
    private static final String CONNECTED = "connected";
    /** Alert popup (also what speech and the overlay permission go by). */
    private static final String POPUP = "popup";
    /** Seconds a popup stays open; 0 = until closed. */
    private static final String POPUP_TIME = "popupTime";
    /** Notifications allowed. */
    private static final String NOTIFICATION = "notification";
    /**
     * An int key written by setNotificationId.
     */
    private static final String NOTIFICATION_ID = "notificationId";
    /**
     * A first-run flag that reads true until set to false, beside a separate flag that
     * setFirstRunDone writes.
     */
    private static final String FIRST_RUN = "firstRun";
    private static final String FIRST_RUN_DONE = "firstRunDone";
    /** -1 none, 0 nationwide, 1 interest areas. */
    private static final String LOCATION_MODE = "locationMode";
    /**
     * Sound and the two vibration keys all default to true.
     */
    private static final String SOUND = "sound";
    private static final String VIBRATION_SWITCH = "vibrationSwitch";
    private static final String VIBRATION = "vibration";
    /**
     * Speech itself defaults to off, as do its silent-mode and vibrate-mode variants below.
     */
    private static final String TTS = "tts";
    /** Speech in silent mode. */
    private static final String TTS_IN_MUTE = "ttsInMute";
    /** Speech in vibrate mode. */
    private static final String TTS_IN_VIBRATE = "ttsInVibrate";
    /** 0 small, 1 normal, 2 large. */
    private static final String TEXT_SIZE = "textSize";
    /**
     * Index of the chosen push sound; 0 when none has been saved.
     */
    private static final String PUSH_SOUND = "pushSound";
    /** Urgent alerts. */
    private static final String URGENT = "urgent";
    /** Safety alerts. */
    private static final String SAFE = "safe";
    /** The emergency notice not to show again. */
    private static final String SAVED_SEQ = "savedSeq";
    /** The day the media popup was hidden. */
    private static final String HIDE_DATE = "hideDate";
    /**
     * Stored as an int; getSavedAppVersion uses Integer.MIN_VALUE to mean nothing has been saved.
     */
    private static final String APP_VERSION = "appVersion";
    /** The FCM token. */
    private static final String PUSH_ID = "pushId";
    /**
     * Phone number, "" by default, with the SMS authentication flag beside it.
     */
    private static final String PHONE_NUMBER = "phoneNumber";
    private static final String SMS_AUTHENTICATED = "smsAuthenticated";
    /**
     * A String key for the toolbar image URL.
     */
    private static final String TOOLBAR_IMAGE_URL = "toolbarImageUrl";
    private static final String GEOLOCATION = "geolocation";
    /**
     * The only key stored as a long (milliseconds since the epoch), written by recordResume.
     */
    private static final String LAST_RESUME = "lastResume";
    /**
     * A prefix only: the three popup options are stored under popupOption1, popupOption2 and
     * popupOption3.
     */
    private static final String POPUP_OPTION = "popupOption";

    private AppPrefs() {
    }

    /**
     * Always opened through the application context, so every caller shares one file. MODE_PRIVATE
     * keeps it to this app.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Each key must be read with the same type it was written with; SharedPreferences throws
     * ClassCastException when a key holds a different type.
     */
    private static boolean get(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    private static void put(Context context, String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // get right after a put sees the new value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    private static int get(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    private static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    private static String get(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static void put(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * Consents and most feature flags default to false until the user sets them.
     */
    public static boolean isPushAgreed(Context c) { return get(c, PUSH, false); }
    public static void setPushAgreed(Context c, boolean v) { put(c, PUSH, v); }

    public static boolean isWeatherPushAgreed(Context c) { return get(c, WEATHER_PUSH, false); }
    public static void setWeatherPushAgreed(Context c, boolean v) { put(c, WEATHER_PUSH, v); }

    public static boolean isReceiveLocation(Context c) { return get(c, RECEIVE_LOCATION, false); }
    public static void setReceiveLocation(Context c, boolean v) { put(c, RECEIVE_LOCATION, v); }

    public static boolean isBackgroundLocationAllowed(Context c) { return get(c, BACKGROUND_LOCATION, false); }
    public static void setBackgroundLocationAllowed(Context c, boolean v) { put(c, BACKGROUND_LOCATION, v); }

    public static boolean isConnected(Context c) { return get(c, CONNECTED, false); }
    public static void setConnected(Context c, boolean v) { put(c, CONNECTED, v); }

    public static boolean isPopupEnabled(Context c) { return get(c, POPUP, false); }
    public static void setPopupEnabled(Context c, boolean v) { put(c, POPUP, v); }

    /**
     * Defaults to 0, which keeps the popup open until it is closed.
     */
    public static int getPopupTime(Context c) { return get(c, POPUP_TIME, 0); }
    public static void setPopupTime(Context c, int v) { put(c, POPUP_TIME, v); }

    /**
     * String concatenation builds the key, e.g. POPUP_OPTION + 1 gives "popupOption1".
     */
    public static void setFirstPopupOption(Context c, boolean v) { put(c, POPUP_OPTION + 1, v); }
    public static void setSecondPopupOption(Context c, boolean v) { put(c, POPUP_OPTION + 2, v); }
    public static void setThirdPopupOption(Context c, boolean v) { put(c, POPUP_OPTION + 3, v); }

    public static boolean isNotificationEnabled(Context c) { return get(c, NOTIFICATION, false); }
    public static void setNotificationEnabled(Context c, boolean v) { put(c, NOTIFICATION, v); }
    public static void setNotificationId(Context c, int v) { put(c, NOTIFICATION_ID, v); }

    /**
     * True on a fresh install, and stays true until setFirstRun(false) is saved.
     */
    public static boolean isFirstRun(Context c) { return get(c, FIRST_RUN, true); }
    /**
     * The argument must not be null, because the Boolean is unboxed to call the boolean put.
     */
    public static void setFirstRun(Context c, Boolean v) { put(c, FIRST_RUN, v); }
    public static void setFirstRunDone(Context c, Boolean v) { put(c, FIRST_RUN_DONE, v); }

    /**
     * With no saved value, the mode reads as 0, the nationwide mode.
     */
    public static int getLocationMode(Context c) { return get(c, LOCATION_MODE, 0); }
    public static void setLocationMode(Context c, int v) { put(c, LOCATION_MODE, v); }

    public static boolean isSoundEnabled(Context c) { return get(c, SOUND, true); }
    public static void setSoundEnabled(Context c, boolean v) { put(c, SOUND, v); }
    public static boolean isVibrationSwitchEnabled(Context c) { return get(c, VIBRATION_SWITCH, true); }
    public static void setVibrationSwitchEnabled(Context c, boolean v) { put(c, VIBRATION_SWITCH, v); }
    public static boolean isVibrationEnabled(Context c) { return get(c, VIBRATION, true); }
    public static void setVibrationEnabled(Context c, boolean v) { put(c, VIBRATION, v); }

    public static boolean isTtsEnabled(Context c) { return get(c, TTS, false); }
    public static void setTtsEnabled(Context c, boolean v) { put(c, TTS, v); }
    public static boolean isWhileMuteTtsEnabled(Context c) { return get(c, TTS_IN_MUTE, false); }
    public static void setWhileMuteTtsEnabled(Context c, boolean v) { put(c, TTS_IN_MUTE, v); }
    public static boolean isVibTtsEnabled(Context c) { return get(c, TTS_IN_VIBRATE, false); }
    public static void setVibTtsEnabled(Context c, boolean v) { put(c, TTS_IN_VIBRATE, v); }

    /**
     * Defaults to 1, the normal size.
     */
    public static int getTextSizeIndex(Context c) { return get(c, TEXT_SIZE, 1); }
    public static void setTextSizeIndex(Context c, int v) { put(c, TEXT_SIZE, v); }
    public static int getPushSoundIndex(Context c) { return get(c, PUSH_SOUND, 0); }
    public static void setPushSoundIndex(Context c, int v) { put(c, PUSH_SOUND, v); }

    /**
     * Urgent and safety alerts both default to on.
     */
    public static boolean isUrgentEnabled(Context c) { return get(c, URGENT, true); }
    public static void setUrgentEnabled(Context c, boolean v) { put(c, URGENT, v); }
    public static boolean isSafeEnabled(Context c) { return get(c, SAFE, true); }
    public static void setSafeEnabled(Context c, boolean v) { put(c, SAFE, v); }

    /** Never null: "" when nothing is saved or the saved key was cleared. */
    public static String getSavedSeq(Context c) { return get(c, SAVED_SEQ, ""); }
    /**
     * A null seq is stored as "", which keeps getSavedSeq free of null.
     */
    public static void saveKey(Context c, String seq) { put(c, SAVED_SEQ, seq == null ? "" : seq); }

    public static String getHideDate(Context c) { return get(c, HIDE_DATE, ""); }
    /**
     * SharedPreferences treats a null String like a removal, so saving null makes getHideDate
     * return "" again.
     */
    public static void saveHideDate(Context c, String date) { put(c, HIDE_DATE, date); }

    /**
     * Integer.MIN_VALUE means no version has been saved yet, since no real saved version can be
     * that value.
     */
    public static int getSavedAppVersion(Context c) { return get(c, APP_VERSION, Integer.MIN_VALUE); }
    public static void setSavedAppVersion(Context c, int v) { put(c, APP_VERSION, v); }

    /**
     * Returns null, not "", until a token is stored.
     */
    public static String getPushId(Context c) { return get(c, PUSH_ID, null); }
    public static void setPushId(Context c, String token) { put(c, PUSH_ID, token); }

    public static String getPhoneNumber(Context c) { return get(c, PHONE_NUMBER, ""); }
    public static void setPhoneNumber(Context c, String v) { put(c, PHONE_NUMBER, v); }
    public static void setSmsAuthenticated(Context c, boolean v) { put(c, SMS_AUTHENTICATED, v); }

    public static void saveToolbarImageUrl(Context c, String url) { put(c, TOOLBAR_IMAGE_URL, url); }
    /**
     * Defaults to true; nothing in this class writes this key.
     */
    public static boolean isGeolocationEnabled(Context c) { return get(c, GEOLOCATION, true); }

    public static void recordResume(Context c) {
        // Keeps the wall-clock time of the latest resume in milliseconds.
        prefs(c).edit().putLong(LAST_RESUME, System.currentTimeMillis()).apply();
    }
}
