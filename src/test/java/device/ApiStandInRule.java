package device;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.ApiStandIn;

/**
 * The API stand-in started on this machine with the app pointed at it (the server.url setting), on a device
 * prepared as a fresh process has it (DeviceSetup); stopped and unset after each test.
 */
public final class ApiStandInRule extends ExternalResource {
    public ApiStandIn api;

    @Override
    protected void before() throws Throwable {
        api = new ApiStandIn(0, "9.9.9").start();
        System.setProperty("server.url", api.baseUrl());
        DeviceSetup.prepare(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        api.stop();
        System.clearProperty("server.url");
    }
}
