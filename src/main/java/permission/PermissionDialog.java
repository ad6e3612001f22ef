/*
 * Builds, in its constructor, an alert dialog asking the user to allow notifications. Its positive
 * button opens the system's notification settings for this package; its negative button only
 * dismisses.
 */
package permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import kr.go.nema.disasteralert_new.R;

/**
 * Asks the user to allow the app's notifications; "confirm" opens the app's notification settings.
 */
public class PermissionDialog extends AlertDialog {

    public PermissionDialog(Context context) {
        super(context);
        setTitle(R.string.notification_permission_title);
        setMessage(context.getString(R.string.notification_permission_msg));
        setButton(BUTTON_POSITIVE, context.getString(R.string.confirm), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
            }
        });
        // A null listener leaves the button with only the dialog's default dismiss.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }
}
