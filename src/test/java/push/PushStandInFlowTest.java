/*
 * Runs the push library against a PushStandIn receiver server and MQTT broker started on a free
 * port for each test. setUp points the stored receiver URL at that server. registerAndConnect
 * drives applyCustomSettings and then, through User.waitFor polls, follows registration until the
 * server holds the CUID, the broker address and PSID are stored, and the static UPNSJobService
 * connection is up and subscribed. Each test then sends or publishes through the server and waits
 * for notifications, acknowledgements, stored values or logged calls. tearDown stops the job
 * service before the server because the library's connection lives in static state that the next
 * test would otherwise inherit.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.work.Data;
import androidx.work.WorkerParameters;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import app.log.FileLogger;
import app.push.common.DebugLog;
import app.push.common.MessageInfo;
import app.push.common.PushRequest;
import push.PushManager2;
import org.dalnoza.app.disastersafety.receiver.DisasterFirebaseIntentService;
import org.robolectric.Robolectric;
import m.client.push.library.service.UPNSConnectService;
import m.client.push.library.service.UPNSListenableWork;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.push.util.PushUtils;
import prefs.AppPrefs;
import device.DeviceSetup;
import device.User;
import m.client.push.library.service.UPNSJobService;
import standin.PushStandIn;

/**
 * The push library against the receiver stand-in and its MQTT broker, as the app starts it: registration,
 * a message to the user shown and confirmed over MQTT, a group joined and its message shown, a lost
 * connection reconnected, the group left. (One run: the library keeps its state in singletons.)
 */
