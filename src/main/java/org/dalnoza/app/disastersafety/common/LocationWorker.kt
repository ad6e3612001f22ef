/*
 * A periodic WorkManager job that keeps the location-derived TopicManager topic current while no
 * service is involved. Each run asks for one high-accuracy current location, resolves it through
 * LocationTracker and, only when a network with internet capability is present, stores the first
 * nine characters of the id and moves the subscription between two-character prefix topics. If no
 * current fix is returned, a single balanced-power update is requested through
 * WorkerLocationCallback, which removes itself after the first result. Missing coarse permission,
 * or a stopped run, unsubscribes every topic, and schedule and cancel manage the unique work named
 * "locationWorker".
 */
package org.dalnoza.app.disastersafety.common

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.TimeUnit

import app.core.TopicManager

import app.location.LocationInfo
import app.location.LocationTracker

import org.dalnoza.app.disastersafety.main.GlobalRef

class LocationWorker(context: Context, workerParams: WorkerParameters) : Worker(
    context, workerParams
) {
    /**
     * Assigned at the start of doWork; WorkerLocationCallback later uses it to remove itself.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Returns success at once; the location arrives later through the task listener, so the result
     * does not depend on whether a fix was obtained.
     */
    @SuppressLint("MissingPermission")
    override fun doWork(): Result {
        val context = applicationContext
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        Log.d(TAG, "doWork: running")
        // Only coarse permission is checked before requesting.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { location ->
                    if (location != null) {
                        val addressInfo = LocationTracker(context, null).getAddressInfo(location)
                        updateCurrentLocation(addressInfo)
                    } else {
                        // No current fix available: request a single update instead
                        val locationRequest = LocationRequest.Builder(
                            Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000
                        ).setMaxUpdates(1).build()
                        Log.d(TAG, "doWork: requestLocationUpdates")
                        fusedLocationClient.requestLocationUpdates(
                            locationRequest, locationCallback, null
                        )
                    }
                }
        } else {
            // Without permission every topic is dropped, so no location-based messages keep
            // arriving.
            TopicManager.unsubscribeAll()
            Log.d(TAG, "startLocationUpdates: 권한 없음")
        }
        return Result.success()
    }

    /**
     * Initialized at construction, so it already exists when the success listener passes it to
     * requestLocationUpdates.
     */
    val locationCallback = WorkerLocationCallback()

    inner class WorkerLocationCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // lastLocation is the newest location in the result; a null one unsubscribes all
            // topics.
            val location: Location? = locationResult.lastLocation
            if (location != null) {
                val addressInfo = LocationTracker(applicationContext,null).getAddressInfo(location)
                updateCurrentLocation(addressInfo)
            } else {
                TopicManager.unsubscribeAll()
            }
            // Removed after the first result, matching setMaxUpdates(1).
            fusedLocationClient.removeLocationUpdates(this)
        }
    }

    @SuppressLint("ServiceCast")
    fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            networkInfo != null && networkInfo.isConnected
        }
    }
        
    fun updateCurrentLocation(locInfo: LocationInfo?) {
        Log.d(TAG, "updateCurrentLocation ->")
        Log.d(TAG, "isNetworkAvailable?  " + isNetworkAvailable())
        // When offline, the stored id and subscriptions stay as they were.
        if (!isNetworkAvailable()) {
            return
        }
        val sharedPref = applicationContext.getSharedPreferences("current_location_prefs", Context.MODE_PRIVATE)
        val lastLocationId = sharedPref.getString("location", "")
        val editor = sharedPref.edit()
        // With a null locInfo and a valid previous id, the id is cleared but topicId stays "", so
        // the check further down keeps the old subscription.
        if (locInfo == null) {
            editor.putString("location", "")
        }
        val locationId = locInfo?.id?.substring(0, 9)
        Log.d(TAG, "locationId: " + locationId);
        if (locationId != null) {
            editor.putString("location", locationId)
        }
        editor.apply()
        val newLocationId = sharedPref.getString("location", "")
        Log.d(TAG, "newLocationId " + newLocationId);
        var topicId = ""
        // topicId stays "" unless the new id has exactly nine characters; "123456789" gives
        // "120000000".
        if (newLocationId != null && newLocationId.length == 9) {
             topicId = newLocationId.substring(0, 2) + "0".repeat(7)
        }
        if (lastLocationId == null || lastLocationId.length != 9) {
            TopicManager.subscribeTopic(topicId)
        } else {
            val lastTopicId = lastLocationId.substring(0, 2) + "0".repeat(7)
            // The topic is swapped only when the new one is valid and its prefix differs from the
            // previous one.
            if (topicId.length == 9 && lastTopicId != topicId) {
                TopicManager.unsubscribeTopic(lastTopicId)
                TopicManager.subscribeTopic(topicId)
            }
        }

    }

    override fun onStopped() {
        super.onStopped()
        Log.d(TAG, "onStopped: ")
        // Runs when WorkManager stops an executing run, and unsubscribes every topic.
        TopicManager.unsubscribeAll()
    }

    companion object {
        private val TAG = LocationWorker::class.simpleName

        /**
         * CANCEL_AND_REENQUEUE cancels any existing "locationWorker" and restarts the 15-minute
         * period, which is WorkManager's minimum periodic interval.
         */
        fun schedule() {
            val context = GlobalRef.getAppContext()
            val workRequest = PeriodicWorkRequestBuilder<LocationWorker>(
                15, TimeUnit.MINUTES
            )
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    "locationWorker",
                    ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE,
                    workRequest
                )

        }

        fun cancel() {
            val context = GlobalRef.getAppContext()
            // onStopped, which unsubscribes the topics, only runs if a worker is executing when
            // the work is cancelled.
            WorkManager.getInstance(context).cancelUniqueWork("locationWorker")
        }
    }
}
