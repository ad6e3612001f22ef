/*
 * Completion handler for the service-and-user registration that RefreshTokenTask starts. It puts
 * the result map, as JSON in the RESULT extra, on a <package>.ACTION_COMPLETED intent with
 * API_TYPE GCM and BUNDLE .REG_SERVICE_AND_USER, and routes it through
 * PushUtils.sendActionBroadcast.
 */
package app.push.util;

import org.json.JSONObject;
import android.content.Intent;

import java.util.Map;

import app.push.common.DebugLog;
import app.push.register.PushTask;

public class RegServiceCallback extends PushTask {

    public final RefreshTokenTask task;

    public RegServiceCallback(RefreshTokenTask task) {
        this.task = task;
    }

    @Override
    public void onTaskCompleted(Map result) {
        DebugLog.info("GCMInstanceIDListenerService[GCMInstanceIDListenerService] task Completed! taskNo : " + result.toString());
        Intent intent = new Intent(task.context.getPackageName() + ".ACTION_COMPLETED");
        intent.putExtra("API_TYPE", "GCM");
        intent.putExtra("BUNDLE", ".REG_SERVICE_AND_USER");
        intent.putExtra("RESULT", new JSONObject(result).toString());

        PushUtils.sendActionBroadcast(task.context, intent);
    }
}
