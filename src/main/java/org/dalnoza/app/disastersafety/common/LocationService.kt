/*
 * A foreground service that keeps the device subscribed to a location-derived TopicManager topic
 * while it runs. Once it is created, it requests fused location updates on the main looper. Each
 * reported location is resolved by LocationTracker into a LocationInfo, and the first nine
 * characters of its id are stored in "current_location_prefs". When the two-character prefix of
 * that stored id changes, the subscription moves from the old prefix topic to the new one.
 * onStartCommand promotes the service to the foreground, and onDestroy removes the location
 * callback; without fine or coarse location permission the service stops itself.
 */
package org.dalnoza.app.disastersafety.common

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import app.core.TopicManager

import app.location.LocationInfo
import app.location.LocationTracker

import kr.go.nema.disasteralert_new.R

import org.dalnoza.app.disastersafety.main.GlobalRef

class LocationService : Service() {
    companion object {
        /**
         * Set to true once updates are requested and back to false in onDestroy; as a companion
         * field it is shared by every instance in the process.
         */
        private var isRunning = false
        const val CHANNEL_ID = "LocationServiceChannel"
        private const val PREFS_CURRENT_LOCATION = "current_location_prefs"
        private const val KEY_CURRENT_LOCATION = "location"
    }

    private val TAG = LocationService::class.simpleName
    
    /**
     * All three are assigned in onCreate in the order client, request, callback, before
     * startLocationUpdates reads them; touching one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    /**
     * On API 26 and above the channel must exist before onStartCommand builds its notification
     * with CHANNEL_ID; calling this again with the same id does not add a second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Location Service Channel",
                NotificationManager.IMPORTANCE_MIN
            )
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Posts a one-off notification with id 5 on its own high-importance channel, and posts nothing
     * when POST_NOTIFICATIONS is not granted.
     */
    private fun showNotification() {
        val context = applicationContext
        val channelId = "locationWorker_notification"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Background Task",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notification for LocationWorker"
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager?.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle("Location Worker")
            .setContentText("Work Done")
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = NotificationManagerCompat.from(context)
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            return
        }
        notificationManager.notify(5, builder.build())
    }

    /**
     * Lint cannot see the runtime permission check below, so the missing-permission warning is
     * suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        Log.d(TAG, "startLocationUpdates: ")
        val context = GlobalRef.getAppContext()
        // Either fine or coarse permission is enough to continue; the service stops only when both
        // are denied.
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_COARSE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "startLocationUpdates: 권한 없음")
            stopSelf()
            return
        }
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider state is only logged and does not decide whether updates are requested.
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        Log.d(TAG, "isGpsEnabled? " + isGpsEnabled)
        Log.d(TAG, "startLocationUpdates: 권한 있음")
        // Delivering on the main looper means onLocationResult and updateCurrentLocation run on
        // the main thread.
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper()
        )
        isRunning = true
    }

    /**
     * Stores the nine-character id and keeps one prefix topic subscribed; for example, a stored
     * "123456789" gives the topic "120000000".
     */
    private fun updateCurrentLocation(locInfo: LocationInfo?) {
        Log.d(TAG, "updateCurrentLocation ->")
        val sharedPref = applicationContext.getSharedPreferences("current_location_prefs", MODE_PRIVATE)
        // The old value is read before editing so the previous and new topics can be compared.
        val lastLocationId = sharedPref.getString("location", "")
        val editor = sharedPref.edit()
        if (locInfo == null) {
            // A fix with no region row: the region is forgotten and there is no topic to move to.
            editor.putString("location", "").apply()
            return
        }
        // Assumes the id has at least nine characters.
        var locationId = locInfo?.id?.substring(0, 9)
        var name = locInfo?.name
        if (locationId != null) {
            editor.putString("location", locationId)
        }
        editor.apply()
        // apply() updates the in-memory preferences at once, so this read already sees the id just
        // written.
        val newLocationId = sharedPref.getString("location", "")?.substring(0, 2) + "0".repeat(7)
        // A missing or non-nine-character previous value, such as the first run, leaves nothing to
        // unsubscribe.
        if (lastLocationId == null || lastLocationId.length != 9) {
            TopicManager.subscribeTopic(newLocationId)
        } else {
            val lastLocationId = lastLocationId.substring(0, 2) + "0".repeat(7)
            // Moving between ids with the same two-character prefix keeps the current subscription
            // unchanged.
            if (lastLocationId != newLocationId) {
                TopicManager.unsubscribeTopic(lastLocationId)
                TopicManager.subscribeTopic(newLocationId)
            }
        }
        // topic_prefs is only read here for logging.
        val topicPrefs = applicationContext.getSharedPreferences("topic_prefs", MODE_PRIVATE)
        val topic = topicPrefs.getString("topic", "")
        Log.d(TAG, "topic_prefs: ${topic}");

    }

    /**
     * The service is only started, never bound, so binding is refused by returning null.
     */
    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "onBind: ")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate: ")
        // The request asks for high accuracy every 10 minutes, at most once per 5 minutes, only
        // after 750 m of movement, and allows batching of up to 10 minutes.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // 위치 요청 설정
        locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            600000
        )
            .setMinUpdateDistanceMeters(750f)
            .setMinUpdateIntervalMillis(300000)
            .setWaitForAccurateLocation(true)
            .setMaxUpdateDelayMillis(600000)
            .build()

        // 위치 업데이트 콜백
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                if (locationResult.locations.isNotEmpty()) {
                    // A batch can hold several locations; each is processed in order, so the last
                    // one decides the stored id and topic.
                    for (location in locationResult.locations) {
                        // 위치 업데이트 처리
                        val addressInfo = LocationTracker(applicationContext, null).getAddressInfo(location)
                        updateCurrentLocation(addressInfo)

                    }
                } else {
                    // 위치를 받을 수 없는 경우 처리
                    Log.d(TAG, "No location received")
                }
            }
        }
        // Called last so the request and callback built above already exist.
        startLocationUpdates()
    }
    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
        // Removing the callback stops any further deliveries to this destroyed instance.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        isRunning = false
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 포그라운드 서비스 알림 생성
        createNotificationChannel()

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("안전디딤돌")
            .setContentText("위치 기반 재난,안전 문자 수신을 위해 위치 정보를 사용 중 입니다.")
            .setSmallIcon(R.drawable.icon)
            .build()

        // 서비스를 포그라운드로 시작
        startForeground(1, notification)

        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // unused, so a null intent on restart is fine.
        return START_STICKY
    }

}
