/*
 * Background job that fetches the current FCM token and, when it differs from the stored GCM_PSID,
 * saves it and registers it with the push server again. The job stops early, doing nothing, when
 * CUID is empty, the token is empty or equal to the stored one, the config is null, or no GCM_PSID
 * has been stored yet. MULTI mode registers through PushManager2.registerUser; other modes use
 * RegPushCallback or RegServiceCallback according to ConnectionManager.currentMode, and those
 * callbacks broadcast the outcome. Failures are logged, reported when debugMode is on, and may
 * show a toast.
 */
package app.push.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import app.push.common.PushConfig;
import app.push.common.DebugLog;
import app.push.common.PushRequest;
import push.PushManager2;
import app.push.manager.ConnectionManager;
import app.push.register.ErrorReporter;
import com.google.firebase.FirebaseApp;

/**
 * Every path returns null, so callers learn the outcome only through the callbacks' broadcasts.
 */
public class RefreshTokenTask extends AsyncTask<Void, Void, String> {

    /**
     * Read by the callbacks through task.context when registration completes.
     */
    public final Context context;

    public RefreshTokenTask(Context context) {
        this.context = context;
    }

    protected String doInBackground(Void... params) {
        try {
            Log.d("Push Utils", "new Token");

            ConnectionManager.getInstance().initialize(context);

            String cuid = PushUtils.getStoredString("CUID", context);
            if (TextUtils.isEmpty(cuid)) {
                DebugLog.warn("CUID IS NULL");
                return null;
            }

            // A default FirebaseApp must exist before FirebaseInstanceId is used for the token
            // call below.
            FirebaseApp.initializeApp(context);

            String token = PushUtils.getFcmToken(context, null);

            if (TextUtils.isEmpty(token)) {
                if (PushUtils.debugMode) {
                    ErrorReporter reporter = ErrorReporter.getInstance(context);
                    reporter.report(DebugLog.createException("gcm token is null"));
                }
                DebugLog.debug("Refreshed token: " + token);
                return null;
            }

            DebugLog.debug("Refreshed token: " + token);
            String oldToken = PushUtils.getStoredStringWithDefault("GCM_PSID", context, "");
            if (!TextUtils.isEmpty(oldToken)) {
                if (oldToken.equals(token)) {
                    DebugLog.warn("TOKEN IS SAME");
                    return null;
                }
            }

            PushConfig account = PushManager2.getInstance().getPushConfig(context);

            if (account == null) {
                return null;
            }

            if (TextUtils.isEmpty(token)) {
                if (PushUtils.debugMode) {
                    ErrorReporter reporter = ErrorReporter.getInstance(context);
                    reporter.report(DebugLog.createException("gcm goken is null"));
                }
            } else {
                // Without a stored GCM_PSID, nothing is saved or registered; this task only
                // replaces an existing id.
                String oldPsid = PushUtils.getStoredString("GCM_PSID", context);

                if (TextUtils.isEmpty(oldPsid)) {
                    DebugLog.info("old psid : " + PushUtils.getStoredString("GCM_PSID", context));
                    return null;
                }
            }


            // GCM_PSID is overwritten before the server call, so a failed registration still
            // leaves the new token stored, and a rerun stops at TOKEN IS SAME.
            PushUtils.putStringStorage("GCM_PSID", token, context);

            PushRequest request = new PushRequest();
            request.setCuid(PushUtils.getStoredStringWithDefault("CUID", context, "GUEST"));
            request.setCname(PushUtils.getStoredStringWithDefault("CNAME", context, "GUEST"));

            // In ALL mode, a device-type user is registered as GUEST whatever CUID and CNAME are
            // stored.
            if (PushManager2.getInstance().getPushConfig(context).getMode().equals("ALL")) {
                if (account.getUserType().trim().equals("device")) {
                    request.setCuid("GUEST");
                    request.setCname("GUEST");
                }
            }

            request.setAppId(PushUtils.getAppPackageName(context));
            request.setDeviceId(PushUtils.getDeviceId(context));
            request.setPhoneNumber(PushUtils.getPhoneNumber(context));
            request.setPnsId("GCM");
            request.setPsid(token);

            if (ConnectionManager.getInstance().getConfig(context).getMode().equals("MULTI")) {
                String cuidForPush = PushUtils.getStoredStringWithDefault("CUID", context, "GUEST");
                String cnameForPush = PushUtils.getStoredStringWithDefault("CNAME", context, "GUEST");

                PushManager2.getInstance().registerUser(context, cuidForPush, cnameForPush);

            } else {
                if (ConnectionManager.currentMode == ConnectionManager.MODE_PUSH) {
                    new RegPushCallback(this).registerPushService(context, request);
                } else {
                    new RegServiceCallback(this).registerServiceAndUser(context, request);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (PushUtils.debugMode) {
                ErrorReporter reporter = ErrorReporter.getInstance(context);
                reporter.report(DebugLog.logException(e));
            }

            // When enabled, a toast is shown on the main thread.
            PushUtils.showTokenFailToast(context);
        }

        return null;
    }
}
