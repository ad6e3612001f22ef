/*
 * Completion handler for the push-service registration that RefreshTokenTask starts. It puts the
 * result map, as JSON in the RESULT extra, on a <package>.ACTION_COMPLETED intent with API_TYPE
 * GCM and BUNDLE .REG_PUSHSERVICE, and routes it through PushUtils.sendActionBroadcast.
 */
package app.push.util;

import org.json.JSONObject;
import android.content.Intent;

import java.util.Map;

import app.push.common.DebugLog;
import app.push.register.PushTask;

public class RegPushCallback extends PushTask {

    public final RefreshTokenTask task;

    public RegPushCallback(RefreshTokenTask task) {
        this.task = task;
    }

    @Override
    public void onTaskCompleted(Map result) {
        DebugLog.debug("GCMInstanceIDListenerService", "[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
        Intent intent = new Intent(task.context.getPackageName() + ".ACTION_COMPLETED");
        intent.putExtra("API_TYPE", "GCM");
        intent.putExtra("BUNDLE", ".REG_PUSHSERVICE");
        intent.putExtra("RESULT", new JSONObject(result).toString());

        PushUtils.sendActionBroadcast(task.context, intent);
    }
}
