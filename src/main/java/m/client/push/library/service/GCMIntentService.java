package m.client.push.library.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import pushutil.PrefsUtil;

import push.PushManager3;

/**
 * Forwards push messages, task removal and the q callback to PushManager3, always after the base
 * FirebaseMessagingService handling runs.
 */
public class GCMIntentService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only messages that PrefsUtil.isPushMessage accepts reach PushManager3; any other message
        // stops after the base handler.
        if (PrefsUtil.isPushMessage(remoteMessage)) {
            PushManager3.getInstance().onMessageReceived(getApplicationContext(), remoteMessage);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PushManager3.getInstance().onTaskRemoved(getApplicationContext(), rootIntent);
    }

    @Override
    public void q(String s) {
        super.q(s);
        PushManager3.getInstance().refresh(getApplicationContext());
    }
}
