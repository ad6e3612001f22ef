package app.util;

import android.content.Context;

import prefs.AppPrefs;

/**
 * App-wide helpers for the FCM token.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** Keeps the new token; device registration sends it as pushId. */
    public static void updateFcmToken(Context context, String token) {
        AppPrefs.setPushId(context, token);
    }
}
