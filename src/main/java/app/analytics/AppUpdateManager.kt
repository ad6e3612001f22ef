/*
 * Checks Google Play for a newer app version and, depending on Firebase Remote Config flags,
 * either starts a Play Core update flow or shows a snackbar linking to the store listing.
 * checkForAppUpdate is the entry point: it asks for update info asynchronously, fetches remote
 * config when an update is available, and inspects the install status when an update is already in
 * progress. One install-state listener, kept in object state, is added by ensureInstallListener
 * and removed by releaseInstallListener, and it triggers the restart snackbar once a download
 * finishes. The host activity must forward onActivityResult so that results for the update request
 * codes are handled.
 */
package app.analytics

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.gms.tasks.Task
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import kr.go.nema.disasteralert_new.R

object AppUpdateManager {
    /**
     * Shared by every method; listeners must be registered and unregistered on the same instance
     * that started the update flow.
     */
    private var appUpdateManager: com.google.android.play.core.appupdate.AppUpdateManager? = null
    /**
     * Null means no listener is registered, which ensureInstallListener relies on to avoid
     * registering twice.
     */
    private var installStateListener: InstallStateUpdatedListener? = null
    private val TAG = AppUpdateManager::class.simpleName
    /**
     * Built on first use by fetchConfig; the defaults apply when a fetch succeeds without a value
     * for a key, so a missing update_required reads false and no prompt is shown.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        val config = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder().build()
        config.setConfigSettingsAsync(configSettings)
        config.setDefaultsAsync(
            mapOf(UPDATE_REQUIRED_KEY to false, UPDATE_TYPE_KEY to "SNACKBAR")
        )
        config
    }
    const val UPDATE_REQUIRED_KEY = "update_required"
    const val UPDATE_TYPE_KEY = "update_type"
    /**
     * onActivityResult routes results by these codes; only the flexible code is passed to a flow
     * started here.
     */
    private const val IMMEDIATE_UPDATE_REQUEST_CODE = 1002
    private const val FLEXIBLE_UPDATE_REQUEST_CODE = 1001

    /**
     * Keeps the given manager, or creates one from the activity when none is given.
     */
    fun initAppUpdateManager(
        manager: com.google.android.play.core.appupdate.AppUpdateManager?,
        activity: Activity
    ) {
        if (manager != null) {
            appUpdateManager = manager
        } else {
            appUpdateManager = AppUpdateManagerFactory.create(activity)
        }
    }

