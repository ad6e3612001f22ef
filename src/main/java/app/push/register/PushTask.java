/*
 * Wraps a private PushRegistrar and exposes each receiver server operation as a method that passes
 * its data and an operation number to executeAsync; subclasses override onTaskCompleted to get the
 * result map, which only the registrar's onBodyReceived forwards. The data type depends on the
 * operation: a PushRequest for service and user registration, a MessageInfo for confirms, a group
 * sequence string or a JSONObject. ConfigCallback adds operations 9 and 16 through the same run.
 */
package app.push.register;

import android.content.Context;

import java.util.Map;

import app.push.common.MessageInfo;
import app.push.common.PushConfig;
import app.push.common.PushMessage;
import app.push.common.PushRequest;
import app.push.manager.ConnectionManager;
import app.push.util.PushUtils;

import org.json.JSONObject;

/**
 * Runs one push receiver server operation of PushRegistrar in the background (executeAsync) and
 * hands its result map to onTaskCompleted.
 */
public class PushTask {

    /**
     * Each PushTask owns its registrar; every callback but onBodyReceived is empty, so messages,
     * errors and registration events arriving through it are dropped here.
     */
    private final PushRegistrar registrar = new PushRegistrar() {
        @Override public void onBodyReceived(Map result) { onTaskCompleted(result); }
        @Override public void onSendResult(Context context, MessageInfo messsage) { }
        @Override public void onSentAck(Context context, MessageInfo message) { }
        @Override public void onPushMessage(Context context, PushMessage message) { }
        @Override public void onJsonEvent(Context context, JSONObject message) { }
        @Override public void onStringEvent(Context context, String message) { }
        @Override public void onDeleted(Context context, PushRequest request) { }
        @Override public void onError(Context context, String errorId) { }
        @Override public void onServiceEvent(Context context, PushRequest request) { }
        @Override public void onReceived(Context context, PushRequest request) { }
        @Override public void onJsonReceived(Context context, JSONObject message) { }
        @Override public void onRegistered(Context context, PushRequest request) { }
        @Override public void onUnregistered(Context context, PushRequest request) { }
        @Override public void onRegisterFailed(Context context, PushRequest request) { }
        @Override public void onStart(Context context) { }
        @Override public void onStop(Context context) { }
        @Override public void onPause(Context context) { }
    };

    /** The operation's result: RESULT_CODE ("200" on success), RESULT_MSG and its values. */
    public void onTaskCompleted(Map result) {
    }

    /**
     * The op number picks the operation inside PushRegistrar, and data must be the type that
     * operation expects; run is final, so subclasses add operations only by number.
     */
    protected final void run(Context context, Object data, int op) {
        registrar.executeAsync(context, data, op);
    }

    /** The stored registration of this device, for the operations that take none. */
    protected static PushRequest storedRequest(Context context) {
        // getConfig loads the push config asset on first use, so this works even before
        // ConnectionManager.initialize was called.
        PushConfig config = ConnectionManager.getInstance().getConfig(context);
        String type = PushUtils.getStoredStringWithDefault("API_TYPE", context, config.getPushType());
        PushRequest request = new PushRequest();
        request.setPnsId(type);
        request.setCuid(PushUtils.getStoredStringWithDefault("CUID", context, "GUEST"));
        request.setCname(PushUtils.getStoredStringWithDefault("CNAME", context, "GUEST"));
        // The token key follows the type: GCM reads GCM_PSID, and any other type such as FCM or
        // UPNS reads UPNS_PSID, which may be null when nothing is stored.
        request.setPsid(PushUtils.getStoredString("GCM".equals(type) ? "GCM_PSID" : "UPNS_PSID", context));
        request.setAppId(PushUtils.getAppPackageName(context));
        request.setDeviceId(PushUtils.getDeviceId(context));
        // A stored receiver URL wins over the config's; loadConfig seeds the stored one from the
        // config when none is stored.
        request.setServerUrl(PushUtils.getStoredStringWithDefault("RECEIVER_SERVER_URL", context, config.getServerUrl()));
        return request;
    }

    public void checkRegisteredService(Context context, PushRequest request) { run(context, request, 0); }
    public void registerPushService(Context context, PushRequest request) { run(context, request, 1); }
    public void updatePushServiceDate(Context context, PushRequest request) { run(context, request, 2); }
    /**
     * Unregistering takes no request from the caller; it sends the one rebuilt from stored values.
     */
    public void unregisterPushService(Context context) { run(context, storedRequest(context), 3); }
    public void registerUser(Context context, PushRequest request) { run(context, request, 4); }
    public void unregisterUser(Context context, PushRequest request) { run(context, request, 5); }
    public void receiveConfirm(Context context, MessageInfo message) { run(context, message, 6); }
    public void readConfirm(Context context, MessageInfo message) { run(context, message, 7); }
    public void sendMessage(Context context, Object message) { run(context, message, 8); }
    public void registerGroup(Context context, String groupSeq) { run(context, groupSeq, 10); }
    public void unregisterGroup(Context context, String groupSeq) { run(context, groupSeq, 11); }
    public void registerServiceAndUser(Context context, PushRequest request) { run(context, request, 13); }
    public void initBadgeNo(Context context, JSONObject info) { run(context, info, 14); }
    public void appAlive(Context context, JSONObject info) { run(context, info, 15); }
}
