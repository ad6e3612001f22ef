package analytics;

import android.app.Activity;

import app.dialog.AlertDialogFactory;
import kr.go.nema.disasteralert_new.R;

/**
 * Shows a notice to the user in a confirm dialog.
 */
public final class NoticeHelper {

    private NoticeHelper() {
    }

    /** The number identifies the notice; only its text is shown. */
    public static void showNotice(Activity activity, String text, int number) {
        if (!activity.isFinishing()) {
            AlertDialogFactory.createConfirmDialog(activity, activity.getString(R.string.notice), text, null).show();
        }
    }
}
