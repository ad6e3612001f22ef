package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import kr.go.nema.disasteralert_new.R;

/**
 * On a rooted device (an su binary under the system root, which this run's ANDROID_ROOT points at; the pom runs
 * this class alone with it) the rooting dialog comes up and its confirm closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class RootedDeviceTest {

    @Test
    public void rootedDeviceGetsTheRootingDialogAndFinishes() throws Exception {
        File su = new File(System.getenv("ANDROID_ROOT"), "xbin/su");
        assertTrue(su.getParentFile().mkdirs() || su.getParentFile().isDirectory());
        assertTrue(su.exists() || su.createNewFile());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(intro.getString(R.string.alert_rooting_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(intro.isFinishing());
    }
}
