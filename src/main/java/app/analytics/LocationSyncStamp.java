package app.analytics;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time (yyyyMMddHHmmss) of the last location-list sync, sent back as lastUpdated so that
 * the server answers with what changed since. Null before the first sync.
 */
public class LocationSyncStamp {

    private static final String KEY = "locationListUpdated";

    private final SharedPreferences prefs;

    public LocationSyncStamp(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("DeviceIdHelper", Context.MODE_PRIVATE);
    }

    public void saveTimestamp(String timestamp) {
        prefs.edit().putString(KEY, timestamp).apply();
    }

    public String getTimestamp() {
        return prefs.getString(KEY, null);
    }
}
