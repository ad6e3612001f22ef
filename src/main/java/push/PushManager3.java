package push;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import app.push.util.PushUtils;
import m.client.push.library.service.UPNSConnectService;

/**
 * What the FCM service hands to the push library: a push message (a keep-alive "DOZ_DUMMY"
 * restarts the UPNS connection; any other is confirmed through PushManager2), the app's task
 * being removed, and a new token.
 */
public class PushManager3 {

    private static final PushManager3 instance = new PushManager3();

    public static PushManager3 getInstance() {
        return instance;
    }

    public void onMessageReceived(Context context, RemoteMessage message) {
        String body = message.getData().get("message");
        if (body != null && body.contains("DOZ_DUMMY")) {
            restartConnection(context);
        } else {
            PushManager2.getInstance().onMessageReceived(context, body);
        }
    }

    public void onTaskRemoved(Context context, Intent rootIntent) {
        restartConnection(context);
    }

    public void refresh(Context context) {
        PushUtils.refreshGcmToken(context);
    }

    private void restartConnection(Context context) {
        context.startService(new Intent(context, UPNSConnectService.class).setAction(".RESTART_PUSHSERVICE"));
    }
}
