/*
 * Receives MQTT client events for the push library and turns incoming payloads into app
 * broadcasts. messageArrived decodes each payload as UTF-8 and sends #SYSMSG_ control messages to
 * handleSystemMessage. It passes the rest to handlePushMessage, first URL-decoding them and
 * dropping repeated sequence numbers unless the configured push type is UPNC. handlePushMessage
 * broadcasts SENDMSG bodies, holds the screen lock briefly and may schedule a stop of the
 * foreground connect service. connectionLost asks the job service to reconnect, while ping
 * responses and broadcast messages refresh the static lastPingTime shared by every instance.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.net.URLDecoder;

import m.client.push.library.service.UPNSConnectService;
import m.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.manager.ConnectionManager;

import app.push.common.DebugLog;

import app.crypto.SecureCipher;

import app.push.util.PushUtils;

import mqtt.DeliveryToken;
import mqtt.MessageCallback;
import mqtt.MqttClient;
import mqtt.MqttMessage;

public class UpnsMessageCallback implements MessageCallback {
    public static final String TAG = "a";
    /**
     * Static, so every callback instance shares it. It is set at class load and refreshed on each
     * ping response and on each broadcast SENDMSG message.
     */
    public static long lastPingTime = System.currentTimeMillis();
    /**
     * Static record of the last trimmed SEQNO seen on the non-UPNC path. The empty start value
     * never blocks a message, because empty sequence numbers are never compared.
     */
    public static String lastSeqNo = "";
    public Context context;

    public UpnsMessageCallback(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void messageArrived(MqttClient mqttClient, MqttMessage mqttMessage, String messageId) {
        // Called when a message has been delivered to the application.
        byte[] originalPayloadBytes;
        String originalPayloadStr;
        try {
            originalPayloadBytes = mqttMessage.getPayload();
            // Any failure before the system-message check, such as a null payload, is printed and
            // the message is dropped.
            originalPayloadStr = new String(originalPayloadBytes, "UTF-8");

            try {
                JSONObject json = new JSONObject(originalPayloadStr);
                // Pretty-printing serves only the log. A payload that is not JSON is logged as it
                // is and still processed.
                String pretty = json.toString(2);
                DebugLog.debug("[UPNSCallback] messageArrived with id: raw data: \n" + pretty);
            } catch (JSONException ex) {
                DebugLog.debug("[UPNSCallback] messageArrived with id: raw data: " + originalPayloadStr);
            }

            if (!TextUtils.isEmpty(originalPayloadStr) && originalPayloadStr.startsWith("#SYSMSG_")) {
                handleSystemMessage(originalPayloadStr);
                return;
            }

        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }

        // data starts as the raw payload, so the fallback below still has a value if URL-decoding
        // throws.
        String data = originalPayloadStr;
        try {
            //local connect
            if ("UPNC".equals(ConnectionManager.getInstance().getConfig(context).getPushType())) {
                // In UPNC mode the raw, undecoded payload goes straight to the handler, skipping
                // sequence-number deduplication and the session-check filter.
                handlePushMessage(originalPayloadStr, messageId, originalPayloadBytes);
                return;
            }

            // 디코딩
            data = URLDecoder.decode(originalPayloadStr, "UTF-8");
            DebugLog.debug("[UPNSCallback] messageArrived_2 decoded data: " + data);

            try {
                JSONObject json = new JSONObject(data);
                JSONObject body = json.optJSONObject("BODY");
                String seq = body.optString("SEQNO");
                String trimmedSeq = seq.trim();
                // Duplicate suppression applies only to non-empty sequence numbers other than 0.
                // With lastSeqNo 17, a second message with SEQNO 17 is dropped, while SEQNO 0 or a
                // missing one always passes.
                if (!TextUtils.isEmpty(trimmedSeq) && !trimmedSeq.equals("0")) {
                    if (lastSeqNo.equals(trimmedSeq)) {
                        return;
                    }
                }
                // The remembered value is replaced even by an empty string or 0, so after such a
                // message a repeat of the earlier number passes again. A missing BODY makes
                // optString throw; that exception is ignored and lastSeqNo keeps its old value.
                lastSeqNo = trimmedSeq;
            } catch (Exception ex) {
                //just ignore
            }

            if (data == null) {
                return;
            }

            //inhouse connect
            if (!data.equals("$session_check")) {
                handlePushMessage(data, messageId, originalPayloadBytes);
                return;
            }
        } catch (Exception e1) {
            // fall back to handling the payload as it is
            try {
                // If URL-decoding failed, data still holds the raw payload, so the handler then
                // receives it undecoded.
                DebugLog.debug("[UPNSCallback] messageArrived_2 decoded data: " + data);
                if (data == null) {
                    return;
                }
                //inhouse connect
                if (!data.equals("$session_check")) {
                    handlePushMessage(data, messageId, originalPayloadBytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        DebugLog.info(TAG, "[UPNSCallback] connectionLost:: 서버 연결 끊김 (1.클라이언트 네트웍이 끊겼을경우, 2.서버가 죽었을경우 ");

        UPNSJobService.getInstance().resetLastConnectTime();
        if (UPNSJobService.getInstance().connectTask != null) {
            DebugLog.debug(TAG, "[UPNSCallback] connectionLost:: 테스크 상태: " + UPNSJobService.getInstance().connectTask.getStatus());
        }
        // A reconnect is requested only when no connect task is currently running, so losing the
        // connection during an attempt does not start a second one.
        if (!(UPNSJobService.getInstance().connectTask != null && UPNSJobService.getInstance().connectTask.getStatus() == AsyncTask.Status.RUNNING)) {
            DebugLog.debug(TAG, "[UPNSCallback] connectionLost:: UPNSService Reconnect");
            UPNSJobService.getInstance().actionReconnectNow(context);
        }

    }

    @Override
    public void deliveryComplete(DeliveryToken token) {
        // Called when delivery for a message has been completed, and all
        // acknowledgments have been received. For QoS 0 messages it is
        // called once the message has been handed to the network for
        // delivery. For QoS 1 it is called when PUBACK is received and
        // for QoS 2 when PUBCOMP is received. The token will be the same
        // token as that returned when the message was published.
        DebugLog.debug(TAG, "[UPNSCallback] deliveryComplete!");
    }

    @Override
    public void pingResponse() {
        // called when ping response received
        DebugLog.debug(TAG, "[UPNSCallback] pingResponse!");
        lastPingTime = System.currentTimeMillis();
    }

    public final void handleSystemMessage(String action) {

        if (TextUtils.isEmpty(action)) {
            DebugLog.warn(TAG, "action is null.");
            return;
        }

        // Messages starting with #SYSMSG_01 ask the job service to reallocate the connection, and
        // no fields are read from them.
        if (action.startsWith("#SYSMSG_01")) {
            DebugLog.warn(TAG, "action: " + action);
            UPNSJobService.getInstance().actionReallocate(context);
            return;
        }

        if (action.startsWith("#SYSMSG_04")) {
            try {
                String[] args = action.split("\\|");
                if (args != null && args.length > 3) {
                    String host = args[1]; //ip
                    String port = args[2]; //port
                    String rollbackMin = args[3]; //rollback minute

                    PushUtils.putStringStorage("UPNS_SERVER_URL", "tcp://" + host + ":" + port, context);
                    PushUtils.putStringStorage("ROLLBACK_CON", rollbackMin, context);
                    UPNSJobService.getInstance().onConfigChanged(context, "CHANGED_UPNS_URL", null);

                    return;
                } else {
                    DebugLog.warn(TAG, "#SYSMSG PARAMS ERROR: " + action);
                    return;
                }
            } catch (Exception e) {
                DebugLog.warn(TAG, "#SYSMSG PARAMS ERROR: " + e.getLocalizedMessage());
                return;
            }
        }

        // Any other #SYSMSG_ prefix is only logged.
        DebugLog.warn(TAG, "Undefined action: " + action);
    }

    /**
     * Parses data as JSON that must hold HEADER.ACTION and BODY; if either is missing, a
     * JSONException goes back to messageArrived. Only SENDMSG messages are broadcast, but the
     * self-stop check at the end runs for every action.
     */
    public final void handlePushMessage(String data, String upnsMessageId, byte[] originalPayloadBytes) throws JSONException {
        JSONObject json = new JSONObject(data);
        JSONObject header = json.getJSONObject("HEADER");
        String action = header.getString("ACTION");
        JSONObject body = json.getJSONObject("BODY");

        if (TextUtils.equals(action, "SENDMSG")) {
            String appId = body.getString("APPID");
            String psid = body.getString("PSID");
            String seqNo = body.optString("SEQNO");

            // The PSID is stored on each SENDMSG and is also the key passed to
            // SecureCipher.decryptString for MESSAGE and EXT below.
            PushUtils.putStringStorage("UPNS_PSID", psid, context.getApplicationContext());
            String className = context.getPackageName() + ".UPNS_MESSAGE_ARRIVED";

            // The action name is the package name plus .UPNS_MESSAGE_ARRIVED.
            // ORIGINAL_PAYLOAD_STRING carries data as received, before any decryption of the body.
            Intent intent = new Intent(className);
            intent.putExtra("PSID", psid);
            intent.putExtra("UPNSMESSAGEID", upnsMessageId);
            intent.putExtra("ORIGINAL_PAYLOAD_STRING", data);
            intent.putExtra("ORIGINAL_PAYLOAD_BYTES", originalPayloadBytes);
            //local connect
            if ("UPNC".equals(ConnectionManager.getInstance().getConfig(context).getPushType())) {
                String pushString;
                try {
                    // In UPNC mode MESSAGE and EXT are decrypted with the PSID. If decryption
                    // fails the original value is kept, so receivers get either form under the
                    // same key.
                    pushString = new String(SecureCipher.decryptString(body.getString("MESSAGE"), psid));
                    DebugLog.info("MQTT", "pushString: " + pushString);
                } catch (Exception e) {
                    pushString = body.getString("MESSAGE");
                    e.printStackTrace();
                }
                body.put("MESSAGE", pushString);

                String ext;
                try {
                    ext = new String(SecureCipher.decryptString(body.getString("EXT"), psid));
                    DebugLog.info("MQTT", "ext: " + ext);
                } catch (Exception e) {
                    ext = body.getString("EXT");
                    e.printStackTrace();
                }
                body.put("EXT", ext);
            }

            if (PushUtils.isAndroidVersionSupported()) {
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            }
            // The JSON extras are taken after decryption, so they carry the replaced MESSAGE and
            // EXT. JSON_DECRYPT is the same text passed through PushUtils.fixJsonEscapes.
            intent.putExtra("JSON", body.toString());
            intent.putExtra("JSON_DECRYPT", PushUtils.fixJsonEscapes(body.toString()));

            PushUtils.sendLocalBroadcast(context, ".UPNS_MESSAGE_ARRIVED", intent);

            DebugLog.debug(TAG, "[UPNSCallback] sendBroadcast");

            lastPingTime = System.currentTimeMillis();
            // Releasing and then acquiring refreshes the screen lock. The delayed task below
            // releases it after 10 seconds when local receivers for this action are registered,
            // and after 15 seconds otherwise.
            UPNSJobService.getInstance().updateScreenLock(false, context);
            UPNSJobService.getInstance().updateScreenLock(true, context);

            // Saved after the broadcast. An absent SEQNO is stored as the empty string that
            // optString returns.
            PushUtils.saveUpnsSeqno(context, seqNo);

            boolean hasReceiver = (PushUtils.getLocalReceivers(".UPNS_MESSAGE_ARRIVED") != null && PushUtils.getLocalReceivers(".UPNS_MESSAGE_ARRIVED").size() > 0);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UPNSJobService.getInstance().updateScreenLock(false, context);
                }
            }, hasReceiver ? 10000L : 15 * 1000L);
        }

        boolean status = true;
        try {
            // The stored flag defaults to true, and a read failure also leaves it true, so the
            // stop check is scheduled unless the flag is explicitly false.
            status = PushUtils.getStoredBoolean("KEY_IS_LIB_SELF_STOP", context, true);
        } catch (Exception err) {
            // keep the default
        }

        if (status) {
            // After 3 seconds, stop the foreground connect service if the job service asks for it
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper after 3 seconds. It sends the foreground stop action
                    // to UPNSConnectService only if the job service reports reconnect as disabled
                    // at that moment.
                    if (UPNSJobService.getInstance().isReconnectDisabled()) {
                        Intent intent = new Intent(context, UPNSConnectService.class);
                        intent.setAction(".ACTION_FOREGROUND_STOP");

                        ContextCompat.startForegroundService(context, intent);
                    }
                }
            }, 3 * 1000L);
        }
    }
}
