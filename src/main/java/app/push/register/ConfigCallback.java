package app.push.register;

import android.content.Context;

import java.util.Map;

import app.push.common.MessageInfo;
import app.push.common.PushRequest;

/**
 * PushTask under the names the UPNS side uses; the result goes to onComplete and onResult.
 */
public class ConfigCallback extends PushTask {

    @Override
    public final void onTaskCompleted(Map result) {
        onComplete(result);
        onResult(result);
    }

    public void onComplete(Map result) {
    }

    public void onResult(Map result) {
    }

    public void checkRegistered(Context context, PushRequest request) { checkRegisteredService(context, request); }
    public void registerPush(Context context, PushRequest request) { registerPushService(context, request); }
    public void unregisterPush(Context context) { unregisterPushService(context); }
    public void confirmReceive(Context context, MessageInfo message) { receiveConfirm(context, message); }
    public void confirmRead(Context context, MessageInfo message) { readConfirm(context, message); }
    public void requestServerConfig(Context context) { run(context, null, 9); }
    public void requestServerInfo(Context context) { run(context, null, 16); }
}
