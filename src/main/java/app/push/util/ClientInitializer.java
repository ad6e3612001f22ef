/*
 * Drives the push client's lifecycle through static calls: init prepares the ConnectionManager
 * singleton, start reads that same singleton's config, passes it to UPNSJobService and schedules
 * recurring work, and stop undoes both.
 */
package app.push.util;

import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import app.push.manager.ConnectionManager;
import m.client.push.library.service.UPNSConnectService;
import m.client.push.library.service.UPNSJobService;
import pushutil.PushBootstrap;

/**
 * Starts and stops the UPNS client: the broker connection (UPNSJobService), its keep-alive work
 * (UPNSListenableWork) and the foreground service that keeps the process alive.
 */
public final class ClientInitializer {

    private ClientInitializer() {
    }

    public static void init(Context context) {
        ConnectionManager.getInstance().initialize(context);
    }

    public static void start(Context context) {
        // The config rides as the extra push_config_info on an Intent that names no component; the
        // Intent is handed to actionStart, not started as a service.
        Intent data = new Intent().putExtra("push_config_info", ConnectionManager.getInstance().getConfig(context));
        UPNSJobService.getInstance().actionStart(context, data);
        PushBootstrap.scheduleWork(context);
    }

    public static void stop(Context context) {
        UPNSJobService.stop();
        WorkManager.getInstance(context).cancelUniqueWork(PushBootstrap.WORK_NAME);
        // The stop action goes to UPNSConnectService only while UPNSJobService still reports
        // itself started after the stop call above.
        if (UPNSJobService.getInstance().isStarted()) {
            context.startService(new Intent(context, UPNSConnectService.class).setAction("ACTION_UPNS_STOP"));
        }
    }
}
