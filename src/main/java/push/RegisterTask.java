/*
 * Fetches an FCM token on a background thread and hands it to a TokenCallback for storage and
 * broadcast. It returns early when there is no network. Otherwise it makes sure the PushManager
 * config exists, initializes Firebase, deletes the old token if PushUtils asks for it, and
 * requests a new one. The task's context, cuid and cname fields are read later by TokenCallback,
 * which receives this task.
 */
package push;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;

import app.push.common.DebugLog;
import com.google.firebase.FirebaseApp;
import app.push.util.PushUtils;
import app.push.register.ErrorReporter;
import com.google.android.gms.tasks.Tasks;

/**
 * GCM Token을 받아오는 Task
 */
public class RegisterTask extends AsyncTask<Void, Void, String> {

    /**
     * Final fields that TokenCallback reads when it stores and broadcasts the token.
     */
    public final PushManager pushManager;
    public final String cuid;
    public final String cname;

    public final Context context;

    public RegisterTask(PushManager pushManager, Context context, String cuid, String cname) {
        this.pushManager = pushManager;
        this.context = context;
        this.cuid = cuid;
        this.cname = cname;
    }

    @Override
    protected String doInBackground(Void... params) {
        // The task result is always null; the token is delivered through the callback instead.
        return registerInBackground();
    }

    /**
     * FCM 초기화 후 Token을 받아옴
     */
    private String registerInBackground() {

        try {
            if (!PushUtils.checkNetwork(context)) {
                DebugLog.warn("Network is Not Support");
                return null;
            }

            // 설정이 null 이면 초기화
            if (PushManager.getConfig() == null) {
                // TokenCallback calls PushManager.getConfig() without a null check, so the config
                // must exist before the token is requested.
                pushManager.init(context);
            }

            DebugLog.info("PushHandler", "Firebase App Init");
            // Firebase 초기화
            FirebaseApp.initializeApp(context);
            // The old token is deleted only when one is stored. Tasks.await blocks this background
            // thread until the deletion completes and throws if it fails, which sends control to
            // the catch block.
            if (PushUtils.shouldDeleteFcmToken(context)) {
                DebugLog.info("delete fcm token");
                String fcmToken = PushUtils.getStoredStringWithDefault("GCM_PSID", context, "");
                if (!TextUtils.isEmpty(fcmToken)){
                    DebugLog.info("old token : " + fcmToken);
                    Tasks.await(FirebaseMessaging.getInstance().deleteToken());
                }
            }

            DebugLog.info("PushHandler", "Firebase App Init end ");
            // The token arrives later through TokenCallback.onToken, not as this method's return
            // value.
            PushUtils.requestToken(context, new TokenCallback(this));
        } catch (Exception ex) {
            // Any failure is printed, reported through ErrorReporter only in debug mode, and
            // followed by the token-failure toast.
            ex.printStackTrace();
            if (PushUtils.debugMode) {
                ErrorReporter.getInstance(context).report(DebugLog.logException(ex));
            }
            PushUtils.showTokenFailToast(context);
        }

        return null;
    }

}
