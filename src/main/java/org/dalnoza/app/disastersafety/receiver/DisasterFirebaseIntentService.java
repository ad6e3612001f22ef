/*
 * Receives FCM messages and logs their fields. Payloads whose data text contains "DOZ_DUMMY" go to
 * the parent GCMIntentService; all others go to PushNotifier.handleMessage as a data map tagged
 * "FCM".
 */
package org.dalnoza.app.disastersafety.receiver;

import com.google.firebase.messaging.RemoteMessage;

import app.push.PushNotifier;

import m.client.push.library.service.GCMIntentService;

import app.push.common.DebugLog;

public class DisasterFirebaseIntentService extends GCMIntentService {
	public String tag = getClass().getName();

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		DebugLog.info("onMessageReceived", "data : " + remoteMessage.getData().toString());
		DebugLog.info("onMessageReceived", "collapsekey : " + remoteMessage.getCollapseKey());
		DebugLog.info("onMessageReceived", "from : " + remoteMessage.getFrom());
		DebugLog.info("onMessageReceived", "messageid : " + remoteMessage.getMessageId());
		DebugLog.info("onMessageReceived", "msg type : " + remoteMessage.getMessageType());
		DebugLog.info("onMessageReceived", "getTo : " + remoteMessage.getTo());
		DebugLog.info("onMessageReceived", "sentTime : " + remoteMessage.getSentTime());
		DebugLog.info("onMessageReceived", " Ttl : " + remoteMessage.getTtl());

		// dummy pushes are left to the parent service
		if(remoteMessage.getData().toString().contains("DOZ_DUMMY")){

			// The check searches the map's toString text, so the marker matches whether it appears
			// in a key or in a value.
			super.onMessageReceived(remoteMessage);
			// Returning here keeps dummy pushes away from PushNotifier.
			return;
		}

		PushNotifier.handleMessage(getApplicationContext(), remoteMessage.getData(), "FCM");
	}
}
