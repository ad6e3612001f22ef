/*
 * Runs a foreground service whose state is mirrored into the started and foreground flags of the
 * UPNSJobService singleton. onCreate and the restart action start the notification only while the
 * started flag is false. The stop actions and the delayed stop end the service only while it is
 * true, and onDestroy clears both flags. Every start command first posts a foreground notification
 * with id 1, then acts on the intent's action string. NotificationHelper builds a
 * minimal-importance channel named after the app and a notification with a 1x1 bitmap icon.
 */
package m.client.push.library.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;


import app.push.common.DebugLog;


import app.push.util.PushUtils;

public class UPNSConnectService extends Service {

    /**
     * On O and above the foreground notification is removed before the service stops itself; below
     * O only stopSelf is called.
     */
    public final void stopForegroundAndSelf() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            stopForeground(STOP_FOREGROUND_REMOVE); // require api level 24+
            stopSelf();
        } else {
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.debug("Inside onCreate() API");

        // Only a service not yet marked started posts the notification and sets both flags;
        // otherwise onCreate only logs.
        if (!UPNSJobService.getInstance().isStarted()) {
            DebugLog.info("start service");
            UPNSJobService.getInstance().setStarted(true, this);
            // O and above post the foreground notification on a channel, which they require.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //noinspection deprecation
                NotificationHelper.startForegroundNotification(this);
            } else {
                // Below O the notification has no channel and an empty title, and is posted under
                // the same id 1 the helper uses.
                Notification.Builder builder = new Notification.Builder(this);
                builder.setContentTitle("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                }
                this.startForeground(1, builder.getNotification());
            }
            UPNSJobService.getInstance().setForegroundStarted(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.verbose("inside onDestroy() API");
        // Clearing both flags lets the next onCreate or restart action post the foreground
        // notification again.
        UPNSJobService.getInstance().setStarted(false, this);
        UPNSJobService.getInstance().setForegroundStarted(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.verbose(intent.getAction());

        // Runs on every start command before the action is read, so the service is in the
        // foreground even when that action then stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //noinspection deprecation
            NotificationHelper.startForegroundNotification(this);
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder.setContentTitle("");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            this.startForeground(1, builder.getNotification());
        }
        //foreground service 종료
        if (intent.getAction().contains(".ACTION_FOREGROUND_STOP")) {
            // Uses contains rather than equals, so an action such as a package-prefixed name
            // ending in .ACTION_FOREGROUND_STOP also stops the service; the other actions must
            // match exactly.
            if (UPNSJobService.getInstance().isStarted()) {
                stopForegroundAndSelf();
            }
            //foreground service를 재시작
        } else if (intent.getAction().equals(".RESTART_PUSHSERVICE")) {
            if (!UPNSJobService.getInstance().isStarted()) {
                DebugLog.info("start service");
                UPNSJobService.getInstance().setStarted(true, this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    NotificationHelper.startForegroundNotification(this);
                } else {
                    Notification.Builder builder = new Notification.Builder(this);
                    builder.setContentTitle("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
                    }
                    this.startForeground(1, builder.getNotification());
                }
                UPNSJobService.getInstance().setForegroundStarted(true);
            }
            // The restarted service is kept only for a bounded time: after default_time
            // milliseconds, 15000 (15 s) unless a value is stored under
            // KEY_FOREGROUND_SERVICE_RUN_TIME, the main-thread handler stops it if it is still
            // started.
            Handler handler = new Handler(Looper.getMainLooper());
            int default_time = 15000;
            try {
                // If reading the stored value throws, the 15000 ms default is kept.
                default_time = PushUtils.getStoredInt("KEY_FOREGROUND_SERVICE_RUN_TIME", this, default_time);
            } catch (Exception ignored) {
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //동작중일 경우 종료, 종료되어있으면 스킵
                    if (UPNSJobService.getInstance().isStarted()) {
                        stopForegroundAndSelf();
                    }
                }
            }, default_time);
            // The reconnect runs on every restart action, whether or not the service was already
            // started.
            if (intent.getAction().equals(".RESTART_PUSHSERVICE")) {
                UPNSJobService.getInstance().actionReconnect(this, false);
            }
        } else if (intent.getAction().equals("ACTION_UPNS_STOP")) {
            // Acts only on a started service: it cancels the notification tagged
            // .DOZE_DUMMY_STRING with id 1, then stops.
            if (UPNSJobService.getInstance().isStarted()) {
                ((NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(".DOZE_DUMMY_STRING", 1);
                stopForegroundAndSelf();
            }
        }
        // Not sticky, so after the process is killed the system does not recreate the service
        // until a new start command arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        DebugLog.verbose("ForgroundTimeOut");
        stopForegroundAndSelf();
        NotificationHelper.startForegroundNotification(this);
        UPNSJobService.getInstance().setForegroundStarted(true);
    }

    /**
     * Holds only static helpers, used on the O-and-above paths where notification channels exist.
     */
    public abstract static class NotificationHelper {
        public static Notification createNotification(Service context, String channelID) {
            // A newly created ARGB_8888 bitmap starts fully transparent, so the 1x1 small icon
            // shows nothing visible.
            Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Notification.Builder builder = new Notification.Builder(context, channelID);
            //noinspection deprecation
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            }
            //noinspection deprecation
            builder.setSmallIcon(Icon.createWithBitmap(bitmap));
            return builder.build();
        }

        // The application label (or the package name if it cannot be read) is used as channel id and name
        public static String createChannel(Service context) {
            String appName = context.getPackageName();
            try {
                final PackageManager packageManager = context.getPackageManager();
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
                appName = (String) packageManager.getApplicationLabel(applicationInfo);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Minimum importance and a single-zero vibration pattern keep the channel quiet.
            // Creating a channel with an existing id adds no duplicate, so calling this on each
            // start is harmless.
            NotificationChannel notificationChannel = new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationManager.createNotificationChannel(notificationChannel);
            // The returned name is the channel id that createNotification uses.
            return appName;
        }

        public static void startForegroundNotification(Service service) {
            //noinspection deprecation
            String channel_id = createChannel(service);
            Notification notification = createNotification(service, channel_id);
            // API 34 and above get the special-use foreground service type; earlier levels use the
            // untyped two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                service.startForeground(1, notification);
            }
        }
    }
}
