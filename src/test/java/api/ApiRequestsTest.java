/*
 * Runs each request class through the app's HttpRequestTask and ResponseObserver against a local
 * HTTP server started for each test. Requests reach that server through the server.url system
 * property, and the test checks both the parsed responses and the state the server recorded.
 * send() registers a callback that stores the response, or a "cancelled" marker when the response
 * is null. await() runs the main looper until something is stored and turns the marker back into
 * null, so failures can be checked with assertNull. All calls in a test share the one task and
 * activity made in setUp.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.disaster.api.ConfirmSmsRequest;
import app.disaster.api.CreateHazardManagerRequest;
import app.disaster.api.CreateInterestLocationRequest;
import app.disaster.api.GetCurrentAppVersionRequest;
import app.disaster.api.GetInterestLocationListRequest;
import app.disaster.api.LocationListRequest;
import app.disaster.api.RegistDeviceRequest;
import app.disaster.api.RemoveHazardManagerRequest;
import app.disaster.api.RemoveInterestLocationRequest;
import app.disaster.api.RequestSmsAuthRequest;
import app.location.LocationInfo;
import app.network.request.ApiRequest;
import app.network.request.HttpRequestTask;
import app.network.request.ResponseObserver;
import app.util.CommonUtils;
import prefs.AppPrefs;
import response.AppVersionResponse;
import response.LocationListResponse;
import response.LocationSearchResponse;
import app.network.request.ResponseHandler;
import response.ResultMessageResponse;
import response.RetcodeResponse;
import response.SeqResponse;
import response.ToolbarResponse;
import standin.ApiStandIn;

/** Each request class through HttpRequestTask and ResponseObserver, as the app joins them, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {
    private ApiStandIn server;
    private Activity activity;
    private HttpRequestTask task;

    @Before
    public void setUp() throws Exception {
        server = new ApiStandIn(0, "9.9.9").start();
        // Cleared in tearDown, so no later test sends requests to a server that has already
        // stopped.
        System.setProperty("server.url", server.baseUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // One task for the whole test; it is executed more than once, including twice before
        // either call completes.
        task = new HttpRequestTask(activity);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("server.url");
    }

    private <T extends ResponseHandler> AtomicReference<Object> send(ApiRequest request, T handler) {
        AtomicReference<Object> result = new AtomicReference<>();
        task.execute(new ResponseObserver(activity, request, handler,
                (r, response) -> result.set(response == null ? "cancelled" : response)));
        return result;
    }

    private Object await(AtomicReference<Object> result) throws InterruptedException {
        // Allows up to 400 rounds of 10 ms. The callback is delivered on the main looper, so the
        // looper has to be idled for it to run at all.
        for (int i = 0; i < 400 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result.get());
        // An identity comparison is enough here, because the marker is the same string literal
        // that send() stored.
        return result.get() == "cancelled" ? null : result.get();
    }

    @Test
    public void deviceRegistrationAndInterestAreas() throws Exception {
        // The server includes this notice in its registration response, so the seq and url read
        // below come back as "7" and "notice/7".
        server.setToolbarNotice("7", "Notice", "Body", "notice/7");
        RegistDeviceRequest register = new RegistDeviceRequest(activity);
        register.setWeatherAccidentPush(true);
        register.setChange(false);
        ToolbarResponse toolbar = (ToolbarResponse) await(send(register, new ToolbarResponse()));
        assertEquals("1", toolbar.getRetcode());
        assertEquals("7", toolbar.getSeq());
        assertEquals("notice/7", toolbar.getUrl());
        String device = CommonUtils.getDeviceId(activity);
        // A push flag set to true is recorded by the server as "Y" under this device's id.
        assertEquals("Y", server.devices.get(device).get("weatherAccidentPushYN"));

        // two calls in a row on one task each send their own request
        CreateInterestLocationRequest seoul = new CreateInterestLocationRequest(activity);
        seoul.setInterestType(1);
        seoul.setLocationId("1111000000");
        CreateInterestLocationRequest busan = new CreateInterestLocationRequest(activity);
        busan.setInterestType(1);
        busan.setLocationId("2600000000");
        // Both requests are sent before either is awaited. The TreeSet sorts the stored ids, so
        // the check holds whichever request arrives first.
        AtomicReference<Object> first = send(seoul, new RetcodeResponse());
        AtomicReference<Object> second = send(busan, new RetcodeResponse());
        await(first);
        assertEquals("1", ((RetcodeResponse) await(second)).getRetcode());
        assertEquals("[1111000000, 2600000000]", new java.util.TreeSet<>(server.interests.get(device)).toString());

        RemoveInterestLocationRequest remove = new RemoveInterestLocationRequest(activity);
        remove.setInterestType(1);
        remove.setLocationId("1111000000");
        assertEquals("1", ((RetcodeResponse) await(send(remove, new RetcodeResponse()))).getRetcode());

        GetInterestLocationListRequest list = new GetInterestLocationListRequest(activity);
        list.setInterestType(1);
        List<?> areas = ((LocationListResponse) await(send(list, new LocationListResponse()))).getLocations();
        assertEquals(1, areas.size());
        // After the Seoul code is removed, only the Busan code is left in the interest list.
        assertEquals("2600000000", ((LocationInfo) areas.get(0)).getId());
    }

    @Test
    public void locationListIsFilteredByLastUpdated() throws Exception {
        List<?> all = ((LocationSearchResponse) await(send(new LocationListRequest(null), new LocationSearchResponse()))).getLocations();
        // The timestamp uses the yyyyMMddHHmmss form. A null timestamp returns all 10 locations,
        // and this cut-off leaves the 2 updated after it.
        List<?> newer = ((LocationSearchResponse) await(send(new LocationListRequest("20241231000000"), new LocationSearchResponse()))).getLocations();
        assertEquals(10, all.size());
        assertEquals(2, newer.size());
    }

    @Test
    public void smsVerificationThenHazardManager() throws Exception {
        RequestSmsAuthRequest bad = new RequestSmsAuthRequest(activity);
        bad.setPhoneNumber("123");
        // A three-digit phone number is rejected with retcode "0".
        assertEquals("0", ((SeqResponse) await(send(bad, new SeqResponse()))).getRetcode());

        RequestSmsAuthRequest request = new RequestSmsAuthRequest(activity);
        request.setPhoneNumber("01012345678");
        request.setCarrier("SKT");
        SeqResponse seq = (SeqResponse) await(send(request, new SeqResponse()));
        assertEquals("1", seq.getRetcode());

        ConfirmSmsRequest wrong = new ConfirmSmsRequest(activity);
        wrong.setResponseSeq(seq.getResponseSeq());
        // Adding a leading "x" guarantees the code does not match the one the server sent.
        wrong.setAuthNumber("x" + server.lastSmsCode());
        assertEquals("0", ((ResultMessageResponse) await(send(wrong, new ResultMessageResponse()))).getRetcode());
        ConfirmSmsRequest confirm = new ConfirmSmsRequest(activity);
        confirm.setResponseSeq(seq.getResponseSeq());
        confirm.setAuthNumber(server.lastSmsCode());
        assertEquals("1", ((ResultMessageResponse) await(send(confirm, new ResultMessageResponse()))).getRetcode());

        await(send(new RegistDeviceRequest(activity), new ToolbarResponse()));
        AppPrefs.setPhoneNumber(activity, "01012345678");
        assertEquals("1", ((RetcodeResponse) await(send(new CreateHazardManagerRequest(activity), new RetcodeResponse()))).getRetcode());
        assertEquals("1", ((RetcodeResponse) await(send(new RemoveHazardManagerRequest(activity), new RetcodeResponse()))).getRetcode());
        // A second removal finds no hazard manager left and returns "0".
        assertEquals("0", ((RetcodeResponse) await(send(new RemoveHazardManagerRequest(activity), new RetcodeResponse()))).getRetcode());
    }

    @Test
    public void appVersionAndFailures() throws Exception {
        assertEquals("9.9.9", ((AppVersionResponse) await(send(new GetCurrentAppVersionRequest(activity), new AppVersionResponse()))).getAppVersion());

        // a page that is not XML, an unknown call (404) and a server that is down all reach the callback as failures
        ApiRequest page = new ApiRequest("http://api.alerts.example/index.html", ApiRequest.GET) { };
        assertNull(await(send(page, new ToolbarResponse())));
        ApiRequest unknown = new ApiRequest("http://api.alerts.example/API/none.do", ApiRequest.POST) { };
        assertNull(await(send(unknown, new ToolbarResponse())));
        server.stop();
        assertNull(await(send(new GetCurrentAppVersionRequest(activity), new AppVersionResponse())));
        // received counts the requests that reached the server, at least the three made before it
        // was stopped.
        assertTrue(server.received.size() >= 3);
    }
}
