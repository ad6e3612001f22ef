/*
 * Base for full-screen progress overlays attached to an activity. All view work goes through one
 * Handler as numbered messages. That Handler is built without a Looper, so it binds to the
 * constructing thread, and requests from any thread run there in order. start queues view creation
 * if needed, then showing and touch blocking, and can launch a ticker. stopProgress drops pending
 * updates, restores touch and hides the view. Subclasses supply views by filling the public fields
 * and overriding ensureView.
 */
package app.dialog;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressOverlay {

    public String tag = getClass().getName();
    public Activity activity;

    public ProgressBar progressBar = null;
    public TextView percentText = null;
    public TextView percentText2 = null;
    public LinearLayout container = null;
    public TextView messageText = null;

    public boolean stopped = false;
    public int progress = 0;

    // 1: 진행률 갱신, 2: 뷰 생성, 3: 뷰 제거, 4/5: 표시/숨김, 6/7: 터치 허용/차단
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The null checks let subclasses without a bar or labels ignore the value. For
            // example, 42 shows as 42% and 42/100 wherever those views exist.
            if(msg.what == 1) {
                if(progressBar != null)
                    progressBar.setProgress(msg.arg1);
                if(percentText != null)
                    percentText.setText(msg.arg1 + "%");
                if(percentText2 != null)
                    percentText2.setText(msg.arg1 + "/100");
            }else if(msg.what == 2) {
                ensureView();
            }else if(msg.what == 3) {
                removeContainer();
            }else if(msg.what == 6){
                setTouchEnabled(true);
            }else if(msg.what == 7){
                setTouchEnabled(false);
            }else if (msg.what == 4) {
                setContainerVisible(true);
            }else if (msg.what == 5) {
                setContainerVisible(false);
            }

            return true;
        }
    });

    /**
     * The first run happens on the thread that start creates; each later run is posted to the
     * handler 1000 ms after the previous one. The value goes 1, 2 … 99, and then 100 resets to 0.
     */
    public Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            progress += 1;
            if(progress >= 100) progress = 0;
            setProgressValue(progress);

            // After stopProgress, a tick that is already queued still runs and sends one more
            // value, then stops rescheduling.
            if(!stopped) {
                handler.postDelayed(this, 1000);
            }else {
                handler.removeCallbacks(this);
            }
        }
    };

    public ProgressOverlay(Activity activity) {
        this.activity = activity;
    }

    public void ensureView() {
    }

    public void stopProgress() {
        this.stopped = true;

        if(this.handler != null) {
            // Removing pending code 1 messages drops queued values. Code 6 is queued before 5, so
            // touch comes back before the overlay hides.
            this.handler.removeMessages(1);
            this.handler.sendEmptyMessage(6);
            this.handler.sendEmptyMessage(5);
        }
    }

    public final void setContainerVisible(boolean visible) {
        if(this.container == null)
            return;

        if(visible)
            this.container.setVisibility(LinearLayout.VISIBLE);
        else
            this.container.setVisibility(LinearLayout.GONE);
    }

    public void removeContainer() {
        if(this.container == null)
            return;

        ViewGroup parent = (ViewGroup) this.container.getParent();
        if(parent != null) {
            parent.removeView(this.container);
        }
        // Cleared so the next start rebuilds the view through ensureView.
        this.container = null;
    }

    public void setMessageText(String text) {
        if(this.messageText != null) {
            this.messageText.setText(text);
        }
    }

    public void setProgressValue(int value) {

        Log.i(tag, "setProgressValue >>  " + value);

        Message msg = new Message();
        msg.what = 1;
        msg.arg1 = value;
        this.handler.sendMessage(msg);
    }

    public void setTouchEnabled(boolean enabled) {
        // 화면 터치 활성화 / 비활성화
        if(enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void start(boolean viaThread) {
        if(this.container == null) {
            // Code 2 is queued ahead of 4 and 7, so the view exists by the time the show message
            // is handled.
            this.handler.sendEmptyMessage(2);
        }
        this.handler.sendEmptyMessage(4);
        this.handler.sendEmptyMessage(7);

        this.stopped = false;

        if(viaThread) {
            this.progress = 0;
            (new Thread(this.progressTicker)).start();
        }
    }
}
