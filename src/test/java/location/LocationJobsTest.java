/*
 * Exercises the current-location path under Robolectric: a shadowed Geocoder returns whatever
 * address the test last set, and setUp seeds the location database with three region rows before
 * each test. Fixes reach LocationTracker through the platform LocationManager shadow, or go
 * straight to the callbacks that LocationWorker and LocationService register. Results are read
 * back from the "location" key of the "current_location_prefs" preferences. fixAt must run before
 * any lookup, because it sets the geocoder's answer as a side effect. Whether the location
 * permissions are granted decides whether the worker keeps the stored region or clears it.
 */
package location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.dalnoza.app.disastersafety.common.LocationService;
import org.dalnoza.app.disastersafety.common.LocationWorker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import app.location.LocationDatabase;
import app.location.LocationInfo;
import app.location.LocationTracker;
import device.DeviceSetup;

/**
 * The current-location region: LocationTracker's fix and address lookup, LocationWorker and LocationService. Google
 * Play services are not here, so the fixes the fused client would deliver are handed to the apps' own callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationJobsTest.RegionGeocoder.class)
public class LocationJobsTest {
    /** The device's geocoding service: the address of every fix is the one the test set. */
    @Implements(Geocoder.class)
    public static class RegionGeocoder {
        /**
         * Static, so the shadow instance Robolectric creates for each Geocoder reads the value the
         * test last set; with the empty default, a lookup made before any fixAt yields no address.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private Application app;
    /**
     * The preferences the location code writes the current region id to; an empty string there
     * means the fix matched no region row.
     */
    private SharedPreferences current;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceSetup.prepare(app);
        current = app.getSharedPreferences("current_location_prefs", 0);
        // Gives address lookups a city-wide 서울특별시 row, a 종로구 row and a 해운대구 row, so a matching
        // address resolves to one of these ids and any other address resolves to none.
        LocationDatabase.getInstance(app).saveLocations(Arrays.asList(
                row("1100000000", "서울특별시", "전체"), row("1111000000", "서울특별시", "종로구"), row("2635000000", "부산광역시", "해운대구")), true);
    }

    /**
     * The name joins sido and gugun with a space and then trims, so ("서울특별시", "") would give just
     * "서울특별시".
     */
    private static LocationInfo row(String id, String sido, String gugun) {
        LocationInfo info = new LocationInfo();
        info.setId(id);
        info.setName((sido + " " + gugun).trim());
        info.setSido(sido);
        info.setGugun(gugun);
        info.setDong("전체"); // as the server's location list gives sido and gugun rows
        return info;
    }

    /**
     * Besides building a GPS fix, this replaces the geocoder's answer with one address whose admin
     * area is the sido and whose locality is the gugun, so the next lookup of any location
     * resolves to it; the coordinates go only into the fix.
     */
    private Location fixAt(double lat, double lon, String sido, String gugun) {
        Address address = new Address(Locale.KOREAN);
        address.setAdminArea(sido);
        address.setLocality(gugun);
        address.setSubLocality("중앙동");
        RegionGeocoder.answer = Collections.singletonList(address);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return fix;
    }

    private void grantLocation() {
        // Only fine and coarse are granted; background location is left out here.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void trackerGivesTheLastFixAndItsRegionRow() {
        grantLocation();
        Location fix = fixAt(35.16, 129.16, "부산광역시", "해운대구");
        // Handing the fix to the LocationManager shadow makes it the last known location the
        // tracker reads.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        LocationTracker tracker = new LocationTracker(app, null);
        assertEquals(35.16, tracker.getLastLocation().getLatitude(), 1e-9);
        assertEquals("2635000000", tracker.getAddressInfo(fix).getId());
        // Only the geocoder's answer changes, so the same fix now maps to an address with no
        // matching row, and getAddressInfo returns null rather than some fallback row.
        fixAt(0, 0, "어딘가", "없는구");
        assertEquals(null, tracker.getAddressInfo(fix));
    }

    @Test
    public void workerWithoutPermissionDropsTheRegionAndWithAFixStoresIt() throws Exception {
        // A region is stored first, so the run without permission has something to clear.
        current.edit().putString("location", "111100000").commit();
        LocationWorker.Companion.schedule(); // as MainActivity and the settings schedule it
        // The scheduled work runs off the test thread, so this polls up to 100 times, sleeping 30
        // ms and advancing the main looper 50 ms each pass, about 3 s of wall time at most.
        for (int i = 0; i < 100 && !current.getString("location", "").isEmpty(); i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The null default lets the assert tell a stored empty string apart from a removed key.
        assertEquals("no permission: the current region is forgotten", "", current.getString("location", null));

        grantLocation();
        // Reports an active network with internet capability before the worker runs, so a network
        // check in doWork passes.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        // Hand-built parameters let doWork run directly on this thread instead of through
        // WorkManager scheduling; a single-thread executor serves as the background executor and
        // the remaining services are null.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Executors.newSingleThreadExecutor(), null, null, null, null);
        LocationWorker worker = new LocationWorker(app, parameters);
        worker.doWork();
        // Stands in for the fused client's delivery; fixAt runs while the argument is built, so
        // the geocoder answer is set before the callback looks it up.
        worker.getLocationCallback().onLocationResult(LocationResult.create(
                Collections.singletonList(fixAt(37.57, 126.98, "서울특별시", "종로구"))));
        assertEquals("111100000", current.getString("location", null));
    }

    @Test
    public void serviceRunsInTheForegroundAndFollowsTheFixes() {
        grantLocation();
        // Creates the service and delivers one start command with flags 0 and start id 1.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        LocationService service = controller.get();
        // A non-null last foreground notification shows that startForeground was called during the
        // start.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Read by reflection under the private field name "locationCallback", so renaming that
        // field breaks this test.
        LocationCallback callback = ReflectionHelpers.getField(service, "locationCallback");
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fixAt(0, 0, "어딘가", "없는구"))));
        // A fix outside every row stores an empty string rather than leaving the key absent.
        assertEquals("a fix outside every region row", "", current.getString("location", null));
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fixAt(35.16, 129.16, "부산광역시", "해운대구"))));
        assertEquals("263500000", current.getString("location", null));
        controller.destroy();
    }
}
