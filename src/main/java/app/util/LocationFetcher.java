/*
 * Fetches one location fix on a separate thread. run registers the shared listener for network and
 * GPS updates, delivered on the given looper, and waits five seconds if either provider is
 * enabled. If no fix arrived by then, it calls the listener itself with the passive provider's
 * last known location. The listener unregisters itself, sets locationReceived, and falls back
 * through the last known locations, then to a -1/-1 location, before handing the result to the
 * callback. The location manager is fetched once and cached.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

/**
 * 현재 위치정보를 가져오기 위한 클래스
 *
 */
public class LocationFetcher extends Thread {
    /**
     * Reset at the start of run and set by the listener; run reads it after the wait to decide
     * whether to fall back.
     */
    public boolean locationReceived = false;
    public Context context;
    public LocationCallback callback;
    public Looper looper;
    /**
     * Null until obtainLocationManager first creates it from the application context.
     */
    public LocationManager locationManager;

    public LocationFetcher(Context context, LocationCallback callback, Looper looper) {
        super();

        this.context = context;

        this.callback = callback;
        this.looper = looper;
    }

    public LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Unregistering on the first call means a single fix is taken from whichever provider
            // answers first.
            obtainLocationManager().removeUpdates(this);
            // Set before the permission check, so run skips its own fallback even if this call
            // returns early.
            locationReceived = true;

            // Returns without a callback only when neither fine nor coarse location permission is
            // granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }

            if(location == null){
                location = obtainLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if(location == null){
                location = obtainLocationManager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }

            // Neither provider had a last known location, so the callback receives latitude -1 and
            // longitude -1.
            if(location == null){
                location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLatitude(-1);
                location.setLongitude(-1);
            }


            callback.onLocationChanged(location);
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
    };


    public final Context getAppContext () {
        return context.getApplicationContext();
    }


    /**
     * 로케이션 매니저 반환
     * @return 로케이션 매니저
     */
    public final LocationManager obtainLocationManager () {
        if (locationManager == null) {
            locationManager = (LocationManager) getAppContext().getSystemService(Context.LOCATION_SERVICE);

        }
        return locationManager;
    }

    /**
     * GPS 및 Wireless 프로바이더 존재여부 확인
     *
     * @param provider GPS 및 Wireless 프로바이더
     * @return 해당 프로바이더 ON/OFF 상태
     */
    public boolean isProviderEnabled(String provider) {
        return obtainLocationManager().isProviderEnabled(provider);
    }

    @Override
    public void run() {
        locationReceived = false;
        // Without either permission nothing is requested and the callback is never called.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            boolean startedTimer = false;

            if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

                // A minimum time and distance of 0 take the first update available; the looper
                // decides which thread runs the listener.
                obtainLocationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, looper);

                startedTimer = true;
            }

            if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                obtainLocationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, looper);
                startedTimer = true;
            }

            // If neither provider is enabled, there is no wait and the fallback runs at once.
            if (startedTimer) {
                SystemClock.sleep(5 * 1000);
            }

            if (!locationReceived) {
                // The passive location may be null; the listener then tries its own fallbacks.
                listener.onLocationChanged(obtainLocationManager().getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
            }
        }
    }

    /**
     * 위치정보에 대한 결과를 수신하는 인터페이스
     */
    public interface LocationCallback {
        /**
         * 현재 위치 변경되었을시 수신되는 이벤트 함수
         * @param location 변경된 위치정보
         */
        public void onLocationChanged(Location location);
    }
}
