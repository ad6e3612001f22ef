package pushutil;

import android.content.Context;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import app.push.common.PushConfig2;
import m.client.push.library.service.UPNSListenableWork;

/**
 * Schedules the next run of UPNSListenableWork, the UPNS keep-alive check, one restart interval
 * from now (the work schedules itself again when it runs).
 */
public final class PushBootstrap {

    public static final String WORK_NAME = "UPNSListenableWork";

    private PushBootstrap() {
    }

    public static void scheduleWork(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UPNSListenableWork.class)
                .setInitialDelay(PushConfig2.restartInterval, TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }
}
