package app.push.register;

import android.content.Context;

import java.util.Map;

/**
 * PushTask as the UPNS side uses it; the result goes to onComplete.
 */
public class ConfigCallback extends PushTask {

    @Override
    public final void onTaskCompleted(Map result) {
        onComplete(result);
    }

    public void onComplete(Map result) {
    }

    public void requestServerConfig(Context context) { run(context, null, 9); }
    public void requestServerInfo(Context context) { run(context, null, 16); }
}
