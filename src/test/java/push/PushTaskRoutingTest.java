/*
 * Starts a JDK HttpServer on a free loopback port. The server records each request as its path,
 * "?" and the URL-decoded body, and answers with a HEADER/BODY JSON reply whose RESULT_CODE is
 * "0000". setUp makes that server the stored receiver URL and seeds the API type, the UPNS PSID
 * and the CUID. checkRegistered runs ConfigCallback's registration check and polls the main looper
 * for the map passed to onComplete. The test then flips registered and authRefused between calls,
 * and reads back both the recorded requests and the stored values.
 */
package push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.DeviceSetup;

import static org.robolectric.Shadows.shadowOf;

import app.push.common.PushRequest;
import app.push.register.ConfigCallback;
import app.push.register.PushTask;
import app.push.util.PushUtils;

/**
 * ConfigCallback runs the PushRegistrar operation its method names: the call reaches its receiver-server
 * endpoint (after the auth key) with the values set under the senders' names, and its result reaches the
 * callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTaskRoutingTest {

    private HttpServer server;
    /**
     * Filled by the server's handler threads and read by the test thread, so every access
     * synchronizes on the list.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * The ISREGISTERED value sent back by rcv_get_service.ctl; volatile because the handler
     * threads read what the test thread writes.
     */
    private volatile String registered = "Y";
    /**
     * When set, asking_authorization.ctl answers with code "9999" and an empty row instead of an
     * auth key.
     */
    private volatile boolean authRefused;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path, so endpoints are told apart by the path's ending.
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                // The body is decoded so that checks can match plain "NAME=value" pairs such as
                // "PSID=psid-9".
                requests.add(path + "?" + URLDecoder.decode(body, "UTF-8"));
            }
            String replyBody = path.endsWith("asking_authorization.ctl") ? "[{\"AUTHKEY\":\"key-1\"}]"
                    : path.endsWith("rcv_get_service.ctl") ? "[{\"ISREGISTERED\":\"" + registered + "\"}]" : "{}";
            String reply = "{\"HEADER\":{\"RESULT_CODE\":\"0000\"},\"BODY\":" + replyBody + "}";
            if (authRefused && path.endsWith("asking_authorization.ctl")) {
                reply = "{\"HEADER\":{\"RESULT_CODE\":\"9999\",\"RESULT_BODY\":\"refused\"},\"BODY\":[{}]}";
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The declared length counts UTF-8 bytes, not characters, so it matches what is
            // written.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        context = RuntimeEnvironment.getApplication();
        DeviceSetup.prepare(context);
        // The trailing slash lets endpoint names be appended directly to the stored URL.
        PushUtils.putStringStorage("RECEIVER_SERVER_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/", context);
        PushUtils.putStringStorage("API_TYPE", "UPNS", context);
        PushUtils.putStringStorage("UPNS_PSID", "psid-7", context);
        PushUtils.putStringStorage("CUID", "user-7", context);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The registration check's result as its callback hears it, or null when none comes. */
    private Map checkRegistered(PushRequest request) throws InterruptedException {
        AtomicReference<Map> result = new AtomicReference<>();
        new ConfigCallback() {
            @Override
            public void onComplete(Map checked) {
                result.set(checked);
            }
        }.checkRegisteredService(context, request);
        // Polls for up to 200 rounds of 25 ms, about 5 seconds, idling the main looper each round
        // so that a result posted there is delivered; null is returned if none arrives.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return result.get();
    }

    private String lastRequest() {
        synchronized (requests) {
            return requests.get(requests.size() - 1);
        }
    }

    @Test
    public void requestValuesSetUnderTheSendersNamesReachTheServer() throws Exception {
        PushRequest request = new PushRequest();
        request.setPnsId("UPNS");
        request.setPsid("psid-9");
        request.setDeviceId("device-9");
        request.setPhoneNumber("01012345678");
        request.setAppId("kr.go.nema.disasteralert_new");
        request.setCuid("user-9");
        request.setServerUrl(PushUtils.getStoredString("RECEIVER_SERVER_URL", context));
        // The server's "0000" must reach the callback as RESULT_CODE "200".
        assertEquals("200", checkRegistered(request).get("RESULT_CODE"));
        String sent = lastRequest();
        // The check's own request must be the last one recorded, coming after any auth-key
        // request.
        assertTrue(sent, sent.startsWith("/rcv_get_service.ctl?"));
        for (String value : new String[]{"PSID=psid-9", "PNSID=UPNS", "DEVICE_ID=device-9", "PHONENUM=01012345678",
                "APP_ID=kr.go.nema.disasteralert_new"}) {
            assertTrue(sent, sent.contains(value));
        }

        registered = "C"; // a GCM device the server knows: its PSID is kept as the GCM one, the UPNS one untouched
        String upns = PushUtils.getStoredString("UPNS_PSID", context);
        request.setPnsId("GCM");
        request.setPsid("fcm-9");
        // The reply's ISREGISTERED "C" is reported to the callback under the key ISREGISTER.
        assertEquals("C", checkRegistered(request).get("ISREGISTER"));
        assertEquals("fcm-9", PushUtils.getStoredString("GCM_PSID", context));
        assertEquals(upns, PushUtils.getStoredString("UPNS_PSID", context));

        authRefused = true; // the auth key refused again after its one retry: the caller still hears of it
        // Emptying the cached key makes the next check ask for a new one, and that request is now
        // refused.
        PushUtils.putCachedValue(context, "GCM_AUTHKEY", "");
        // With the key still refused, the callback hears RESULT_CODE "400" rather than no result
        // at all.
        assertEquals("400", checkRegistered(request).get("RESULT_CODE"));

        PushManager2.getInstance().applyCustomSettings(context, null); // no settings: registered as no one, nothing thrown
    }
}
