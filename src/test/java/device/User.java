package device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A person using the device: runs the main looper, answers the dialogs an activity shows with the given answer
 * (a button of DialogInterface, or a view id to click in a dialog of the app's own layout), and grants or denies the
 * permissions it asks for, until the activity starts the one awaited.
 */
public final class User {
    private User() {
    }

    public static Intent runUntilStarted(Activity activity, Class<? extends Activity> awaited,
                                         Function<Dialog, Integer> answer, boolean grant) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowActivity.PermissionsRequest handled = null;
        for (int step = 0; step < 400; step++) {
            runFor(100);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(awaited.getName())) {
                    return next;
                }
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != handled) {
                handled = request;
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (grant) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                }
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false); // the system ends the request as it answers
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                int choice = answer.apply(dialog);
                if (dialog instanceof AlertDialog && choice < 0) {
                    ((AlertDialog) dialog).getButton(choice).performClick();
                } else {
                    View view = dialog.findViewById(choice);
                    view.performClick();
                }
            }
            if (activity.isFinishing()) {
                return null;
            }
        }
        return null;
    }

    /** Lets time pass: the main looper's clock moves in steps of 100 ms, with the background threads given a moment each. */
    public static void runFor(int millis) throws InterruptedException {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets time pass (up to 30 s on the clock, in steps of 50 ms) until the condition holds, and asserts it does. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Agrees to every question. */
    public static Integer agree(Dialog dialog) {
        return DialogInterface.BUTTON_POSITIVE;
    }
}