@RunWith(RobolectricTestRunner.class)
public class PushStandInFlowTest {
    private PushStandIn server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; receiverUrl and brokerUrl then report the real
        // addresses the library must use.
        server = new PushStandIn(0).start();
        context = RuntimeEnvironment.getApplication();
        DeviceSetup.prepare(context);
        // Registration reads the receiver server's address from this stored value, so it has to be
        // written before applyCustomSettings is called.
        PushUtils.putStringStorage("RECEIVER_SERVER_URL", server.receiverUrl(), context);
    }

    @After
    public void tearDown() throws Exception {
        // The connection is static in UPNSJobService, so it is stopped here, while the server is
        // still up, instead of being left for the next test.
        UPNSJobService.stop();
        server.stop();
    }

    /**
     * The server's services map is keyed by PSID, and each entry holds that service's fields. This
     * returns the first PSID whose CUID matches, or null while the registration has not yet
     * reached the server.
     */
    private String psidOf(String cuid) {
        for (Map.Entry<String, Map<String, String>> service : server.services.entrySet()) {
            if (cuid.equals(service.getValue().get("CUID"))) {
                return service.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the PSID that the server assigned. It can only do so after every wait below has
     * passed, and each wait fails the test if its condition never holds.
     */
    private String registerAndConnect(String cuid) throws Exception {
        JSONObject account = new JSONObject().put("CUID", cuid).put("CNAME", cuid);
        push.PushManager2.getInstance().applyCustomSettings(context, account);
        User.waitFor("service and user registered", () -> psidOf(cuid) != null);
        String psid = psidOf(cuid);
        // The broker URL is stored only once the server's registration reply has been handled, so
        // this wait also orders the PSID check that follows.
        User.waitFor("broker address stored", () -> server.brokerUrl().equals(PushUtils.getStoredString("UPNS_SERVER_URL", context)));
        // The PSID stored on the device must be the same one the server keyed the service under.
        assertEquals(psid, PushUtils.getStoredString("UPNS_PSID", context));
        User.waitFor("connected", this::connected);
        User.waitFor("subscribed", () -> server.subscribed.contains(psid)); // 3.5 s after connecting: a message sent before is lost
        AppPrefs.setNotificationEnabled(context, true); // as the start-up's notification permission step leaves it
        return psid;
    }

    /**
     * The static connection is null until the job service first connects, so it is checked before
     * isConnected is called.
     */
    private boolean connected() {
        return UPNSJobService.connection != null && UPNSJobService.connection.isConnected();
    }

    /**
     * Builds a type "CD" message whose msgsn is 9000 plus the expected notification count, for
     * example 9001 and then 9002, so each message in a test carries its own serial number. The
     * send must report exactly one delivery. The wait compares the total number of shown
     * notifications, which grows across sends within one test.
     */
    private void sendAndAwaitNotification(String to, String text, int expectedNotifications) throws Exception {
        String message = new JSONObject().put("type", "CD").put("msg", text).put("url", "").put("msgsn", String.valueOf(9000 + expectedNotifications)).toString();
        assertEquals(1, server.send(to, message));
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        User.waitFor("notification shown", () -> shadowOf(manager).getAllNotifications().size() == expectedNotifications);
    }

    @Test
    public void registrationMessagesGroupsAndReconnect() throws Exception {
        String psid = registerAndConnect("user-1");
        sendAndAwaitNotification("user-1", "stand-in message", 1);
        User.waitFor("receive confirmed over MQTT", () -> !server.mqttAcks.isEmpty());
        // Each MQTT acknowledgement is recorded as the PSID, a colon and further text, so the
        // first one must come from this device's PSID.
        assertTrue(server.mqttAcks.get(0), server.mqttAcks.get(0).startsWith(psid + ":"));

        push.PushManager2.getInstance().registerGroup(context, "11");
        // getOrDefault is needed because the server holds no set for group "11" until the first
        // member joins.
        User.waitFor("group registered", () -> server.groups.getOrDefault("11", java.util.Collections.emptySet()).contains(psid));
        sendAndAwaitNotification("11", "group message", 2);

        // a lost connection: the next reconnect connects again
        UPNSJobService.disconnectConnection();
        // Clearing the last connect time lifts the wait between reconnect attempts, so
        // actionReconnect connects at once instead of skipping the attempt.
        UPNSJobService.getInstance().resetLastConnectTime();
        assertTrue(!connected());
        UPNSJobService.getInstance().actionReconnect(context, false);
        User.waitFor("reconnected", this::connected);

        push.PushManager2.getInstance().unregisterGroup(context, "11");
        // get("11") is safe here because the join above created the group's set.
        User.waitFor("group left", () -> !server.groups.get("11").contains(psid));
    }

    @Test
    public void systemMessagesMoveTheBrokerAddressAndAskForANewOne() throws Exception {
        String psid = registerAndConnect("user-2");
        String broker = server.brokerUrl().substring("tcp://".length());
        // Keeps the current connection object so that a new object, compared by identity below,
        // shows a fresh connection was made.
        Object before = UPNSJobService.connection;
        UPNSJobService.getInstance().resetLastConnectTime(); // connected more than the 10 s reconnects wait for
        server.publishRaw(psid, "#SYSMSG_04|" + broker.replace(":", "|") + "|5");
        User.waitFor("rollback minutes stored", () -> "5".equals(PushUtils.getStoredString("ROLLBACK_CON", context)));
        // The move points back at the same broker, so the stored server URL stays equal to
        // brokerUrl.
        assertEquals(server.brokerUrl(), PushUtils.getStoredString("UPNS_SERVER_URL", context));
        User.waitFor("connected again to the address given", () -> UPNSJobService.connection != before && connected());
        for (int i = 0; i < 240; i++) { // 12 s, on the clock and for the broker: the move was acknowledged, so it is not delivered again
            // Both clocks move 50 ms per round: the main looper's for the library's handlers and
            // real time for the broker's threads, so a redelivered move would show up as a dropped
            // connection.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("still connected after the move", connected());
        sendAndAwaitNotification("user-2", "after the move", 1);

        // A bare "#SYSMSG_01" with no fields must lead the library to call reAllocateUpns.ctl on
        // the receiver server.
        server.publishRaw(psid, "#SYSMSG_01");
        User.waitFor("broker reallocation asked of the server", () -> server.lastCall("reAllocateUpns.ctl") != null);
    }

    /**
     * Sends a broadcast whose action is the package name plus the given suffix, limited to this
     * package, with an optional ACTION extra. It then idles the main looper so that receivers have
     * run by the time it returns.
     */
    private void broadcast(String action, String extraAction) {
        Intent intent = new Intent(context.getPackageName() + action).setPackage(context.getPackageName());
        if (extraAction != null) {
            intent.putExtra("ACTION", extraAction);
        }
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceControlStopsStartsRestartsAndTheWorkAndKeepAliveReconnect() throws Exception {
        DebugLog.setDebugMode(context, "Y", true); // as a push config in debug mode sets it
        registerAndConnect("user-3");
        File log = new File(FileLogger.logDir, FileLogger.logFileName);
        // While debug mode is on, the library's log lines must reach FileLogger's file, and the
        // check is that the file contains "UPNS".
        assertTrue("the push library's log is written to its file", new String(Files.readAllBytes(log.toPath())).contains("UPNS"));
        DebugLog.setDebugMode(context, "N", false);

        broadcast(".STOP_PUSHSERVICE", null);
        User.waitFor("stopped", () -> !connected());
        // The default of false means this passes only if UPNS_STOP was actually stored as true.
        assertTrue(PushUtils.getStoredBoolean("UPNS_STOP", context, false));
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        // Two seconds on the looper clock and half a second of real time give any restart
        // triggered by the boot broadcast time to act before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        assertTrue("a boot after a stop stays stopped", !connected());

        UPNSJobService.getInstance().resetLastConnectTime();
        broadcast(".START_PUSHSERVICE", null);
        User.waitFor("started", this::connected);
        // Reading with a default of true makes this pass only when the start stored UPNS_STOP as
        // false.
        assertTrue(!PushUtils.getStoredBoolean("UPNS_STOP", context, true));

        UPNSJobService.disconnectConnection();
        UPNSJobService.getInstance().resetLastConnectTime();
        // This restart broadcast also carries the same suffix in its ACTION extra.
        broadcast(".RESTART_PUSHSERVICE", ".RESTART_PUSHSERVICE");
        User.waitFor("restarted", this::connected);

        UPNSJobService.disconnectConnection();
        UPNSJobService.getInstance().resetLastConnectTime();
        // The worker's parameters are built by hand (empty input, no tags, a single-thread
        // executor, null for the rest) so that doWork can be called directly, without WorkManager.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        new UPNSListenableWork(context, parameters).doWork();
        User.waitFor("the periodic work connects again", this::connected);

        UPNSJobService.disconnectConnection(); // the app's task removed: the keep-alive service reconnects for a while
        UPNSJobService.getInstance().resetLastConnectTime();
        UPNSConnectService keepAlive = Robolectric.buildService(UPNSConnectService.class,
                new Intent(".RESTART_PUSHSERVICE")).create().startCommand(0, 1).get();
        // A foreground notification must have been posted for the keep-alive service to run.
        assertNotNull(shadowOf(keepAlive).getLastForegroundNotification());
        User.waitFor("the keep-alive service connects again", this::connected);
        // Fifteen seconds on the looper clock lets the service's reconnect period end; it must
        // then have stopped itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(shadowOf(keepAlive).isStoppedBySelf());
    }

    @Test
    public void fcmSideOperationsGoToTheServerBesideUpnsAndReportTheirResults() throws Exception {
        String upnsPsid = registerAndConnect("user-4");
        // Holds the latest ACTION_COMPLETED broadcast reporting API_TYPE "GCM". Results from the
        // UPNS side are ignored, so gcm waits only for FCM-side results.
        AtomicReference<Intent> completed = new AtomicReference<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if ("GCM".equals(intent.getStringExtra("API_TYPE"))) {
                    completed.set(intent);
                }
            }
        }, new IntentFilter(context.getPackageName() + ".ACTION_COMPLETED"), Context.RECEIVER_EXPORTED);
        PushRequest request = new PushRequest(); // as the token callback sends it once FCM gives a token
        request.setCuid("user-4");
        request.setCname("user-4");
        request.setPsid("fcm-token-4");
        request.setPnsId("GCM");
        request.setAppId(PushUtils.getAppPackageName(context));
        request.setDeviceId(PushUtils.getDeviceId(context));
        request.setServerUrl(server.receiverUrl());
        // The request goes out as GCM_REG_SERVICE_AND_USER and must be reported back as
        // REG_SERVICE_AND_USER with result code "200".
        assertEquals("200", gcm(completed, ".GCM_REG_SERVICE_AND_USER", "regist_push_info", request, ".REG_SERVICE_AND_USER"));
        assertEquals("user-4", server.services.get("fcm-token-4").get("CUID"));
        assertEquals("GCM", server.services.get("fcm-token-4").get("PNSID"));
        // The same CUID now has two server services under different PSIDs, each tagged with its
        // PNSID.
        assertEquals("UPNS", server.services.get(upnsPsid).get("PNSID")); // a service per push type

        MessageInfo message = new MessageInfo(); // a message FCM delivered, confirmed by its PSID
        message.setPsid("fcm-token-4");
        message.setSeqNo("77");
        message.setCuid("user-4");
        message.setAppId(PushUtils.getAppPackageName(context));
        message.setPnsId("GCM");
        assertEquals("200", gcm(completed, ".GCM_RECEIVE_CONFIRM", "receive_msg_info", message, ".RECEIVE_CONFIRM"));
        assertEquals("200", gcm(completed, ".GCM_READ_CONFIRM", "read_msg_info", message, ".READ_CONFIRM"));
        // The server records each confirm as "psid:seqno", so seqno 77 under the FCM token gives
        // "fcm-token-4:77", exactly once for each kind.
        assertEquals(Collections.singletonList("fcm-token-4:77"), server.receiveConfirms);
        assertEquals(Collections.singletonList("fcm-token-4:77"), server.readConfirms);
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushUtils.putStringStorage("GCM_PSID", "fcm-token-4", context); // an FCM message, shown, is confirmed as received
        // A payload whose only content is mps.seqno "78" is confirmed under the GCM_PSID stored
        // just above, giving "fcm-token-4:78".
        PushManager2.getInstance().onMessageReceived(context, new JSONObject().put("mps", new JSONObject().put("seqno", "78")).toString());
        User.waitFor("the FCM message's receive confirm", () -> server.receiveConfirms.contains("fcm-token-4:78"));
        sendAndAwaitNotification("user-4", "UPNS after the FCM side", 1);

        PushUtils.putStringStorage("CUID", "user-4", context); // a later token refresh: FCM gives none here, nothing is sent
        PushUtils.putStringStorage("GCM_PSID", "fcm-token-4", context);
        int calls = server.received.size();
        Robolectric.buildService(DisasterFirebaseIntentService.class).create().get().onNewToken("fcm-token-5");
        // Real time and a looper idle give any asynchronous token handling the chance to run
        // before the checks below.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fcm-token-4", PushUtils.getStoredString("GCM_PSID", context));
        // Comparing the server's request count with the count from before the new token shows that
        // no request was sent.
        assertEquals(calls, server.received.size());
    }

    /** Sends an FCM-side operation through GcmActionReceiver as the library does; its reported RESULT_CODE. */
    private String gcm(AtomicReference<Intent> completed, String bundle, String extra, java.io.Serializable value, String result) throws Exception {
        // Cleared first so that the wait below sees only the result of this call, not an earlier
        // one.
        completed.set(null);
        // The operation's name goes in BUNDLE and its payload under the given extra name, both on
        // the package's ACTION_GCM broadcast.
        context.sendBroadcast(new Intent(context.getPackageName() + ".ACTION_GCM").setPackage(context.getPackageName())
                .putExtra("BUNDLE", bundle).putExtra(extra, value));
        User.waitFor(result + " reported", () -> completed.get() != null);
        assertEquals(result, completed.get().getStringExtra("BUNDLE"));
        // RESULT is a JSON string; only its RESULT_CODE is returned, and the caller compares it,
        // for example "200".
        return new JSONObject(completed.get().getStringExtra("RESULT")).getString("RESULT_CODE");
    }
}
