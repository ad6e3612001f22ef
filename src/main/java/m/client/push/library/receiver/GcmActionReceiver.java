/*
 * Turns command broadcasts for the GCM push path into PushTask calls and reports each outcome back
 * as a broadcast. onReceive reads the command name from the "BUNDLE" extra, pulls that command's
 * request object from a command-specific extra, and starts the matching PushTask method. Each
 * anonymous subclass's onTaskCompleted copies the result map into a package-scoped
 * ".ACTION_COMPLETED" intent that carries API_TYPE "GCM", a reply name and the map as JSON text,
 * and sends it through PushUtils.sendActionBroadcast. ConnectionManager is initialized with the
 * context before anything else, because several callbacks later read its config, and in "ALL" mode
 * that config withholds some replies.
 */
package m.client.push.library.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.manager.ConnectionManager;

import app.push.common.DebugLog;
import app.push.common.MessageInfo;
import app.push.common.PushRequest;

import app.push.register.PushTask;
import app.push.util.PushUtils;

/**
 * Holds no state besides TAG. Each broadcast is handled on its own, and replies are sent from
 * PushTask completion callbacks, not from onReceive itself.
 */
public class GcmActionReceiver extends BroadcastReceiver {

    public static final String TAG = "GcmActionReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Done on every broadcast before any branch, since the completion callbacks call
        // getConfig(context) on this same singleton.
        ConnectionManager.getInstance().initialize(context);
        try {
            // Despite the key name, "BUNDLE" holds the command string, e.g. ".GCM_REG_USER". If it
            // is missing, handling ends here and nothing is broadcast.
            final String action = intent.getStringExtra("BUNDLE");
            if (action == null) {
                DebugLog.info("[GcmActionReceiver] Empty Bundle !!");
                return;
            } else {
                DebugLog.verbose(intent.getStringExtra("LOCAL_BROADCAST"));
                // getAction() is dereferenced directly. An intent with no action throws
                // NullPointerException here, which lands in the outer catch, so no command runs.
                DebugLog.debug(intent.getAction().toString());
            }
            DebugLog.info(intent.getExtras().toString());

            // This check only logs. A broadcast with another action but a known BUNDLE value is
            // still dispatched below.
            if (!intent.getAction().equals(context.getPackageName() + ".ACTION_GCM")) {
                DebugLog.info("[GcmActionReceiver] Not Support Action : " + context.getPackageName() + ".ACTION_GCM");
            }

            // Commands match by exact string equality, leading dot included. An unrecognised value
            // falls through to the final else.
            if (action.equals(".GCM_IS_REGISTERED_SERVICE")) {
                // The cast throws ClassCastException if the extra has another type, and the outer
                // catch takes it before any task starts. A missing extra passes null on to the
                // task.
                final PushRequest param = (PushRequest) intent.getSerializableExtra("upns_checkon_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        // A fresh reply intent that shadows the received one. Reply names drop the
                        // "GCM_" part of the command, e.g. ".GCM_IS_REGISTERED_SERVICE" is
                        // answered as ".IS_REGISTERED_SERVICE".
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        // Copying, JSON conversion and sending all sit inside this try. Any
                        // failure, including a null map making putAll throw, is logged and no
                        // reply goes out.
                        try {
                            Map resultMap = new HashMap();
                            resultMap.putAll(map);
                            DebugLog.debug(TAG, "[GCMActionReceiver] ACTION_GCM_CHECKON_SERVICE task Completed! resultMap: " + resultMap.toString());
                            intent.putExtra("BUNDLE", ".IS_REGISTERED_SERVICE");
                            // RESULT is JSON text, not a Map extra, so listeners parse it back.
                            // For example, a map holding "a" -> "1" is sent as {"a":"1"}.
                            intent.putExtra("RESULT", new JSONObject(resultMap).toString());

                            PushUtils.sendActionBroadcast(context, intent);

                        } catch (Exception e) {
                            DebugLog.error(e);
                        }
                    }
                }.checkRegisteredService(context, param);

            } else if (action.equals(".GCM_REG_PUSHSERVICE")) {
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        // The mode is read when the task completes, not when the command arrives.
                        // In "ALL" mode this reply is dropped, although registerPushService has
                        // already run.
                        if ("ALL".equals(ConnectionManager.getInstance().getConfig(context).getMode())) {
                            return;
                        }
                        try {
                            Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                            intent.putExtra("API_TYPE", "GCM");
                            Map resultMap = new HashMap();
                            resultMap.putAll(map);
                            DebugLog.debug(resultMap.toString());
                            intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                            intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                            PushUtils.sendActionBroadcast(context, intent);
                        } catch (Exception e) {
                            DebugLog.error(e);
                        }
                    }
                }.registerPushService(context, param);

            } else if (action.equals(".GCM_REG_SERVICE_AND_USER")) {
                // Uses the same "regist_push_info" extra as the previous command but calls
                // registerServiceAndUser, which the _FOR_CHANGE command below also calls.
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(resultMap.toString());
                        try {
                            // In "ALL" mode the reply is sent only if the stored flag
                            // KEY_BROADCAST_FCM is true, and false is assumed when it is absent.
                            // In any other mode the reply is sent unconditionally.
                            if ("ALL".equals(ConnectionManager.getInstance().getConfig(context).getMode())) {
                                if (PushUtils.getStoredBoolean("KEY_BROADCAST_FCM", context, false)) {
                                    intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                    intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                                    PushUtils.sendActionBroadcast(context, intent);
                                    DebugLog.info(resultMap.toString());
                                }
                            } else {
                                intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
                                intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                                PushUtils.sendActionBroadcast(context, intent);
                            }
                        } catch (Exception e) {
                            //do nothing
                        }

                    }
                }.registerServiceAndUser(context, param);

            } else if (action.equals(".GCM_REG_SERVICE_AND_USER_FOR_CHANGE")) {
                // Runs the same registerServiceAndUser call as ".GCM_REG_SERVICE_AND_USER". Only
                // the reply name differs, and in "ALL" mode this reply is always withheld rather
                // than depending on KEY_BROADCAST_FCM.
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_REG_PUSHSERVICE task Completed! map.toString(): " + resultMap.toString());
                        // The result is logged before this check, so it still appears in the log
                        // when no reply is sent.
                        if ("ALL".equals(ConnectionManager.getInstance().getConfig(context).getMode())) {
                            return;
                        }
                        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER_FOR_CHANGE");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.registerServiceAndUser(context, param);

            } else if (action.equals(".GCM_UPDATE_PUSHSERVICE_DATE")) {
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_GCM_UPDATE_PUSHSERVICE_DATE task Completed! map.toString(): " + resultMap.toString());
                        // Date updates reply under ".REG_PUSHSERVICE", the same name as
                        // ".GCM_REG_PUSHSERVICE", so listeners cannot tell them apart by BUNDLE
                        // alone. Unlike that command, this reply is sent in every mode.
                        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.updatePushServiceDate(context, param);

            } else if (action.equals(".GCM_UNREG_PUSHSERVICE")) {
                // Unregistering the service reads no request extra; the task receives only the
                // context.
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_UNREG_PUSHSERVICE task Completed! map.toString(): " + resultMap.toString());
                        // Same "ALL"-mode suppression as service registration. The result is still
                        // logged just above.
                        if ("ALL".equals(ConnectionManager.getInstance().getConfig(context).getMode())) {
                            return;
                        }
                        intent.putExtra("BUNDLE", ".UNREG_PUSHSERVICE");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.unregisterPushService(context);

            } else if (action.equals(".GCM_REG_USER")) {
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_REG_USER task Completed! map.toString(): " + resultMap.toString());
                        if ("ALL".equals(ConnectionManager.getInstance().getConfig(context).getMode())) {
                            return;
                        }
                        intent.putExtra("BUNDLE", ".REG_USER");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.registerUser(context, param);

            } else if (action.equals(".GCM_UNREG_USER")) {
                // Shares the "regist_push_info" extra with the register commands, but its reply is
                // sent whatever the mode.
                final PushRequest param = (PushRequest) intent.getSerializableExtra("regist_push_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_UNREG_USER task Completed! map.toString(): " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".UNREG_USER");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.unregisterUser(context, param);

            } else if (action.equals(".GCM_SEND_MESSAGE")) {
                // The "send_msg_info" extra goes to sendMessage without a cast, so whatever
                // Serializable it holds, or null, reaches the task unchanged.
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_SEND_MESSAGE task Completed! map.toString(): " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".SEND_MESSAGE");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.sendMessage(context, intent.getSerializableExtra("send_msg_info"));

            } else if (action.equals(".GCM_READ_CONFIRM")) {
                // Read and receive confirmations take a MessageInfo instead of a PushRequest, from
                // "read_msg_info" and "receive_msg_info" respectively.
                final MessageInfo param = (MessageInfo) intent.getSerializableExtra("read_msg_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_READ_CONFIRM task Completed! map.toString(): " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".READ_CONFIRM");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.readConfirm(context, param);

            } else if (action.equals(".GCM_RECEIVE_CONFIRM")) {
                final MessageInfo param = (MessageInfo) intent.getSerializableExtra("receive_msg_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_GCM_RECEIVE_CONFIRM task Completed! map.toString(): " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".RECEIVE_CONFIRM");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.receiveConfirm(context, param);

            } else if (action.equals(".GCM_INITBADGENO")) {
                // The badge request arrives as JSON text. On a JSONException the stack trace is
                // printed, obj stays null, and initBadgeNo still runs with a null parameter.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(intent.getStringExtra("badge_info"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final JSONObject param = obj;
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[GcmActionReceiver] ACTION_INITBADGE_COMPLETED task Completed! map.toString(): " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".INITBADGENO");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.initBadgeNo(context, param);

            } else if (action.equals(".GCM_APPALIVE")) {
                // Parsed the same way as the badge request: malformed JSON leaves obj null and
                // appAlive is still called.
                JSONObject obj = null;
                try {
                    obj = new JSONObject(intent.getStringExtra("app_alive_info"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                final JSONObject param = obj;
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(" [GcmActionReceiver] ACTION_GCM_APPALIVE task Completed! resultMap: " + resultMap.toString());
                        // App-alive is the only command whose completion sends nothing. It only
                        // records a timestamp under "GCM_APPALIVE_UPDATE".
                        PushUtils.setTimeStamp(context, "GCM_APPALIVE_UPDATE");
                    }
                }.appAlive(context, param);

            } else if (action.equals(".GCM_REG_GROUP")) {
                // Group commands pass a plain topic-name string from "group_info"; a missing extra
                // passes null.
                final String groupTopicName = intent.getStringExtra("group_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! resultMap: " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".REG_GROUP");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.registerGroup(context, groupTopicName);

            } else if (action.equals(".GCM_UNREG_GROUP")) {
                // Same extra and reply pattern as group registration, answered as ".UNREG_GROUP".
                final String groupTopicName = intent.getStringExtra("group_info");
                new PushTask() {
                    @Override
                    public void onTaskCompleted(Map map) {
                        Intent intent = new Intent(context.getPackageName() + ".ACTION_COMPLETED");
                        intent.putExtra("API_TYPE", "GCM");
                        Map resultMap = new HashMap();
                        resultMap.putAll(map);
                        DebugLog.debug(TAG, "[UpnsActionReceiver] ACTION_READ_CONFIRM task Completed! resultMap: " + resultMap.toString());
                        intent.putExtra("BUNDLE", ".UNREG_GROUP");
                        intent.putExtra("RESULT", new JSONObject(resultMap).toString());
                        PushUtils.sendActionBroadcast(context, intent);
                    }
                }.unregisterGroup(context, groupTopicName);

            } else {
                // An unrecognised command starts no task and sends no reply.
                DebugLog.debug(TAG, "[GcmActionReceiver] Not supported GCM action!");
            }
        } catch (Exception e) {
            // Exceptions raised while dispatching on this thread, such as bad casts or a missing
            // action, are logged here instead of propagating out of onReceive.
            DebugLog.error(e);
        }
    }
}
