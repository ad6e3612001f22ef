/*
 * A WorkManager task that stops the push service and finishes when the configured push type is FCM
 * or GCM. Otherwise it reschedules the UPNSJobService job, connects when the type is UPNS or UPNC,
 * and schedules its next run through PushBootstrap.scheduleWork. Exceptions in either try block
 * are swallowed, and both returns report success, so WorkManager does not retry.
 */
package m.client.push.library.service;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.push.common.DebugLog;

import pushutil.PushBootstrap;

import push.PushManager;
import push.PushManager2;

public class UPNSListenableWork extends Worker {
    public UPNSListenableWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        //background upns 수신 모드가 아닌 경우 서비스 중지 및 종료
        try {
            DebugLog.info((PushManager2.getInstance().getPushConfig(getApplicationContext()).getPushType()));
            if (PushManager2.getInstance().getPushConfig(getApplicationContext()).getPushType().equals("FCM")
                    || PushManager2.getInstance().getPushConfig(getApplicationContext()).getPushType().equals("GCM")) {
                PushManager.getInstance().stopPushService(getApplicationContext());
                DebugLog.debug("upns stop");
                return ListenableWorker.Result.success();
            }
        } catch (Exception ignored) {
        }
        // This block is reached when the type is neither FCM nor GCM, or when reading it threw. A
        // null type throws in the first block, lands here, and TextUtils.isEmpty then skips
        // connect.
        try {
            DebugLog.debug("reconnect");
            UPNSJobService.getInstance().scheduleJob(getApplicationContext());
            String pushControlType = PushManager2.getInstance().getPushConfig(getApplicationContext()).getPushType();
            if (!TextUtils.isEmpty(pushControlType) && (pushControlType.equals("UPNS") || pushControlType.equals("UPNC"))) {
                UPNSJobService.getInstance().connect(getApplicationContext());
            }
        } catch (Exception ignored) {

        }
        // Runs on every non-FCM/GCM path, even when rescheduling or connecting failed.
        PushBootstrap.scheduleWork(getApplicationContext());
        return ListenableWorker.Result.success();
    }
}
