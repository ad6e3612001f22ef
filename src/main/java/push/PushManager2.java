/*
 * Provides a lazily created singleton entry point that delegates push operations to PushManager.
 * Before delegating, most methods check the initialized flag and, if it is false, call
 * PushManager.init once. onMessageReceived parses an incoming JSON message into a MessageInfo and
 * passes it to sendReceiveConfirm. It reads the fields either from a nested "mps" object or from
 * top-level upper-case keys. applyCustomSettings runs applyServerInfo, which writes custom server
 * URLs and the push type into storage and the PushConfig. It then saves credentials and registers
 * the user. Other methods send broadcasts for badge counts and UPNS receive confirmations.
 */
package push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.push.common.DebugLog;
import app.push.common.PushConfig;
import app.push.common.MessageInfo;
import org.json.JSONException;
import org.json.JSONObject;
import permission.PermissionUtils;
import app.push.util.PushUtils;

public class PushManager2 {

    public static final String TAG = "d";

    /**
     * Created by the first getInstance call and returned unchanged by every call after that.
     */
    public static PushManager2 instance = null;

    /**
     * Set only by initialize, after PushManager.init returns; if init throws, the flag stays false
     * and the next call tries again.
     */
    public boolean initialized = false;

    public static PushManager2 getInstance() {
        if (instance == null) {
            instance = new PushManager2();
        }
        return instance;
    }

    public PushConfig getPushConfig(Context context) {
        if (!initialized) {
            initialize(context);
        }

        // The returned config comes from PushManager.ensureConfig, not from any field of this
        // class.
        return PushManager.getInstance().ensureConfig(context);
    }

    public final void initialize(Context context) {

        PushManager.getInstance().init(context);

        initialized = true;
    }


