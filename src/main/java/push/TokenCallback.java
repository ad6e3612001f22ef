/*
 * Receives the FCM token for a RegisterTask. It stores the token, builds a PushRequest from app,
 * user, device and config values, and broadcasts the request to the package-specific ACTION_GCM
 * action with the BUNDLE extra ".GCM_REG_SERVICE_AND_USER".
 */
package push;

import android.content.Intent;
import android.text.TextUtils;

import callback.TokenListener;
import app.push.common.DebugLog;
import app.push.common.PushRequest;
import app.push.util.PushUtils;
import app.push.register.ErrorReporter;

public class TokenCallback implements TokenListener {

    /**
     * Supplies the context, cuid and cname of the registration that requested this token.
     */
    private final RegisterTask registerTask;

    public TokenCallback(RegisterTask registerTask) {
        this.registerTask = registerTask;
    }

    @Override
    public void onToken(String token) {
        DebugLog.info("PushHandler", "[registerGcmServiceAndUser] regId: " + token);

        // An empty token is reported and logged, and neither stored nor broadcast.
        if (TextUtils.isEmpty(token)) {
            if (PushUtils.debugMode)
                ErrorReporter.getInstance(registerTask.context).report(DebugLog.createException("gcm token is null"));

            DebugLog.warn("fcm token is null");
            return;
        }

        // CUID and CNAME are stored only in "GCM" mode, while the token is stored as GCM_PSID in
        // every mode. This relies on PushManager.getConfig() being non-null, which RegisterTask
        // ensures before it requests the token.
        if (PushManager.getConfig().getMode().equals("GCM")) {
            PushUtils.putStringStorage("CUID", registerTask.cuid, registerTask.context);
            PushUtils.putStringStorage("CNAME", registerTask.cname, registerTask.context);
        }
        PushUtils.putStringStorage("GCM_PSID", token, registerTask.context);

        PushRequest registrationInfo = new PushRequest();
        registrationInfo.setAppId(PushUtils.getAppPackageName(registerTask.context));
        registrationInfo.setCuid(registerTask.cuid);
        registrationInfo.setCname(registerTask.cname);
        registrationInfo.setDeviceId(PushUtils.getDeviceId(registerTask.context));
        registrationInfo.setPsid(token);
        // The PNS id is fixed to "GCM", and the sender id, API key, project id and server URL come
        // from the current config.
        registrationInfo.setPnsId("GCM");
        registrationInfo.setSenderId(PushManager.getConfig().getSenderId());
        registrationInfo.setApiKey(PushManager.getConfig().getApiKey());
        registrationInfo.setProjectId(PushManager.getConfig().getProjectId());
        registrationInfo.setServerUrl(PushManager.getConfig().getServerUrl());


        Intent intent = new Intent(registerTask.context.getPackageName() + ".ACTION_GCM");
        intent.putExtra("BUNDLE", ".GCM_REG_SERVICE_AND_USER");
        intent.putExtra("regist_push_info", registrationInfo);
        PushUtils.sendActionBroadcast(registerTask.context, intent);
    }


}
