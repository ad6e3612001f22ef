/*
 * Checks runtime permissions against the application context held by GlobalRef.
 */
package permission;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import org.dalnoza.app.disastersafety.main.GlobalRef;

/**
 * Whether the app holds runtime permissions.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * Stops at the first permission not granted. An empty argument list returns true.
     * GlobalRef.onCreate must have run first so the context is set.
     */
    public static boolean isGranted(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(GlobalRef.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
