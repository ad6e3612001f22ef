/*
 * Holds one push configuration in a static field, loaded from ConnectionManager on first use, and
 * turns each push operation into a broadcast built by action(). The configured push type chooses
 * both the action suffix and which of the two bundle names goes into BUNDLE. That is why every
 * operation passes both names. Registration is the one operation that branches further: FCM hands
 * off to RegisterTask, while UPNS builds a PushRequest and broadcasts it directly. reset() drops
 * the configuration so the next call reloads it.
 */
package push;

import android.content.Context;
import android.content.Intent;

import app.push.common.MessageInfo;
import app.push.common.PushConfig;
import app.push.common.PushRequest;
import app.push.manager.ConnectionManager;
import app.push.util.PushUtils;

/**
 * The push library's core, under the PushManager2 facade: it hands each operation to the
 * library's receivers as a broadcast (<package>.ACTION_GCM for FCM, <package>.ACTION_UPNS
 * otherwise), whose BUNDLE names the operation.
 */
public class PushManager {

    /**
     * Created eagerly at class load; every caller shares this instance.
     */
    private static final PushManager instance = new PushManager();
    /**
     * Static, so any instance sees the same configuration, and reset() clears it for all of them.
     */
    private static PushConfig config;

    public static PushManager getInstance() {
        return instance;
    }

    /** The loaded configuration; null before init. */
    public static PushConfig getConfig() {
        return config;
    }

    public void init(Context context) {
        config = ConnectionManager.getInstance().getConfig(context);
    }

    /**
     * Loads the configuration only when none is held yet; every call that depends on the push type
     * goes through here.
     */
    public PushConfig ensureConfig(Context context) {
        if (config == null) {
            init(context);
        }
        return config;
    }

    private boolean isFcm(Context context) {
        String type = ensureConfig(context).getPushType();
        // Both "GCM" and "FCM" count as FCM; any other type, null included, takes the UPNS path.
        return "GCM".equals(type) || "FCM".equals(type);
    }

    private Intent action(Context context, String upnsBundle, String gcmBundle) {
        boolean fcm = isFcm(context);
        // Example: package "a.b" with type "FCM" gives action "a.b.ACTION_GCM" with BUNDLE
        // ".GCM_REG_GROUP"; type "UPNS" gives "a.b.ACTION_UPNS" with ".UPNS_REG_GROUP".
        return new Intent(context.getPackageName() + (fcm ? ".ACTION_GCM" : ".ACTION_UPNS"))
                .putExtra("BUNDLE", fcm ? gcmBundle : upnsBundle);
    }

    /** Registers the service and the user: FCM asks for a token first (RegisterTask); UPNS at once. */
    public void registerWithPermission(Context context, String cuid, String cname) {
        // CUID and CNAME are stored before branching, so both the FCM and the UPNS path have them
        // saved.
        PushUtils.putStringStorage("CUID", cuid, context);
        PushUtils.putStringStorage("CNAME", cname, context);
        if (isFcm(context)) {
            new RegisterTask(this, context, cuid, cname).execute();
            return;
        }
        PushRequest request = new PushRequest();
        request.setCuid(cuid);
        request.setCname(cname);
        // The PNS id sent is the configured push type string itself.
        request.setPnsId(ensureConfig(context).getPushType());
        request.setAppId(PushUtils.getAppPackageName(context));
        request.setDeviceId(PushUtils.getDeviceId(context));
        request.setPhoneNumber(PushUtils.getPhoneNumber(context));
        request.setServerUrl(ensureConfig(context).getServerUrl());
        Intent intent = action(context, ".UPNS_REG_SERVICE_AND_USER", ".GCM_REG_SERVICE_AND_USER")
                .putExtra("regist_push_info", request);
        PushUtils.sendActionBroadcast(context, intent);
    }

    public void registerGroup(Context context, String groupSeq) {
        PushUtils.sendActionBroadcast(context,
                action(context, ".UPNS_REG_GROUP", ".GCM_REG_GROUP").putExtra("group_info", groupSeq));
    }

    public void unregisterGroup(Context context, String groupSeq) {
        PushUtils.sendActionBroadcast(context,
                action(context, ".UPNS_UNREG_GROUP", ".GCM_UNREG_GROUP").putExtra("group_info", groupSeq));
    }

    public void sendReceiveConfirm(Context context, MessageInfo message) {
        PushUtils.sendActionBroadcast(context,
                action(context, ".UPNS_RECEIVE_CONFIRM", ".GCM_RECEIVE_CONFIRM").putExtra("receive_msg_info", message));
    }

    /**
     * Start and stop use fixed action names, not action(), so they do not depend on the push type.
     */
    public void startPushService(Context context) {
        PushUtils.sendActionBroadcast(context, new Intent(context.getPackageName() + ".START_PUSHSERVICE"));
    }

    public void stopPushService(Context context) {
        PushUtils.sendActionBroadcast(context, new Intent(context.getPackageName() + ".STOP_PUSHSERVICE"));
    }

    /** Forgets the loaded configuration; the next use loads it again. */
    public void reset() {
        config = null;
    }
}
