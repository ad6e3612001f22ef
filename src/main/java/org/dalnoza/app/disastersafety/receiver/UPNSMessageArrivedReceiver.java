/*
 * Handles the UPNS message-arrived broadcast for this package. onReceive checks the action, logs
 * the raw payload, then calls handleMessage. handleMessage parses the "JSON" extra, pulls out the
 * EXT string and passes it to PushNotifier, confirming receipt through PushManager2 when
 * PushNotifier reports success.
 */
package org.dalnoza.app.disastersafety.receiver;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import app.push.PushNotifier;

import org.json.JSONException;
import org.json.JSONObject;

import push.PushManager2;

import app.push.common.DebugLog;

public class UPNSMessageArrivedReceiver extends BroadcastReceiver {
	public String tag = this.getClass().getName();

	public UPNSMessageArrivedReceiver() {
	}

	/**
	 * With SRC "UPNS", EXT is read from the top level; any other source reads it from the nested
	 * "mps" object. A missing "aps" or "mps" throws JSONException, and a missing EXT leaves ext as
	 * "".
	 */
	public final void handleMessage(Context context, Intent intent, String SRC) throws JSONException, NetworkErrorException {
		Bundle b = intent.getExtras();
		String jsonString = b.getString("JSON");
		String PSID = b.getString("PSID");

		JSONObject json = new JSONObject(jsonString);
		String ext = "";

		if ("UPNS".equals(SRC)) {
			if (json.has("EXT")) {
				ext = json.getString("EXT");
			}
		} else {
			JSONObject aps = json.getJSONObject("aps");
			JSONObject mps = json.getJSONObject("mps");
			if (mps.has("EXT")) {
				ext = mps.getString("EXT");
			}
		}

		// Receipt is confirmed with the "UPNSMESSAGEID" extra only when PushNotifier returns true.
		if(PushNotifier.handleMessage(context, ext, "UPNS")){
			String msgId = intent.getExtras().getString("UPNSMESSAGEID");
			PushManager2.getInstance().confirmUpnsReceive(context, msgId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.debug("onReceive", "[UPNSCallback] receive action");

		Log.d("onReceive", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken());

		// Only the action built from this package name plus ".UPNS_MESSAGE_ARRIVED" is handled;
		// other actions are ignored.
		if (intent.getAction().equals(context.getPackageName() + ".UPNS_MESSAGE_ARRIVED")) {
			// Every exception, including a missing extra or unparseable JSON, is caught and
			// logged, so onReceive always returns normally.
			try {
				Bundle b = intent.getExtras();
				String payloadStr = b.getString("ORIGINAL_PAYLOAD_STRING");
				byte[] payloadBytes = intent.getExtras().getByteArray("ORIGINAL_PAYLOAD_BYTES");
				DebugLog.write("received raw data : " + payloadStr);
				// The byte payload is decoded as UTF-8 only for logging; handleMessage works from
				// the "JSON" extra.
				DebugLog.write("received bytes data : " + new String(payloadBytes, "utf-8"));

				if (PushNotifier.isKeyguardLocked(context)) {
					handleMessage(context, intent, "UPNS");
				} else {
					handleMessage(context, intent, "UPNS");

				}
			} catch (NetworkErrorException e) {
				Log.e(tag, e.getMessage());
			} catch (NullPointerException e) {
				Log.e(tag, e.getMessage());
			} catch (SecurityException e) {
				Log.e(tag, e.getMessage());
			} catch (Exception e) {
				Log.e(tag, e.getMessage());
			}
		}
	}
}