    /**
     * 메시지 수신 API
     *
     * @param msgBody  수신한 메시지 내용
     * @param context  application 또는 activity context
     */
    public void onMessageReceived(Context context, String msgBody) {
        if (!initialized) {
            initialize(context);
        }

        try {
            // A malformed body throws JSONException here; the catch at the end only prints it, and
            // no confirmation is sent.
            JSONObject jsonMsg = new JSONObject(msgBody);

            String cuid;
            String psid;
            String messageId;
            String seq;
            String sender;
            String sendDate;
            String dbIn;

            MessageInfo receivedMessage = new MessageInfo();

            // mps key check
            if (jsonMsg.has("mps")) {
                // In this branch psid and cuid come from values stored on the device rather than
                // from the message, and the PNS id comes from the config mode.
                JSONObject jsonObject = jsonMsg.getJSONObject("mps");

                psid = PushUtils.getStoredString("GCM_PSID", context);
                cuid = PushUtils.getStoredString("CUID", context);
                messageId = PushUtils.optJsonString(jsonObject, "messageuniquekey", "");
                seq = PushUtils.optJsonString(jsonObject, "seqno", "");
                sender = PushUtils.optJsonString(jsonObject, "sender", "");
                sendDate = PushUtils.optJsonString(jsonObject, "senddate", "");
                dbIn = PushUtils.optJsonString(jsonObject, "db_in", "");

                receivedMessage.setPnsId(getPushConfig(context).getMode());
            } else {
                // Here every field is read from a top-level upper-case key with "" as the
                // fallback, and the PNS id is fixed to "UPNS".
                cuid = PushUtils.optJsonString(jsonMsg, "CUID", "");
                psid = PushUtils.optJsonString(jsonMsg, "PSID", "");
                messageId = PushUtils.optJsonString(jsonMsg, "MESSAGEID", "");
                seq = PushUtils.optJsonString(jsonMsg, "SEQNO", "");
                sender = PushUtils.optJsonString(jsonMsg, "SENDERCODE", "");
                sendDate = PushUtils.optJsonString(jsonMsg, "SENDDATE", "");
                dbIn = PushUtils.optJsonString(jsonMsg, "DB_IN", "");

                receivedMessage.setPnsId("UPNS");
            }


            receivedMessage.setAppId(PushUtils.getAppPackageName(context));
            // Status "2" is what this path sends; confirmUpnsReceive uses "1".
            receivedMessage.setStatus("2");
            receivedMessage.setSeqNo(seq);
            receivedMessage.setSenderCode(sender);
            receivedMessage.setSendDate(sendDate);
            receivedMessage.setMessageId(messageId);
            receivedMessage.setPsid(psid);
            receivedMessage.setCuid(cuid);
            receivedMessage.setDbIn(dbIn);

            receivedMessage.setServerUrl(PushManager.getInstance().ensureConfig(context).getServerUrl());

            // On API 33 and above, a confirmation goes out only if POST_NOTIFICATIONS is granted
            // or the stored KEY_MESSAGE_RECEIVER_CALL value is "true". For example, permission
            // denied with a stored "false" returns here, while permission denied with a stored
            // "true" still sends.
            if (Build.VERSION.SDK_INT >= 33) {
                String send = PushUtils.getStoredString("KEY_MESSAGE_RECEIVER_CALL", context);
                boolean isOk = PermissionUtils.isGranted("android.permission.POST_NOTIFICATIONS");
                if (!isOk && !send.equals("true")) {
                    return;
                }
                Log.w("permission::", "POST_NOTIFICATIONS_isGranted");
                PushManager.getInstance().sendReceiveConfirm(context, receivedMessage);
            } else {
                PushManager.getInstance().sendReceiveConfirm(context, receivedMessage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 사용자 등록
     *
     * @param context
     * @param cuid    사용자 계정 ID
     * @param cname   사용자 계정 이름
     */
    public void registerUser(Context context, String cuid, String cname) {
        // The network check comes before initialization, so an offline call returns without
        // initializing PushManager.
        if (!PushUtils.checkNetwork(context)) {
            DebugLog.error(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        if (!initialized) {
            initialize(context);
        }

        PushManager.getInstance().registerWithPermission(context, cuid, cname);
    }

    /**
     * 사용자 설정을 적용 후 사용자 등록
     *
     * @param context
     * @param jsonInfo 사용자 설정 및 계정 값을 담은 JSON 객체 (PUSH SETTING)
     */
    public void applyCustomSettings(Context context, JSONObject jsonInfo) {
        if (!PushUtils.checkNetwork(context)) {
            DebugLog.error(TAG, "[registerServiceAndUser] network is not connected.");
            return;
        }

        try {
            if (null != jsonInfo) {
                // Pretty-prints the settings with an indent of 2; a JSONException from printing is
                // only logged and does not stop registration.
                DebugLog.debug("custom setting info", jsonInfo.toString(2));
            } else {
                DebugLog.debug("custom setting info", "null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (!initialized) {
            initialize(context);
        }

        try {

            // Server info is applied and credentials are saved before registration, so
            // registerWithPermission sees the new settings. cuid and cname fall back to "" when
            // jsonInfo is null or the key is missing.
            applyServerInfo(context, jsonInfo);

            PushUtils.saveCredentials(context, jsonInfo);

            String cuid = jsonInfo != null && jsonInfo.has("CUID") ? jsonInfo.getString("CUID") : "";
            String cname = jsonInfo != null && jsonInfo.has("CNAME") ? jsonInfo.getString("CNAME") : "";

            PushManager.getInstance().registerWithPermission(context, cuid, cname);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void registerGroup(Context context, String groupSeq) {
        if (!initialized) {
            initialize(context);
        }

        PushManager.getInstance().registerGroup(context, groupSeq);
    }


    /**
     * With a null jsonObject, only the closing debug log runs and nothing is stored.
     */
    public final void applyServerInfo(Context context, JSONObject jsonObject) {
        if (null != jsonObject) {
            DebugLog.debug("SERVER_INFO [PARAMS]", jsonObject.toString());
            // These "" defaults are written to storage when the keys are absent, so a settings
            // object without them clears earlier custom URLs.
            String upnsReceiveCustomUrl = "";
            String customUrl = "";

            PushConfig pushConfig = PushManager.getInstance().ensureConfig(context);

            try {
                if (jsonObject.has("CUSTOM_RECEIVER_SERVER_URL"))
                    customUrl = jsonObject.getString("CUSTOM_RECEIVER_SERVER_URL");
                if (jsonObject.has("CUSTOM_UPNS_SERVER_URL"))
                    upnsReceiveCustomUrl = jsonObject.getString("CUSTOM_UPNS_SERVER_URL");

                PushUtils.putStringStorage("CUSTOM_RECEIVER_SERVER_URL", customUrl, context);
                PushUtils.putStringStorage("CUSTOM_UPNS_SERVER_URL", upnsReceiveCustomUrl, context);

                // The stored push type is used unless the JSON carries one, in which case the new
                // value is also saved.
                String EDIT_PUSH_TYPE = PushUtils.getStoredString("EDIT_PUSH_TYPE", context);

                if (jsonObject.has("EDIT_PUSH_TYPE")) {
                    EDIT_PUSH_TYPE = jsonObject.getString("EDIT_PUSH_TYPE");
                    PushUtils.putStringStorage("EDIT_PUSH_TYPE", EDIT_PUSH_TYPE, context);
                }

                // "FCM" is renamed to "GCM", and "ALL" and "MULTI" both set the push type "UPNS",
                // while the mode keeps the renamed value. For example, "FCM" gives push type "GCM"
                // and mode "GCM", and "ALL" gives push type "UPNS" and mode "ALL". An empty value
                // leaves both unchanged.
                if (EDIT_PUSH_TYPE != null && !EDIT_PUSH_TYPE.isEmpty()) {

                    if (EDIT_PUSH_TYPE.equals("FCM")) {
                        EDIT_PUSH_TYPE = "GCM";
                    }

                    if (EDIT_PUSH_TYPE.equals("ALL")) {
                        pushConfig.setPushType("UPNS");
                    } else if (EDIT_PUSH_TYPE.equals("MULTI")) {
                        pushConfig.setPushType("UPNS");
                    } else {
                        pushConfig.setPushType(EDIT_PUSH_TYPE);
                    }
                    pushConfig.setMode(EDIT_PUSH_TYPE);
                }

                if (!TextUtils.isEmpty(customUrl)) {

                    // A trailing slash is added, so "host/api" becomes "host/api/" before it is
                    // set on the config and stored as RECEIVER_SERVER_URL.
                    if (!customUrl.endsWith("/")) {
                        customUrl += "/";
                    }

                    if (pushConfig != null) {
                        DebugLog.debug("SERVER_INFO", "UPMC SET [" + customUrl + "]");
                        pushConfig.setReceiverUrl(customUrl);
                        PushUtils.putStringStorage("RECEIVER_SERVER_URL", customUrl, context);
                    }
                } else {
                    DebugLog.debug("SERVER_INFO", "UPMC CUSTOM URL is NULL");
                }

            } catch (JSONException e) {
                // Values already written to storage before the exception stay in place.
                DebugLog.error("PushHandler", "[initPushConfigInfo] Check user settings.");
            }
        }

        // This logging runs whether or not jsonObject is null.
        try {
            if (null != jsonObject) {
                DebugLog.debug("custom setting info", jsonObject.toString(2));
            } else {
                DebugLog.debug("custom setting info", "null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * 배지 카운트 업데이트
     *
     * @param context
     * @param value  설정할 배지의 숫자 값
     */
    public void updateBadgeCount(Context context, String value) {
        if (!initialized) {
            initialize(context);
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count_package_name", context.getPackageName());
        intent.putExtra("badge_count_class_name", PushUtils.getLauncherClassName(context));
        // Integer.parseInt throws NumberFormatException for a null or non-numeric value, and that
        // exception leaves this method before any broadcast is sent.
        intent.putExtra("badge_count", Integer.parseInt(value));
        context.sendBroadcast(intent);
    }


    public void startPushService(Context context) {
        // Delegates directly, without the initialized check that the other entry points perform.
        PushManager.getInstance().startPushService(context);
    }


    public void unregisterGroup(Context context, String groupSeq) {
        if (!initialized) {
            initialize(context);
        }
        PushManager.getInstance().unregisterGroup(context, groupSeq);
    }


    /**
     *
     * @param context
     * @param messageId 수신 확인할 메시지 ID
     */
    public void confirmUpnsReceive(Context context, String messageId) {
        if (!initialized) {
            initialize(context);
        }

        String editType =  getPushConfig(context).getReceiveConfirmType();

        // A confirmation is sent only when a receive confirm type is set and it is not "auto".
        if (TextUtils.isEmpty(editType) || "auto".equals(editType)) {
            DebugLog.info(TAG, "[upnsMessageReceiveConfirm] Not Supported type.");
            return;
        }

        MessageInfo receivedMessage = new MessageInfo();
        receivedMessage.setStatus("1");
        receivedMessage.setMessageId(messageId);
        receivedMessage.setPnsId("UPNS");

        Intent intent = new Intent(context.getPackageName() + ".ACTION_UPNS");
        intent.putExtra("BUNDLE", ".UPNS_RECEIVE_CONFIRM");
        intent.putExtra("receive_msg_info", receivedMessage);
        PushUtils.sendActionBroadcast(context, intent);
    }

    @Override
    public void finalize() throws Throwable {
        PushManager.getInstance().reset();

        super.finalize();
    }
}
