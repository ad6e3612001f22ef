/*
 * Progress overlay with a horizontal bar, a percent label, a count label and a download message.
 * It is inflated from a layout and added over the activity's content, hidden until start shows it.
 */
package app.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import kr.go.nema.disasteralert_new.R;

import util.DisplayUtil;

public class BarProgressOverlay extends ProgressOverlay {
    public BarProgressOverlay(Activity activity) {
        super(activity);

        this.inflateBarLayout();
        // This runs after inflation because setMessageText does nothing while messageText is null.
        this.setMessageText(activity.getResources().getString(R.string.DOWNLOAD_FILE_DIALOG_MESSAGE));
    }

    @Override
    public void ensureView() {
        // After removeContainer, this inflates a fresh layout and adds it again. The download
        // message is not reapplied, so the layout's own text shows.
        this.inflateBarLayout();
    }

    @Override
    public void setProgressValue(int value) {
        super.setProgressValue(value);
    }

    public void inflateBarLayout() {

        if(this.activity == null)
            return;

        LayoutInflater inflater = this.activity.getLayoutInflater();
        this.container = (LinearLayout) inflater.inflate(R.layout.progress_bar_msg, null);

        this.progressBar = container.findViewById(R.id.progress);
        this.percentText = container.findViewById(R.id.progrss_percent);
        this.percentText2 = container.findViewById(R.id.progrss_percent2);
        LinearLayout wrap = container.findViewById(R.id.wrap_layout);
        wrap.setElevation(20);
        this.messageText = container.findViewById(R.id.msg_txt);

        int p = DisplayUtil.dpToPx(this.activity, 10);
        // Side padding is the pixel value DisplayUtil returns for 10. GONE keeps the overlay
        // invisible until code 4 from start shows it.
        this.container.setPadding(p, 0, p, 0);
        this.container.setVisibility(LinearLayout.GONE);
        this.activity.addContentView(this.container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
