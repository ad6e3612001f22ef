package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.dalnoza.app.disastersafety.main.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.push.util.PushUtils;
import device.DeviceSetup;
import device.User;
import m.client.push.library.service.UPNSJobService;
import standin.ApiStandIn;
import standin.PushStandIn;

/**
 * The start command (build/run start): starts the stand-in servers on this machine, boots the app under Robolectric
 * from its launcher intent as a fresh install, answers the start-up's questions as a person would (yes, agree, grant)
 * until the app opens its main screen, then prints the activity shown and its visible texts (and those of a dialog
 * over it) and writes a PNG of the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiStandIn api = new ApiStandIn(0, "1.0").start();
        PushStandIn push = new PushStandIn(0).start();
        System.setProperty("server.url", api.baseUrl());
        DeviceSetup.prepare(app);
        PushUtils.putStringStorage("RECEIVER_SERVER_URL", push.receiverUrl(), app);
        System.out.println("START: API and web stand-in at " + api.baseUrl() + ", push receiver stand-in at "
                + push.receiverUrl() + ", MQTT broker at " + push.brokerUrl());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = launch(launch);
        // a person answers the start-up's questions: yes, agree, and every permission granted
        Intent main = User.runUntilStarted(shown, MainActivity.class, User::agree, true);
        // A null result means the start-up never asked for MainActivity; the last activity shown
        // is reported instead.
        if (main != null) {
            shown = launch(main);
            // Lets work that the main looper has queued up to three seconds ahead run before the
            // screen is captured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        System.out.println("START: activity shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // The decor view is measured and laid out to a fixed 1080x1920 frame so that draw fills
        // the bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // The latest dialog may already be dismissed, hence the isShowing check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("START: dialog shown:");
            View dialogView = dialog.getWindow().getDecorView();
            printTexts(dialogView);
            // The width is exactly 960 and the height at most 1920, so the dialog takes its
            // content's height and is laid out at that measured height.
            dialogView.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            dialogView.layout(0, 0, 960, dialogView.getMeasuredHeight());
            // Dims the screen already drawn with black at alpha 0x99 (153 of 255) before the
            // dialog goes on top.
            canvas.drawColor(0x99000000);
            // Centres the dialog: 60 is (1080 - 960) / 2. A measured height of 600 gives a
            // vertical offset of (1920 - 600) / 2 = 660.
            canvas.translate(60, (1920 - dialogView.getMeasuredHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, and target must already exist or
        // FileOutputStream throws.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: screen written to " + png.getAbsolutePath());
        UPNSJobService.stop();
        push.stop();
        api.stop();
    }

    /**
     * The intent's component must be set and must name a loadable Activity subclass; otherwise
     * this throws. setup() drives the activity through create, start and resume to visible.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("START: launching " + type.getName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree. Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("START: text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
