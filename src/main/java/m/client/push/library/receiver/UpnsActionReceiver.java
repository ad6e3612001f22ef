/*
 * Turns broadcasts that name a push-service operation into calls on ConfigCallback or
 * UPNSJobService, and reports most results back by broadcast. Each broadcast first initializes
 * ConnectionManager, then reads the "BUNDLE" extra, checks the action, and compares BUNDLE against
 * fixed operation names in one if/else chain. Most branches create an anonymous ConfigCallback
 * whose onComplete wraps the result map as JSON text in a new "<package>.ACTION_COMPLETED"
 * broadcast, tagged with API_TYPE "UPNS" and a reply BUNDLE that drops the "UPNS_" prefix, such as
 * ".UPNS_REG_USER" becoming ".REG_USER". Several branches send no reply: the unregister
 * "FOR_CHANGE" variant, subscribe, app-alive, the screen-lock alarm, and a receive confirm whose
 * status is "1".
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

import m.client.push.library.service.UPNSJobService;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.manager.ConnectionManager;

import app.push.common.DebugLog;
import app.push.common.MessageInfo;
import app.push.common.PushRequest;

import app.push.register.ConfigCallback;

import app.push.util.PushUtils;

/**
 * Stateless apart from the context field, which the anonymous callbacks read when they complete
 * instead of using the onReceive parameter.
 */
public class UpnsActionReceiver extends BroadcastReceiver {

    public static final String TAG = UpnsActionReceiver.class.getSimpleName();
    /**
     * Overwritten at the start of every onReceive call. Callbacks read it through
     * UpnsActionReceiver.this when they run, so they see whatever context the latest onReceive on
     * this instance stored.
     */
    public Context context;

