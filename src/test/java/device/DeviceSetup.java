package device;

import android.content.Context;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.InitializationProvider;

import java.lang.reflect.Field;

import org.dalnoza.app.disastersafety.main.GlobalRef;
import org.dalnoza.app.disastersafety.model.NotificationDatabase;
import org.dalnoza.app.disastersafety.model.NotificationRepository;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import app.db.DbUtils;
import app.location.LocationDatabase;
import app.push.UpnsMessageCallback;
import app.push.util.PushUtils;
import m.client.push.library.service.UPNSJobService;
import push.PushManager;
import push.PushManager2;

/**
 * What a device has before the app runs and Robolectric leaves out: an ANDROID_ID, the app's start-up provider run,
 * and a fresh process (no local broadcast manager, push receivers or open databases left from an earlier test in this JVM).
 */
public final class DeviceSetup {
    private DeviceSetup() {
    }

    public static void prepare(Context context) throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PushUtils.localReceivers.clear();
        PushUtils.receiversMap.clear();
        PushUtils.cachedValues.clear();
        PushManager2.instance = null;
        PushManager.getInstance().reset();
        UPNSJobService.lastConnectTime = 0;
        UpnsMessageCallback.lastSeqNo = "";
        LocationDatabase.instance = null;
        DbUtils.instance = null;
        ReflectionHelpers.setStaticField(NotificationDatabase.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(NotificationRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(GlobalRef.class, "previousActivity", "");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Robolectric.setupContentProvider(InitializationProvider.class, context.getPackageName() + ".androidx-startup");
    }
}
