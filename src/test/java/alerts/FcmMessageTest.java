/*
 * Tests alert delivery from end to end. Each test message is built as an FCM data bundle and
 * handed to the real DisasterFirebaseIntentService, and the result is measured by how many
 * notifications the NotificationManager holds. The counts build up across the single test, so each
 * assertion depends on the ones before it. The steps cover alert types, the two consent flags,
 * suppression of duplicate text and interest-area filtering.
 */
package alerts;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;

import org.dalnoza.app.disastersafety.receiver.DisasterFirebaseIntentService;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.LocationDatabase;
import app.location.LocationInfo;
import device.DeviceSetup;
import prefs.AppPrefs;

/** FCM messages delivered to DisasterFirebaseIntentService as the system would, through PushNotifier's rules. */
@RunWith(RobolectricTestRunner.class)
public class FcmMessageTest {
    private Application app;
    private NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Prepares the device environment before any message is delivered.
        DeviceSetup.prepare(app);
        manager = app.getSystemService(NotificationManager.class);
        // Notifications must be enabled, or nothing would be posted and every count would stay at
        // 0.
        AppPrefs.setNotificationEnabled(app, true);
        AppPrefs.setPushAgreed(app, true); // disaster push agreed
    }

    /**
     * Returns the total number of notifications posted so far, not just this delivery's, so each
     * expected value counts everything delivered earlier in the test.
     */
    private int deliver(String type, String msg, String sn, String locations) {
        Bundle data = new Bundle();
        data.putString("type", type);
        data.putString("msg", msg);
        data.putString("url", "");
        data.putString("msgsn", sn);
        data.putString("locations", locations);
        data.putString("safetytype", "");
        // setupService creates the service and runs its onCreate before the message is passed in.
        Robolectric.setupService(DisasterFirebaseIntentService.class).onMessageReceived(new RemoteMessage(data));
        // Runs any work the service posted to the main looper, so its notification exists before
        // counting.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getAllNotifications().size();
    }

    @Test
    public void typesSettingsAreasAndDuplicates() {
        assertEquals(1, deliver("DR", "Heavy rain warning", "101", "1100000000"));
        assertEquals(2, deliver("CD", "Civil defence drill", "102", ""));
        // Same text under a new serial number: the count stays at 2.
        assertEquals("a duplicate text is not shown twice", 2, deliver("DR", "Heavy rain warning", "103", "1100000000"));

        // The weather consent is still at its false default, so the typhoon alert is dropped.
        assertEquals("weather push off", 2, deliver("WE", "Typhoon", "104", "1100000000"));
        AppPrefs.setWeatherPushAgreed(app, true);
        // The same serial "104" now posts, so the rejected delivery above did not mark it as
        // already seen.
        assertEquals(3, deliver("WE", "Typhoon", "104", "1100000000"));
        AppPrefs.setPushAgreed(app, false);
        assertEquals("disaster push off", 3, deliver("DR", "Earthquake", "105", "1100000000"));

        // interest-area mode: only the areas chosen (or nationwide) come through
        AppPrefs.setPushAgreed(app, true);
        // Mode 1 limits alerts to the saved interest areas.
        AppPrefs.setLocationMode(app, 1);
        LocationInfo busan = new LocationInfo();
        busan.setId("2600000000");
        busan.setName("부산광역시");
        busan.setSido("부산광역시");
        busan.setInterest(true);
        LocationDatabase.getInstance(app).saveLocations(Arrays.asList(busan), true);
        // The count stays at 3 because this area code is not among the saved interest areas.
        assertEquals("outside the interest areas", 3, deliver("DR", "Seoul flood", "106", "1100000000"));
        assertEquals(4, deliver("DR", "Busan flood", "107", "2600000000"));
        assertEquals("nationwide", 5, deliver("NC", "Nationwide notice", "108", "0000000000"));
    }
}
