package device;

import android.content.Context;
import android.provider.Settings;

import androidx.startup.InitializationProvider;

import org.robolectric.Robolectric;

/** What a device has before the app runs and Robolectric leaves out: an ANDROID_ID and the app's start-up provider run. */
public final class DeviceSetup {
    private DeviceSetup() {
    }

    public static void prepare(Context context) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }
}