    /**
     * Dispatches one broadcast and never throws: every failure inside, including bad casts of
     * extras, ends in the catch at the bottom.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        try {
            // Runs before any branch or early return, so even an ignored or unsupported broadcast
            // still initializes the connection manager.
            ConnectionManager.getInstance().initialize(context);

            String bundle = intent.getStringExtra("BUNDLE");

            // A broadcast without BUNDLE triggers a subscribe and returns before the action check,
            // so this fallback runs whatever the intent's action is.
            if (null == bundle) {
                DebugLog.info("[" + TAG + "] Empty Bundle !!");
                UPNSJobService.getInstance().actionSubscribe(context);
                return;
            }

            DebugLog.debug(intent.getStringExtra("LOCAL_BROADCAST"));
            DebugLog.info(intent.getAction().toString());
            DebugLog.info(intent.getExtras().toString());

            // The action must equal the package name plus ".ACTION_UPNS"; for package
            // "com.example.app" only "com.example.app.ACTION_UPNS" passes, and anything else is
            // logged and dropped.
            if (!intent.getAction().equals(context.getPackageName() + ".ACTION_UPNS")) {
                DebugLog.info("[" + TAG + "] Not Support Action : " + context.getPackageName() + ".ACTION_UPNS");
                return;
            }

            // Each name is matched with an exact equals, the first match wins, and a BUNDLE that
            // matches none reaches the final else and is only logged.
            if (bundle.equals(".UPNS_IS_REGISTERED_SERVICE")) {
                // This branch reads its request from "upns_checkon_info", while the register and
                // user branches below read "regist_push_info".
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("upns_checkon_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        DebugLog.verbose(result.toString());

                        // Reply format shared by every reporting branch: action
                        // "<package>.ACTION_COMPLETED", API_TYPE "UPNS", the reply BUNDLE name,
                        // and RESULT as the JSON text of the result map.
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                        // new JSONObject(result) builds a JSON object from the map's entries, and
                        // toString() sends it as a single string extra.
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.checkRegisteredService(context, pushRequest);
            } else if (bundle.equals(".UPNS_REG_PUSHSERVICE")) {
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_REG_PUSHSERVICE task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.registerPushService(context, pushRequest);
            } else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE")) {
                // Unregistering takes only the context; no request extra is read for it.
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.unregisterPushService(context);
            } else if (bundle.equals(".UPNS_UNREG_PUSHSERVICE_FOR_CHANGE")) {
                // Same unregisterPushService call as the branch above, but the result is only
                // logged and no completion broadcast is sent.
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! resultMap: " + result.toString());
                    }
                }.unregisterPushService(context);
            } else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER")) {
                // This branch and the "FOR_CHANGE" one below make the same registerServiceAndUser
                // call with the same extra; they differ only in the reply BUNDLE name.
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.registerServiceAndUser(context, pushRequest);
            } else if (bundle.equals(".UPNS_REG_SERVICE_AND_USER_FOR_CHANGE")) {
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UPNS_REG_SERVICE_AND_USER task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.registerServiceAndUser(context, pushRequest);
            } else if (bundle.equals(".UPNS_REG_USER")) {
                // Registering and unregistering a user both read their request from
                // "regist_push_info".
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_REG_USER task Completed! package Name: ");
                        intent.putExtra("BUNDLE", ".REG_USER");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.registerUser(context, pushRequest);
            } else if (bundle.equals(".UPNS_UNREG_USER")) {
                PushRequest pushRequest = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UNREG_USER task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_USER");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.unregisterUser(context, pushRequest);
            } else if (bundle.equals(".UPNS_SEND_MESSAGE")) {
                // The "send_msg_info" extra is passed to sendMessage as a raw Serializable,
                // without a cast.
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_SEND_MESSAGE task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".SEND_MESSAGE");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.sendMessage(context, intent.getSerializableExtra("send_msg_info"));
            } else if (bundle.equals(".UPNS_READ_CONFIRM")) {
                // A read confirmation carries a MessageInfo under "read_msg_info"; a value of
                // another type fails the cast and lands in the outer catch.
                MessageInfo messageInfo = (MessageInfo) intent.getSerializableExtra("read_msg_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".READ_CONFIRM");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.readConfirm(context, messageInfo);
            } else if (bundle.equals(".UPNS_RECEIVE_CONFIRM")) {
                // A null extra makes getStatus() throw, which the outer catch logs, so no confirm
                // and no reply happen.
                MessageInfo messageInfo = (MessageInfo) intent.getSerializableExtra("receive_msg_info");
                // "1".equals tolerates a null status. Status "1" hands only the message id to
                // UPNSJobService and sends no reply; any other status, null included, goes to
                // receiveConfirm.
                if ("1".equals(messageInfo.getStatus())) {
                    UPNSJobService.getInstance().sendMessageWithContext(this.context, messageInfo.getMessageId());
                } else {
                    new ConfigCallback() {
                        @Override
                        public void onComplete(Map result) {
                            Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                            intent.putExtra("API_TYPE", "UPNS");
                            DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_UPNS_RECEIVE_CONFIRM task Completed! resultMap: " + result.toString());
                            intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                            intent.putExtra("RESULT", new JSONObject(result).toString());
                            PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                        }
                    }.receiveConfirm(context, messageInfo);
                }
            } else if (bundle.equals(".UPNS_REG_GROUP")) {
                // Group registration and unregistration pass the "group_info" text through as an
                // unparsed string.
                String jsonString = intent.getStringExtra("group_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".REG_GROUP");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.registerGroup(context, jsonString);
            } else if (bundle.equals(".UPNS_UNREG_GROUP")) {
                String jsonString = intent.getStringExtra("group_info");
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! resultMap: " + result.toString());
                        intent.putExtra("BUNDLE", ".UNREG_GROUP");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.unregisterGroup(context, jsonString);
            } else if (bundle.equals(".UPNS_SUBSCRIBE")) {
                // The stop flag is stored as false before subscribing, so anything that reads
                // "UPNS_STOP" during or after the subscribe sees it cleared.
                PushUtils.putBooleanStorage("UPNS_STOP", false, context);
                UPNSJobService.getInstance().actionSubscribe(this.context);
            } else if (bundle.equals(".UPNS_INITBADGENO")) {
                // If "badge_info" is not valid JSON, the exception is printed, info stays null,
                // and initBadgeNo is still called with null.
                JSONObject info = null;
                try {
                    info = new JSONObject(intent.getStringExtra("badge_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        Intent intent = new Intent(UpnsActionReceiver.this.context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "UPNS");
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! result.toString(): " + result.toString());
                        intent.putExtra("BUNDLE", ".INITBADGENO");
                        intent.putExtra("RESULT", new JSONObject(result).toString());
                        PushUtils.sendActionBroadcast(UpnsActionReceiver.this.context, intent);
                    }
                }.initBadgeNo(context, info);
            } else if (bundle.equals(".UPNS_APPALIVE")) {
                // Same parsing as the badge branch: bad JSON leaves info null and appAlive still
                // runs with it.
                JSONObject info = null;
                try {
                    info = new JSONObject(intent.getStringExtra("app_alive_info"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new ConfigCallback() {
                    @Override
                    public void onComplete(Map result) {
                        // No completion broadcast for app-alive; success is only logged and
                        // time-stamped.
                        DebugLog.warn("[UpnsActionReceiver] ACTION_UPNS_APPALIVE task Completed! resultMap: " + result.toString());
                        // Records the completion time under the "UPNS_APPALIVE_UPDATE" key through
                        // PushUtils.
                        PushUtils.setTimeStamp(context, "UPNS_APPALIVE_UPDATE");
                    }
                }.appAlive(context, info);
            } else if (bundle.equals(".ALARM_ON")) {
                // Hold the screen lock briefly, then release it after one second.
                if (!UPNSJobService.getInstance().isWakeLockHeld()) {
                    // Acquiring only when no lock is held avoids taking the lock a second time
                    // when alarms arrive close together.
                    UPNSJobService.getInstance().updateScreenLock(true, context);
                    DebugLog.info("SCREEN ON");
                }
                // The handler is bound to the main looper, so the release runs on the main thread
                // about 1000 ms later, after onReceive has returned.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Let's turn it back off.
                        if (UPNSJobService.getInstance().isWakeLockHeld()) {
                            // The release is guarded by the held check, so a lock already released
                            // elsewhere within that second is not released again.
                            UPNSJobService.getInstance().updateScreenLock(false, context);
                            DebugLog.info("SCREEN OFF");
                        }
                    }
                }, 1000L);
            } else {
                // Unknown BUNDLE names end here after passing the action check; nothing is
                // broadcast back.
                DebugLog.debug(TAG, "[" + TAG + "] Not supported UPNS action!");
            }
        } catch (Exception e) {
            // Catches every exception from the branches above, including failed casts and null
            // extras. The error is only logged, and the sender gets no completion broadcast for
            // that request.
            DebugLog.error(e);
        }
    }

}
