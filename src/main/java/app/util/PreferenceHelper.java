package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static getters and setters over the one SharedPreferences file named after the app's package,
 * opened in private mode on each call. Reads return the given default, or null for strings, when
 * the key is absent. Writes use commit, which saves synchronously before returning, and its
 * success result is dropped.
 */
public abstract class PreferenceHelper {
    public static String getStringPref(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        return preferences.getString(key, null);
    }

    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        // Reading a key stored under another type, such as a string, makes the platform throw
        // ClassCastException.
        return preferences.getInt(key, defaultValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Passing null as value removes the key, after which getStringPref returns null.
     */
    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(key, value);
        editor.commit();
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt(key, value);
        editor.commit();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }
}
