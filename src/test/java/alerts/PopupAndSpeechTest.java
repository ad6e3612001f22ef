/*
 * Sends a DR push message into the Firebase messaging service and catches the PushPopActivity
 * start it causes. That intent is used to build the activity, whose dialog buttons, close timer
 * and speech are then checked. The speech test starts in silent mode with a music volume of 2. It
 * expects speaking to raise the ringer to normal and the volume to 6, and finishing or stopping to
 * restore the saved values, even when speak() is called again before the first utterance ends.
 * setUp turns on the preferences the popup needs and takes SpeechManager's audio manager from its
 * static field.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.Locale;

import org.dalnoza.app.disastersafety.IntroActivity;
import org.dalnoza.app.disastersafety.push.PushPopActivity;
import org.dalnoza.app.disastersafety.push.SpeechManager;
import org.dalnoza.app.disastersafety.receiver.DisasterFirebaseIntentService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import device.DeviceSetup;
import kr.go.nema.disasteralert_new.R;
import prefs.AppPrefs;

/** A DR message with the popup on: PushPopActivity, its buttons and timer, and speech in silent mode. */
@RunWith(RobolectricTestRunner.class)
public class PopupAndSpeechTest {
    private Application app;
    /**
     * Taken from SpeechManager instead of from this test's application, so the ringer and volume
     * the test sets and reads are the ones SpeechManager itself changes.
     */
    private AudioManager audio;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceSetup.prepare(app);
        // SpeechManager is a process-wide object holding the audio service of the first test in this JVM
        audio = ReflectionHelpers.getStaticField(SpeechManager.class, "audioManager");
        // Notifications, push consent and popups are all switched on, so the incoming message
        // leads to a popup.
        AppPrefs.setNotificationEnabled(app, true);
        AppPrefs.setPushAgreed(app, true);
        AppPrefs.setPopupEnabled(app, true);
    }

    private PushPopActivity popupFor(String msg, String sn, String safetyType) throws InterruptedException {
        // The keys the service reads from the message. The safetytype value selects the guide
        // page, so "01001" yields the page name ending showList_01001.html that is checked later.
        Bundle data = new Bundle();
        data.putString("type", "DR");
        data.putString("msg", msg);
        data.putString("url", "");
        data.putString("msgsn", sn);
        data.putString("locations", "1100000000");
        data.putString("safetytype", safetyType);
        Robolectric.setupService(DisasterFirebaseIntentService.class).onMessageReceived(new RemoteMessage(data));
        Intent started = null;
        // Waits up to 50 rounds of 50 ms of looper time plus 20 ms of sleep. If no start arrives,
        // started stays null and the next line fails with a NullPointerException rather than an
        // assertion message.
        for (int i = 0; i < 50 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20); // the history row is inserted on a background thread first
            started = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(PushPopActivity.class.getName(), started.getComponent().getClassName());
        // Built from the captured intent so the activity receives the same extras the service set.
        return Robolectric.buildActivity(PushPopActivity.class, started).setup().get();
    }

    private static Button button(Dialog dialog, String text) {
        // Searches both button rows, skipping a row that is absent. Every child is cast to Button,
        // so any other view type would throw a ClassCastException.
        for (int id : new int[] {R.id.button_container, R.id.button_container2}) {
            ViewGroup row = dialog.findViewById(id);
            for (int i = 0; row != null && i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                if (text.equals(((Button) child).getText().toString())) {
                    return (Button) child;
                }
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void guideButtonOpensTheGuideAndSpeechRaisesThenRestoresTheVolume() throws Exception {
        AppPrefs.setTtsEnabled(app, true);
        AppPrefs.setWhileMuteTtsEnabled(app, true); // speak in silent mode
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);

        PushPopActivity popup = popupFor("태풍 경보", "301", "01001");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Runs 2.1 s of main-looper time so the popup's delayed work has run and a TTS instance
        // exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never calls onInit itself, so the test reports a successful start-up.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS); // the platform's engine is ready
        assertEquals("태풍 경보", shadowOf(tts).getLastSpokenText());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Speaking raised the music volume from the 2 set above to 6 and took the ringer out of
        // silent mode.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The settings saved before speaking must still be the user's silent ringer and volume 2,
        // not the raised values, once this second request is made.
        SpeechManager.INSTANCE.speak("태풍 경보"); // a second alert before the first is heard: the user's own settings stay saved
        shadowOf(tts).getUtteranceProgressListener().onDone("spoken");
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SpeechManager.INSTANCE.speak("태풍 경보"); // spoken again and stopped, as when the popup goes
        shadowOf(tts).getUtteranceProgressListener().onStart("again");
        // Stopping after an utterance has started also restores silent mode and volume 2.
        SpeechManager.INSTANCE.stopSpeaking();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        button(dialog, app.getString(R.string.show_guide)).performClick();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), guide.getComponent().getClassName());
        assertEquals("file:///android_asset/safety_guide/safeGuide/showList_01001.html", guide.getStringExtra("nextUrl"));
        // The guide opens in IntroActivity with mode 4 and a page chosen by the safetytype value,
        // and the popup finishes.
        assertEquals(4, guide.getIntExtra("currentMode", -1));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void facilityButtonCancelsTheNotificationAndThePopupClosesAfterItsTime() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        PushPopActivity popup = popupFor("민방위 경보", "302", "04001");
        // The first popup comes with exactly one posted notification, which the facility button
        // must cancel.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lookup throws if the guide button is missing, so it works as an assertion that the
        // button is shown.
        button(dialog, app.getString(R.string.show_guide)); // its page ships, so the guide and facility buttons show
        button(dialog, "대피장소").performClick();
        Intent facility = shadowOf(app).getNextStartedActivity();
        assertEquals("http://mepv2.safekorea.go.kr/facility/showList.do?facilityType=FTL_1", facility.getStringExtra("nextUrl"));
        assertEquals(4, facility.getIntExtra("currentMode", -1));
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertTrue(popup.isFinishing());

        // A popup time of 1 means a real sleep of 1.3 s followed by running the due main-thread
        // work is enough for the popup to finish itself. The empty safetytype gives this popup no
        // guide page.
        AppPrefs.setPopupTime(app, 1);
        PushPopActivity timed = popupFor("한파 경보", "303", "");
        Thread.sleep(1300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(timed.isFinishing());
    }
}
