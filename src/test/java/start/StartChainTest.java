package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.main.MainActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import app.location.LocationDatabase;
import app.push.util.PushUtils;
import app.util.CommonUtils;
import device.ApiStandInRule;
import device.User;
import kr.go.nema.disasteralert_new.R;
import m.client.push.library.service.UPNSJobService;
import prefs.AppPrefs;
import standin.ApiStandIn;
import standin.PushStandIn;

/** The launcher's start-up chain from a fresh install to MainActivity, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {
    @Rule
    public final ApiStandInRule server = new ApiStandInRule();
    private ApiStandIn api;
    private PushStandIn push;
    private Application app;
    /**
     * Each entry reads "label -> choice". The list is cleared between the two starts of the notice
     * test.
     */
    private final List<String> dialogsSeen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        api = server.api;
        push = new PushStandIn(0).start();
        app = RuntimeEnvironment.getApplication();
        PushUtils.putStringStorage("RECEIVER_SERVER_URL", push.receiverUrl(), app);
    }

    @After
    public void tearDown() {
        UPNSJobService.stop();
        push.stop();
    }

    /**
     * An answer is a DialogInterface button code or a view id to click. It is recorded after it is
     * chosen and before it is returned. The result is the MainActivity intent, or null if main was
     * never started.
     */
    private Intent start(Function<Dialog, Integer> answer) throws InterruptedException {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        return User.runUntilStarted(intro, MainActivity.class, dialog -> {
            Integer choice = answer.apply(dialog);
            dialogsSeen.add(title(dialog) + " -> " + choice);
            return choice;
        }, true);
    }

    /**
     * An AlertDialog is labelled by its negative button's text, for example "alert:" plus the
     * disagree string, or "alert" if it has none. Any other dialog is labelled by its class's
     * simple name.
     */
    private static String title(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            Button negative = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            return negative == null ? "alert" : "alert:" + negative.getText();
        }
        return dialog.getClass().getSimpleName();
    }

    private boolean isConsent(Dialog dialog) {
        return title(dialog).equals("alert:" + app.getString(R.string.disagree));
    }

    @Test
    public void freshInstallAgreeingRunsEveryStepToMain() throws Exception {
        Intent main = start(User::agree);
        assertNotNull("main not reached; dialogs " + dialogsSeen, main);
        // The default of -1 tells a missing extra apart from mode 0.
        assertEquals(0, main.getIntExtra("currentMode", -1));
        assertTrue(AppPrefs.isPushAgreed(app));
        assertTrue(AppPrefs.isNotificationEnabled(app));
        assertFalse(AppPrefs.isFirstRun(app));
        assertEquals("Y", api.lastRequest("/API/createMobile3.do").get("disasterBreakingNewsPushYN"));
        // After agreeing, the start-up leaves exactly 10 entries in the location database.
        assertEquals(10, LocationDatabase.getInstance(app).getAllAsMap().size());
        assertEquals(push.received.toString(), 1, push.services.size());
        assertEquals("the push account is registered once: " + push.received, 1, push.received.stream().filter(r -> "new_rcv_register_service_and_user.ctl".equals(r.get("path"))).count());
        assertMainNotStartedAgain();

        // the push account carries this device's id, and the UPNS client connects and takes a DR message sent to it
        String cuid = CommonUtils.getUniqueId(app);
        assertNotNull(cuid);
        assertEquals(cuid, push.lastCall("new_rcv_register_service_and_user.ctl").get("CUID"));
        // This is a suffix match, so the uniqueId the API receives may carry text before the
        // device id.
        assertTrue(api.lastRequest("/API/createMobile3.do").get("uniqueId").endsWith(cuid));
        String psid = PushUtils.getStoredString("UPNS_PSID", app);
        User.waitFor("connected and subscribed", () -> push.lastCall("rcv_comm_configuration.ctl") != null
                && UPNSJobService.connection != null && UPNSJobService.connection.isConnected() && push.subscribed.contains(psid));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Taken before sending, so the wait below is relative: with 2 notifications already
        // posted, it waits for 3.
        int shown = shadowOf(manager).getAllNotifications().size();
        assertEquals(1, push.send(cuid, new JSONObject().put("type", "DR").put("msg", "Heavy rain warning").put("url", "")
                .put("msgsn", "501").put("locations", "1100000000").put("safetytype", "").toString()));
        User.waitFor("DR message shown", () -> shadowOf(manager).getAllNotifications().size() == shown + 1);
    }

    private void assertMainNotStartedAgain() throws InterruptedException {
        // Gives delayed starts three seconds to fire, then drains every started intent. Any intent
        // for MainActivity fails; intents with no component pass.
        User.runFor(3000);
        for (Intent again; (again = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse("main started twice", again.getComponent() != null && MainActivity.class.getName().equals(again.getComponent().getClassName()));
        }
    }

    @Test
    public void deviceRegistrationWithNoAnswerStillOpensMainOnce() throws Exception {
        api.down.add("/API/createMobile3.do");
        assertNotNull("main not reached; dialogs " + dialogsSeen, start(User::agree));
        assertMainNotStartedAgain();
    }

    @Test
    public void disagreeingSkipsPushAndStillReachesMain() throws Exception {
        // Only the consent dialog, whose negative button reads disagree, gets a no; every other
        // dialog gets yes.
        Intent main = start(dialog -> isConsent(dialog) ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
        assertNotNull("main not reached; dialogs " + dialogsSeen, main);
        assertFalse(AppPrefs.isPushAgreed(app));
        assertEquals("N", api.lastRequest("/API/createMobile3.do").get("disasterBreakingNewsPushYN"));
    }

    @Test
    public void emergencyNoticeDetailOpensInMainAndASeenNoticeIsNotShownAgain() throws Exception {
        api.setToolbarNotice("5", "Notice", "Evacuate", "notice/showDetail.do?seq=31");
        Intent main = start(dialog -> {
            // Dialogs without a detail button get yes. The notice dialog has its checkbox ticked
            // and its detail button's id returned as the choice.
            if (dialog.findViewById(R.id.detailBtn) == null) {
                return DialogInterface.BUTTON_POSITIVE;
            }
            dialog.findViewById(R.id.checkBox).performClick(); // don't show again
            return R.id.detailBtn;
        });
        assertNotNull("main not reached; dialogs " + dialogsSeen, main);
        assertEquals("5", AppPrefs.getSavedSeq(app));
        // main shows the detail page on the server, and is still running past its delayed navigation
        ShadowChoreographer.setPaused(true);
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, main).setup();
        User.runFor(5000);
        assertEquals(api.baseUrl() + "/notice/showDetail.do?seq=31", shadowOf(opened.get().webFragment.webView).getLastLoadedUrl());
        assertFalse(opened.get().webFragment.isHidden());
        assertFalse(opened.get().isFinishing());
        opened.pause().stop().destroy();

        // the next start: the same notice stays hidden, and the server's other version brings the update dialog
        dialogsSeen.clear();
        // Every dialog is answered with its negative button.
        main = start(dialog -> DialogInterface.BUTTON_NEGATIVE);
        assertNotNull("main not reached; dialogs " + dialogsSeen, main);
        assertFalse(dialogsSeen.toString(), dialogsSeen.toString().contains("EmergencyAlertDialog"));
        // -2 is DialogInterface.BUTTON_NEGATIVE, so this entry is the update dialog with its "no"
        // button chosen.
        assertTrue(dialogsSeen.toString(), dialogsSeen.contains("alert:" + app.getString(R.string.no) + " -> -2"));
        assertEquals("/API/getCurrentAppVersion.do", api.received.get(api.received.size() - 1).get("path"));
    }
}
