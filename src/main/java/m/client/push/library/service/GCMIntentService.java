/*
 * Receives Firebase Cloud Messaging callbacks and forwards them to the PushManager3 singleton with
 * the application context. A message is forwarded only when the PushUtils check accepts it, task
 * removal is always forwarded, and a new token triggers a refresh.
 */
package m.client.push.library.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.push.util.PushUtils;

import push.PushManager3;

public class GCMIntentService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The base handler runs first for every message, whether or not it is forwarded.
        super.onMessageReceived(remoteMessage);
        // Only messages that PushUtils.isPushMessage accepts reach PushManager3; any other message
        // stops after the base handler.
        if (PushUtils.isMorpheusPush(remoteMessage)) {
            PushManager3.getInstance().onMessageReceived(getApplicationContext(), remoteMessage);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        PushManager3.getInstance().onTaskRemoved(getApplicationContext(), rootIntent);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The new token is not passed on; refresh receives only the context.
        PushManager3.getInstance().refresh(getApplicationContext());
    }
}
