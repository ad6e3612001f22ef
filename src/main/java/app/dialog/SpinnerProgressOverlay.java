/*
 * Progress overlay with an indeterminate spinner and a loading message. A view rebuilt after
 * removal holds only a plain spinner.
 */
package app.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import kr.go.nema.disasteralert_new.R;

import util.DisplayUtil;

/**
 * Indeterminate spinner with a message. The constructor adds its view to the activity, hidden
 * until start.
 */
public class SpinnerProgressOverlay extends ProgressOverlay {

    public SpinnerProgressOverlay(Activity activity){
        super(activity);

        this.inflateSpinnerLayout();
        // This runs after inflation, since setMessageText ignores a null messageText.
        this.setMessageText("데이터를 가져오는 중입니다. \n잠시만 기다려주세요..");
    }

    @Override
    public void ensureView() {
        // A rebuild after removeContainer uses the layout built in code, not the inflated one.
        this.buildSpinnerLayout();
    }

    @Override
    public void stopProgress() {
        super.stopProgress();
    }

    public void inflateSpinnerLayout() {

        if(this.activity == null)
            return;

        LayoutInflater inflater = this.activity.getLayoutInflater();
        this.container = (LinearLayout) inflater.inflate(R.layout.progress_circle_msg, null);

        this.progressBar = container.findViewById(R.id.progress);
        // Being indeterminate, the spinner doesn't show progress values. With no percent labels,
        // code 1 messages have no visible effect here.
        this.progressBar.setIndeterminate(true);
        LinearLayout wrap = container.findViewById(R.id.wrap_layout);
        wrap.setElevation(20);

        this.messageText = container.findViewById(R.id.msg_txt);

        int p = DisplayUtil.dpToPx(this.activity, 10);
        this.container.setPadding(p, 0, p, 0);
        this.container.setVisibility(LinearLayout.GONE);
        this.activity.addContentView(this.container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds a bare centered spinner in code; the default ProgressBar style is indeterminate.
     * messageText is not reassigned, so this container has no message view.
     */
    public void buildSpinnerLayout() {
        progressBar = new ProgressBar(activity);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
        ));

        container = new LinearLayout(activity);
        container.addView(progressBar);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        // Hidden until start queues code 4. The MATCH_PARENT params let the centered spinner sit
        // mid-screen over the content.
        container.setVisibility(LinearLayout.GONE);
        activity.addContentView(container, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }



}
