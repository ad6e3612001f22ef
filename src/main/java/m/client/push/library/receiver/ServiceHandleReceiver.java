/*
 * Starts and stops the push client in response to system events and package-scoped control
 * broadcasts, keeping the stopped state in the stored boolean UPNS_STOP. onReceive first reads the
 * push config and that flag. A missing config, or an empty or "GCM" push type, stops the client
 * and returns whatever the action is. Otherwise the action picks a branch: boot, package
 * replacement and screen events start the client unless it is stopped, START and STOP set the
 * flag, and RESTART forwards a reconnect or reallocate to UPNSJobService.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import m.client.push.library.service.UPNSJobService;

import app.push.manager.ConnectionManager;

import app.push.common.DebugLog;
import app.push.common.PushConfig;
import app.push.common.PushConfig2;

import app.push.util.ClientInitializer;
import app.push.util.PushUtils;

public class ServiceHandleReceiver extends BroadcastReceiver {
	
    private static final String UPNS_STOP = "UPNS_STOP";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PushConfig config = ConnectionManager.getInstance().getConfig(context);
		// Read once at entry, so the branches below act on the state from before this broadcast
		// even when they rewrite the flag.
		boolean isStop = PushUtils.getStoredBoolean(UPNS_STOP, context, false);
        DebugLog.verbose(intent.getStringExtra("LOCAL_BROADCAST"));
        try {
			DebugLog.info(intent.getAction());
		}catch(Exception ex){}

        // Every path in this block returns. The flag is set and the client stopped, and a
        // STOP_PUSHSERVICE action only repeats both.
        if (config == null || TextUtils.isEmpty(config.getPushType()) || config.getPushType().equals("GCM")) {
			try {
				DebugLog.info((config == null ? "info null" : "info : not null"));
				if (config != null) {
					DebugLog.info(config.getPushType());
				}
				PushUtils.putBooleanStorage(UPNS_STOP, true, context);
				ClientInitializer.stop(context);
			}catch(Exception ex){}

			if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
				DebugLog.info("[ServiceHandleReceiver] Stop Intent received!");
                ClientInitializer.stop(context);
				PushUtils.putBooleanStorage(UPNS_STOP, true, context);
				return;
			}
			return;
        }
		int restartInterval;
		int maxRestartInterval;
        // A missing or non-integer value falls back to PushConfig2.DEFAULT_RESTART_INTERVAL.
        try {
            restartInterval = Integer.parseInt(config.getRestartInterval());
        } catch (Exception e) {
            restartInterval = PushConfig2.DEFAULT_RESTART_INTERVAL;
        }
        // For example, "30" gives 30 and a maximum of 90. Both values are only logged below.
        maxRestartInterval = restartInterval + 60;
        
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) //
                || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			DebugLog.info(ServiceHandleReceiver.class.getSimpleName(), "[ServiceHandleReceiver] BOOT_COMPLETED Intent received!");

			if (isStop) {
                ClientInitializer.stop(context);
			}else {
                // Boot and package replacement are the only events that also start UPNSJobService.
                // They clear the stop flag only when it was not set.
                UPNSJobService.getInstance().actionStart(context, intent);
				ClientInitializer.start(context);
				PushUtils.putBooleanStorage(UPNS_STOP, false, context);

				DebugLog.info("restart interval : " + restartInterval);
				DebugLog.info("max restart interval : " + maxRestartInterval);
			}
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)//
                || intent.getAction().equals(Intent.ACTION_SCREEN_OFF)//
                || intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Screen and unlock events never change the flag. They only start the client when it
			// is not stopped.
			if (isStop) {
				DebugLog.warn("service stop");
			} else {
                ClientInitializer.start(context);
			}
		} else if (intent.getAction().equals(context.getPackageName() + ".START_PUSHSERVICE")) {
            // An explicit start ignores the stored flag and clears it, which lets the boot and
            // screen branches start the client again.
            ClientInitializer.start(context);
			DebugLog.info("restart interval : " + restartInterval);
			DebugLog.info("max restart interval : " + maxRestartInterval);
			PushUtils.putBooleanStorage(UPNS_STOP, false, context);
		} else if (intent.getAction().equals(context.getPackageName() + ".STOP_PUSHSERVICE")) {
			DebugLog.info("[ServiceHandleReceiver] Stop Intent received!");
            ClientInitializer.stop(context);
            DebugLog.info(".STOP_PUSHSERVICE");
			PushUtils.putBooleanStorage(UPNS_STOP, true, context);
			DebugLog.info("UPNSJobSerive stop");
		} else if (intent.getAction().equals(context.getPackageName() + ".RESTART_PUSHSERVICE")) {
			DebugLog.info("[ServiceHandleReceiver] Reconnect Intent received!");
			if (isStop) {
                ClientInitializer.stop(context);
                DebugLog.verbose("upns_stop");
			} else {
				// The sub-command comes from the "ACTION" extra. An empty value or
				// ".KEEPALIVE_PUSHSERVICE" does nothing.
				String extraBundle = intent.getExtras().getString("ACTION");
				if (!TextUtils.isEmpty(extraBundle)) {
					DebugLog.info("ServiceHandleReceiver", "[extra] " + extraBundle);
					if (extraBundle.equals(".RESTART_PUSHSERVICE")) {
						UPNSJobService.getInstance().actionReconnectNow(context);
					} else if (extraBundle.equals(".KEEPALIVE_PUSHSERVICE")) {
						// keep-alive needs no action here
					} else if (extraBundle.equals(".REALLOCATE_PUSHSERVICE")) {
						UPNSJobService.getInstance().actionReallocate(context);
					}
				}
			}
		}
    }

}
