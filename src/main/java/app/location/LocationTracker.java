/*
 * Gets device positions from LocationManager and reports them through LocationCallback, and turns
 * a position into a stored LocationInfo. startUpdates reports the last known position at once,
 * then registers this object for updates, which arrive in onLocationChanged until stopUpdates.
 * getAddressInfo reverse-geocodes with a Korean-locale Geocoder, rewrites a few region names, and
 * looks the result up in LocationDatabase.
 */
package app.location;

import android.content.Context;
import android.database.SQLException;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

public class LocationTracker implements LocationListener {

    public final Context context;
    public LocationManager locationManager;
    public LocationCallback callback;

    /**
     * Update throttling: at least 60,000 ms, one minute, and 100 metres between reports.
     */
    public final long minTimeMs = 1000 * 60;
    public final float minDistance = 100.0f;

    public Geocoder geocoder;

    public LocationTracker(Context context, LocationCallback callback) {
        this.context = context;
        this.callback = callback;
        this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);
        this.geocoder = new Geocoder(context, java.util.Locale.KOREAN);

    }


    /**
     * Prefers the GPS fix and falls back to the network one; a missing permission or any other
     * error is logged, and null is returned.
     */
    public Location getLastLocation() {
        Location currentLocation = null;
        try {
            this.locationManager = (LocationManager)this.context.getSystemService(Context.LOCATION_SERVICE);

            currentLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (currentLocation == null) {
                currentLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

        }catch (SecurityException se) {
            Log.e("CurrentLocation", "error " + se);
        }catch (Exception e) {
            Log.e("CurrentLocation", "error " + e);

        }

        return currentLocation;
    }



    /**
     * Returns null for a null location, an empty geocoder reply, no matching row or any caught
     * exception. A match comes back with interest set to true, and that change is not written to
     * the database.
     */
    public LocationInfo getAddressInfo(Location location) {

        if (location == null) {
            return null;
        }

        double currLatitude = location.getLatitude();
        double currLongitude = location.getLongitude();
        List<Address> addressList = null;

        try {

            addressList = this.geocoder.getFromLocation(currLatitude, currLongitude, 1);
            if (addressList == null || addressList.size() <= 0) {
                return null;
            }

            Address address = addressList.get(0);
            String sido = null;
            String gugun = null;
            String dong = null;
            LocationInfo locationInfo = null;
            sido = address.getAdminArea();//서울특별시
            gugun = address.getLocality();//도봉구
            dong = address.getSubLocality();//창동
            List<LocationInfo> locations = null;
            LocationDatabase locationDatabase;
            String searchSido = "세종특별자치시";
            String searchGugun = "전체";

            // Region names are rewritten before the lookup: a locality of "연기군" becomes the Sejong
            // entry with gugun and dong "전체", "군위군" is placed under "대구광역시", and any admin area
            // starting with "강원" becomes "강원특별자치도".
            if (gugun != null && gugun.equals("연기군")) {
                sido = "세종특별자치시";
                gugun = "전체";
                dong = "전체";
            }

            if (gugun != null && gugun.equals("군위군")) {
                sido = "대구광역시";
            }

            if (sido != null && sido.startsWith("강원")) {
                sido = "강원특별자치도";
            }

            // Sejong is looked up as one city-wide entry
            if (sido != null && sido.startsWith("세종"))  {
                dong = "전체";
            } else {
                // Other regions search with the geocoded sido and gugun; if sido is null here,
                // getLocationsBySido returns an empty list and the else branch below runs.
                searchSido = sido;
                searchGugun = gugun;
            }


            locationDatabase = LocationDatabase.getInstance(this.context);

            // Two-step match: if the sido has rows, GUGUN is first matched against the dong name,
            // then against the gugun. With the address in the comments above, searchSido "서울특별시"
            // is tried with GUGUN like %창동%, then with %도봉구%. A null dong makes the first lookup
            // return null, so the second one runs.
            locations = locationDatabase.getLocationsBySido(searchSido);
            if (locations !=null && locations.size() > 0) {
                locationInfo = locationDatabase.findBySidoGugunLike(searchSido, dong);
                if (locationInfo == null) {
                    locationInfo = locationDatabase.findBySidoGugunLike(searchSido, searchGugun);
                }
            }else {
                // With no rows for the sido, the geocoded locality is tried as the SIDO value, and
                // GUGUN is matched against dong.
                locations = locationDatabase.getLocationsBySido(searchGugun);
                if (locations != null && locations.size() > 0) {
                    locationInfo = locationDatabase.findBySidoGugunLike(searchGugun, dong);
                }
            }

            if (locationInfo != null) {
                locationInfo.setInterest(true);
            }

            return locationInfo;
        }catch (SQLException se) {
            Log.e("findCurrentLocationInfo", "예외발생" + se.getMessage());
        }catch (IOException e) {
            Log.e("findCurrentLocationInfo", "예외발생" + e.getMessage());
        }catch (Exception e) {
            Log.e("findCurrentLocationInfo", "예외발생" + e.getMessage());
        }
        return null;
    }

    /**
     * Network is checked before GPS; null means neither is enabled.
     */
    public final String getActiveProvider() {
        if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }else if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }

        return null;

    }



    /**
     * Calls back straight away with the last known network fix, else the GPS fix, else null; with
     * no enabled provider it calls back with null and registers nothing. A SecurityException from
     * the last-known lookup is logged and skips both the callback and the registration.
     */
    public void startUpdates() {
        Location currentLocation = null;
        String provider = getActiveProvider();
        try {

            if (provider != null) {
                currentLocation = this.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (currentLocation == null) {
                    currentLocation = this.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (currentLocation != null) {
                    if (this.callback != null) {
                        this.callback.onLocationResult(currentLocation);
                    }
                } else {
                    if (this.callback != null) {
                        this.callback.onLocationResult(null);
                    }
                }

                // Later fixes arrive through onLocationChanged, throttled by minTimeMs and
                // minDistance.
                this.locationManager.requestLocationUpdates(provider, this.minTimeMs, this.minDistance, this);
            }else {
                if (this.callback != null) {
                    this.callback.onLocationResult(null);
                }
            }


        }catch (SecurityException se) {
            Log.e("CurrentLocation", "error " + se);
        }catch (Exception e) {
            Log.e("CurrentLocation", "error " + e);
        }

    }



    public void stopUpdates() {
        // Unregisters this listener, so no further fixes reach the callback.
        this.locationManager.removeUpdates(this);
    }




    @Override
    public void onLocationChanged(Location location) {
        // Each update is passed straight to the callback, if one is set.
        if (this.callback != null) {
            this.callback.onLocationResult(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public interface LocationCallback {
        void onLocationResult(Location location);
    }
}
