/*
 * Checks the in-app update prompt, the feedback bottom sheet and the store-version bridge on a
 * MainActivity that setUp builds fresh for each test, with the main looper then advanced one
 * second. The update test walks Play's FakeAppUpdateManager to a downloaded state and puts it into
 * AppUpdateManager's static updateManager field; tearDown sets that field back to null so the next
 * test starts without it. withText searches the window's views for the prompt's text.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import java.time.Duration;

import org.dalnoza.app.disastersafety.main.MainActivity;
import org.dalnoza.app.disastersafety.main.WebFragment;
import org.dalnoza.app.disastersafety.ui.BottomSheetFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core.AppUpdateManager;
import device.ApiStandInRule;
import kr.go.nema.disasteralert_new.R;
import standin.ApiStandIn;

/** The in-app update check, the feedback sheet and the store-version lookup, on the running main screen. */
@RunWith(RobolectricTestRunner.class)
public class UpdateSheetAndVersionTest {
    @Rule
    public final ApiStandInRule server = new ApiStandInRule();
    private ApiStandIn api;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        api = server.api;
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing a second lets start-up work posted to the main looper run before each test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "updateManager", null);
    }

    /**
     * Depth-first, visiting children in index order; returns the first TextView whose text
     * contains the string, or null if none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aDownloadedUpdateAsksForARestartWhichInstallsIt() {
        // Before the fake is installed, no view contains the update text.
        assertEquals("no update service here: nothing is offered", null, withText(main.getWindow().getDecorView(), "업데이트"));
        FakeAppUpdateManager fake = new FakeAppUpdateManager(main);
        // Available version code 2; the calls that follow take the fake through accept, download
        // start and completion, so its state is already downloaded when the check runs.
        fake.setUpdateAvailable(2);
        AppUpdateInfo info = fake.getAppUpdateInfo().getResult();
        fake.startUpdateFlowForResult(info, main, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), 1001);
        fake.userAcceptsUpdate();
        fake.downloadStarts();
        fake.downloadCompletes(); // a flexible update that an earlier run started has finished downloading
        ReflectionHelpers.setStaticField(AppUpdateManager.class, "updateManager", fake);

        AppUpdateManager.INSTANCE.checkForAppUpdate(main);
        // Idling lets the listener posted by the check show the restart prompt.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = main.getWindow().getDecorView();
        assertTrue(withText(decor, "다시 시작") != null);
        // The assert that follows shows the tap started the install on the fake.
        withText(decor, "재시작").performClick();
        assertTrue(fake.isInstallSplashScreenVisible());
    }

    @Test
    public void feedbackSheetOpensTheFormClosesAndHidesForAWeek() {
        BottomSheetFragment sheet = new BottomSheetFragment();
        sheet.show(main.getSupportFragmentManager(), "feedback");
        shadowOf(Looper.getMainLooper()).idle();
        // The hidden button opens the form as an ACTION_VIEW intent.
        sheet.requireView().findViewById(R.id.invisibleButton).performClick();
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, form.getAction());
        assertEquals("https://feedback.example/form", form.getDataString());

        // Read before the click, so the stored time must be at least seven days later: 7 × 24 ×
        // 3600 × 1000 = 604,800,000 ms.
        long before = System.currentTimeMillis();
        sheet.requireView().findViewById(R.id.button_do_not_show).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        long hideUntil = app.getSharedPreferences("prefs", 0).getLong("hide_until", 0);
        assertTrue(hideUntil >= before + 7L * 24 * 3600 * 1000);
        assertFalse(sheet.isAdded());
    }

    @Test
    public void pageAskingForTheStoreVersionGetsAnAnswer() throws Exception {
        // Looked up by the name "runNative" that the web fragment registered on its WebView.
        WebFragment.JavaScriptInterface bridge = (WebFragment.JavaScriptInterface)
                shadowOf(main.webFragment.webView).getJavascriptInterface("runNative");
        bridge.getMarketVersion();
        String answered = null;
        // The answer arrives asynchronously, so this polls up to 300 times with 20 ms sleeps,
        // about 6 s in all, until the last loaded URL calls marketVersionResult.
        for (int i = 0; i < 300 && (answered == null || !answered.startsWith("javascript:marketVersionResult(")); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            answered = shadowOf(main.webFragment.webView).getLastLoadedUrl();
        }
        // The last loaded URL is the failure message, so a failure shows what was loaded instead.
        assertTrue(answered, answered.startsWith("javascript:marketVersionResult("));
    }
}