    /**
     * All results arrive later through Task listeners, so this returns before any snackbar or flow
     * appears.
     */
    fun checkForAppUpdate(activity: Activity) {
        // 인스턴스 초기화
        Log.d(TAG, "checkForAppUpdate(${activity::class.simpleName})")
        initAppUpdateManager(appUpdateManager, activity)
        appUpdateManager = AppUpdateManagerFactory.create(activity)

        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo

        appUpdateInfoTask?.addOnSuccessListener { it ->
            Log.d(TAG, "checkForAppUpdate -> ")
            Log.d(TAG, "updateAvailability : ${it.updateAvailability()}")
            Log.d(TAG, "installStatus: ${it.installStatus()}")


            // Example: with an update available, update_required true and update_type "FLEXIBLE",
            // the flexible flow starts; with update_type "SNACKBAR" or any other string, the store
            // snackbar is shown; with update_required false, nothing happens.
            when (it.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    fetchConfig { updateRequired, updateType ->
                        if (updateRequired) {
                            when (updateType) {
                                "FLEXIBLE" -> {
                                    startFlexibleUpdate(activity, it)
                                }
                                else -> {
                                    releaseInstallListener()
                                    showUpdateSnackbar(activity)
                                }
                            }
                        }
                    }
                }
                // An update started earlier by the app: a finished download gets the restart
                // prompt, an ongoing one gets the listener reattached so completion is caught, and
                // final states drop the listener.
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    when (it.installStatus()) {
                        InstallStatus.DOWNLOADED -> {
                            showCompleteSnackbar(activity)
                        }
                        InstallStatus.DOWNLOADING -> {
                            ensureInstallListener(activity)
                        }
                        InstallStatus.FAILED,
                        InstallStatus.CANCELED,
                        InstallStatus.INSTALLED -> {
                            releaseInstallListener()
                        }
                        else -> {}
                    }
                }
                else -> {
                    // No update, or an unrecognised availability value, so any leftover listener
                    // is cleared.
                    releaseInstallListener()
                }
            }
        }

        appUpdateInfoTask?.addOnFailureListener { error ->
            Log.e(TAG, "error: ${error.localizedMessage}")
        }
    }

    // 파이어베이스 원격 구성
    private fun fetchConfig(onConfigFetched: (updateRequired: Boolean, updateType: String)->Unit) {
        // On a failed fetch the callback receives false and an empty type, so no prompt is shown;
        // the callback runs before the values are logged.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { task: Task<Boolean> ->
                if (task.isSuccessful) {
                    val updateRequired =
                        remoteConfig.getBoolean(UPDATE_REQUIRED_KEY)
                    val updateType = remoteConfig.getString(UPDATE_TYPE_KEY)
                    onConfigFetched(updateRequired, updateType)
                    Log.d(TAG, "fetchRemoteConfig updateRequired: $updateRequired")
                    Log.d(TAG, "fetchRemoteConfig updateType: $updateType")
                } else {
                    onConfigFetched(false, "")
                    Log.d(TAG, "fetchRemoteConfig: task is Not Successful")
                }
            }
    }
    private fun startFlexibleUpdate(activity: Activity, appUpdateInfo: AppUpdateInfo) {
        val appUpdateOptions: AppUpdateOptions =
            AppUpdateOptions.newBuilder(0).build()
        try {
            // The listener is registered before the flow starts so that state updates from the
            // download reach onInstallStateChanged.
            ensureInstallListener(activity)
            appUpdateManager?.startUpdateFlowForResult(
                appUpdateInfo,
                activity,
                appUpdateOptions,
                FLEXIBLE_UPDATE_REQUEST_CODE
            )
        } catch (e: Exception) {
            // Any exception from starting the flow is only logged, and the listener stays
            // registered.
            Log.e(
                TAG,
                "startFlexibleAppUpdate Exception: $e"
            )
        }
    }
    /**
     * Calling this repeatedly registers only one listener until releaseInstallListener clears the
     * field.
     */
    private fun ensureInstallListener(activity: Activity) {
        if (installStateListener == null) {
            installStateListener = InstallStateUpdatedListener { state: InstallState ->
                onInstallStateChanged(activity, state)
            }

            // The non-null assertion holds because the field was assigned just above.
            appUpdateManager?.registerListener(installStateListener!!)
        }
    }
    private fun onInstallStateChanged(activity: Activity, state: InstallState) {
        // DOWNLOADED shows the restart prompt but keeps the listener; INSTALLED, FAILED and
        // CANCELED unregister it; other statuses are ignored.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> {
                showCompleteSnackbar(activity)
            }
            InstallStatus.INSTALLED,
            InstallStatus.FAILED,
            InstallStatus.CANCELED -> {
                releaseInstallListener()
            }
            else -> {}
        }
    }
    /**
     * Does nothing when no listener is held; clearing the field lets a later ensureInstallListener
     * register again.
     */
    fun releaseInstallListener() {
        installStateListener?.let {
            appUpdateManager?.unregisterListener(it)
            installStateListener = null
        }
    }

    private fun showCompleteSnackbar(activity: Activity) {
        Log.d(TAG, "showSnackBarForCompleteUpdate(${activity::class.simpleName})")
        // Prefers the app's CoordinatorLayout and falls back to the content view; if neither is
        // found, no snackbar is shown.
        val rootView: View? =
            activity.findViewById<CoordinatorLayout>(R.id.mainLayout) ?: activity.findViewById<View>(
                android.R.id.content
            )
        if (rootView == null) {
            return  // 스낵바를 표시할 뷰 요소를 찾지 못한 경우 처리
        }
        val snackbar = Snackbar.make(
            rootView,
            "업데이트 다운로드가 완료되었습니다. 설치를 위해 앱을 다시 시작해주세요.",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setBackgroundTint(Color.WHITE)
        snackbar.setTextColor(Color.BLACK)
        snackbar.setAction("재시작") {
            // Asks Play Core to install the downloaded update.
            appUpdateManager?.completeUpdate()
        }

        // 타임아웃 핸들러 생성
        val timeoutHandler = Handler(Looper.getMainLooper())
        // The indefinite snackbar is dismissed after 15 seconds if nobody acts on it.
        val runnable = Runnable {
            // Snackbar를 명시적으로 숨깁니다.
            snackbar.dismiss()
        }

        // 타임아웃 핸들러 시작
        timeoutHandler.postDelayed(runnable, 15000) // 15초 타임아웃

        // Snackbar가 사라지면 타임아웃 핸들러 취소
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                super.onDismissed(snackbar, event)
                // Cancels the pending timeout once the snackbar is dismissed by any route, so the
                // runnable does not fire later.
                timeoutHandler.removeCallbacks(runnable)
            }
        })
        snackbar.show()
    }

    /**
     * Used for update types other than "FLEXIBLE"; it never starts an in-app flow.
     */
    private fun showUpdateSnackbar(activity: Activity) {
        Log.d(TAG, "showSnackBarForUpdateInfo(${activity::class.simpleName})")
        val rootView: View? =
            activity.findViewById<CoordinatorLayout>(R.id.mainLayout) ?: activity.findViewById<View>(
                android.R.id.content
            )
        if (rootView == null) {
            return  // 스낵바를 표시할 뷰 요소를 찾지 못한 경우 처리
        }
        val snackbar = Snackbar.make(
            rootView,
            "새로운 업데이트가 있습니다.",
            Snackbar.LENGTH_LONG
        )
        snackbar.setBackgroundTint(Color.WHITE)
        snackbar.setTextColor(Color.BLACK)
        snackbar.setAction("업데이트") {
            // 플레이스토어로 이동
            val viewIntent = Intent("android.intent.action.VIEW")
            viewIntent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")
            // The store page is started as a new task.
            viewIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(viewIntent)
        }
        snackbar.show()
    }
    /**
     * Flexible results show a toast only on RESULT_OK; for the immediate code, any result other
     * than RESULT_OK finishes the activity; other request codes are ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, activity: Activity) {
        when (requestCode) {
            FLEXIBLE_UPDATE_REQUEST_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(
                        activity,
                        "업데이트 다운로드가 시작되었습니다.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            IMMEDIATE_UPDATE_REQUEST_CODE -> {
                if (resultCode != Activity.RESULT_OK) {
                    // 업데이트를 하지 않은 경우 즉시 앱 종료
                    activity.finish()
                }
            }
        }
    }
}
