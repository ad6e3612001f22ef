/*
 * Checks Google Play for an available update and, depending on two Remote Config values, either
 * starts a flexible in-app download or shows a snackbar that links to the store listing.
 * checkForAppUpdate is the entry point: it makes sure the update manager exists, reads
 * appUpdateInfo asynchronously, and fetches config only when an update is available. If an update
 * is already in progress, it reattaches the listener or offers a restart. The object holds one
 * shared update manager and at most one install-state listener, and registerInstallListener and
 * clearInstallListener keep the two paired. The host activity must forward onActivityResult here
 * for request-code results to be handled.
 */
package app.core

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
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kr.go.nema.disasteralert_new.R

/**
 * AppUpdateManager
 *
 * Google Play Core의 App Update API를 활용하여
 * - 업데이트 가능 여부를 확인하고, Remote Config 설정에 따라
 *   Flexible 업데이트 또는 업데이트 안내 Snackbar 표시를 분기 처리
 * - 업데이트 다운로드 상태를 리스너로 감지하고, 다운로드 완료 시 재시작 유도
 *
 * Firebase RemoteConfig 연동할 때 사용
 */
object AppUpdateManager {
    private val TAG = AppUpdateManager::class.simpleName

    /**
     * Created on the first check and reused afterwards, so a listener registered on it can later
     * be unregistered from the same instance by clearInstallListener.
     */
    private var updateManager: com.google.android.play.core.appupdate.AppUpdateManager? = null
    /**
     * Non-null only while a listener is registered with updateManager; registerInstallListener
     * checks it to avoid adding a second one.
     */
    private var installStateListener: InstallStateUpdatedListener? = null

    /**
     * The lazy block applies settings and defaults once, on first use; the defaults cover keys
     * missing from the fetched config, so by default update_required is false and nothing is
     * shown.
     */
    private val remoteConfig: FirebaseRemoteConfig by lazy {
        FirebaseRemoteConfig.getInstance().apply {
            setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder().build())
            setDefaultsAsync(mapOf("update_required" to false, "update_type" to "SNACKBAR"))
        }
    }

    /**
     * 앱 업데이트 가능 여부를 확인한다.
     */
    fun checkForAppUpdate(activity: Activity) {
        Log.d(TAG, "checkForAppUpdate(${activity::class.simpleName})")

        // UpdateManager가 없으면 재생성
        ensureAppUpdateManager(updateManager, activity)

        // The info task completes later, so checkForAppUpdate returns before any branch below
        // runs.
        val appUpdateInfoTask = updateManager?.appUpdateInfo
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
            Log.d(TAG, "checkForAppUpdate -> ")
            Log.d(TAG, "updateAvailability : " + appUpdateInfo.updateAvailability())
            Log.d(TAG, "installStatus: " + appUpdateInfo.installStatus())

            when (appUpdateInfo.updateAvailability()) {
                // 1. 업데이트가 사용 가능한 경우
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // Nothing happens unless update_required is true; only an exact "FLEXIBLE"
                    // starts the download, and any other value, including the default "SNACKBAR",
                    // drops the listener and shows the store-link snackbar.
                    fetchRemoteConfig { updateRequired, updateType ->
                        if (updateRequired) {
                            if (updateType == "FLEXIBLE") {
                                startFlexibleUpdate(activity, appUpdateInfo)
                            } else {
                                clearInstallListener()
                                showUpdateInfoSnackbar(activity)
                            }
                        }
                    }
                }

                // 2. 이미 업데이트가 진행 중인 경우
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    // Covers a flexible update started earlier, for example when the app is
                    // reopened mid-download: DOWNLOADING reattaches the listener and DOWNLOADED
                    // offers the restart immediately.
                    when (appUpdateInfo.installStatus()) {
                        // 다운로드 중 → 상태 변경 리스너 등록
                        InstallStatus.DOWNLOADING -> {
                            registerInstallListener(activity)
                        }
                        // 업데이트 다운로드 완료 → 설치 준비됨
                        InstallStatus.DOWNLOADED -> {
                            showCompleteUpdateSnackbar(activity)
                        }
                        // 설치 완료/실패/취소 → 리스너 해제
                        InstallStatus.INSTALLED,
                        InstallStatus.FAILED,
                        InstallStatus.CANCELED,
                            -> {
                            clearInstallListener()
                        }

                        else -> {
                            // 기타 상태는 특별한 처리 불필요
                        }
                    }
                }

                // 3. 그 외의 경우 (업데이트 불가 또는 알 수 없는 상태)
                else -> clearInstallListener()
            }
        }
        // A failed info request is only logged; no snackbar or fallback follows.
        appUpdateInfoTask?.addOnFailureListener {
            Log.e(TAG, "error: ${it.localizedMessage}")
        }
    }
    private fun ensureAppUpdateManager(updateManager: com.google.android.play.core.appupdate.AppUpdateManager?, activity: Activity) {
        // Keeps the passed-in manager when non-null and creates one from the activity only
        // otherwise; since callers pass the current field, the factory runs just on the first
        // check.
        this.updateManager = updateManager ?: AppUpdateManagerFactory.create(activity)
    }

    /**
     * The complete listener fires on both success and failure, so onConfigFetched invokes the
     * callback exactly once per fetch.
     */
    private fun fetchRemoteConfig(callback: (Boolean, String) -> Unit) {
        remoteConfig
            .fetchAndActivate()
            .addOnCompleteListener { task -> onConfigFetched(callback, task) }
    }
    /**
     * Remote Config에서 업데이트 필수 여부 및 업데이트 타입을 가져옴
     * @param callback Unit Config값 반영 작업
     */
    private fun onConfigFetched(callback: (Boolean, String) -> Unit, task: Task<Boolean>){
        // Success ignores the Boolean result of fetchAndActivate, so values come from whatever
        // config is active or from the defaults. On failure the callback gets (false, ""), for
        // example when offline, so checkForAppUpdate shows nothing.
        if (task.isSuccessful) {
            val updateRequired = remoteConfig.getBoolean("update_required")
            val updateType = remoteConfig.getString("update_type")
            callback(updateRequired, updateType)
            Log.d(TAG, "fetchRemoteConfig updateRequired: $updateRequired")
            Log.d(TAG, "fetchRemoteConfig updateType: $updateType")
        } else {
            callback(false, "")
            Log.d(TAG, "fetchRemoteConfig: task is Not Successful")
        }
    }

    /**
     * Flexible 타입 업데이트 시작
     * 업데이트 다운로드 진행되도록 함
     */
    private fun startFlexibleUpdate(
        activity: Activity,
        appUpdateInfo: AppUpdateInfo){
        // FLEXIBLE lets the user keep using the app while the download runs, which is why a
        // restart prompt is needed once it finishes.
        val options = AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()

        try {
            // The listener is registered before the flow starts so later status changes, including
            // DOWNLOADED, reach handleInstallState; an exception from either call is only logged.
            registerInstallListener(activity)
            // Request code 1001 must match the case in onActivityResult for the download-started
            // toast to appear.
            updateManager?.startUpdateFlowForResult(appUpdateInfo, activity, options, 1001)
        } catch (e: Exception) {
            Log.e(TAG, "startFlexibleAppUpdate Exception: $e")
        }
    }

    /**
     * 업데이트 상태 변경을 감지하는 리스너 등록
     */
    private fun registerInstallListener(activity: Activity) {
        // When a listener already exists, this is a no-op even if a different activity is passed,
        // so callbacks keep using the activity captured first.
        if (installStateListener == null) {
            installStateListener = InstallStateUpdatedListener { installState ->
                onInstallStateUpdated(activity, installState)
            }.also {
                updateManager?.registerListener(it)
            }
        }
    }

    private fun onInstallStateUpdated(activity: Activity, installState: InstallState) {
        handleInstallState(activity, installState)
    }

    /**
     * 1001 shows a toast when the user accepted the flexible update; 1002 finishes the activity on
     * any result other than RESULT_OK; any other request code is ignored.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, activity:Activity) {
        when (requestCode) {
            1001 -> {
                // 앱으로 복귀 시 업데이트 결과 확인
                if (resultCode == Activity.RESULT_OK) {
                    Toast.makeText(activity, "업데이트 다운로드가 시작되었습니다.", Toast.LENGTH_SHORT).show()
                }
            }
            1002 -> {
                if (resultCode != Activity.RESULT_OK) {
                    // 업데이트 거부시
                    activity.finish()
                }
            }
        }
    }

    /**
     * 설치 상태 처리
     */
    private fun handleInstallState(activity:Activity, installState: InstallState){
        // DOWNLOADED prompts a restart, the three terminal states detach the listener, and every
        // other status is ignored while the listener stays attached.
        when (installState.installStatus()) {
            InstallStatus.DOWNLOADED -> showCompleteUpdateSnackbar(activity)
            InstallStatus.INSTALLED -> clearInstallListener()
            InstallStatus.FAILED -> clearInstallListener()
            InstallStatus.CANCELED -> clearInstallListener()
            else -> {}
        }
    }

    /**
     * 최신 버전 업데이트 안내 Snackbar
     * @param activity Activity
     */
    private fun showUpdateInfoSnackbar(activity:Activity) {

        Log.d(TAG, "showSnackBarForUpdateInfo(${activity::class.simpleName})")

        // Prefers the CoordinatorLayout with id mainLayout and falls back to the content root; if
        // neither is found, no snackbar is shown.
        var rootLayout : View? = activity.findViewById<CoordinatorLayout>(R.id.mainLayout)
        if(rootLayout==null)
            rootLayout = activity.findViewById(android.R.id.content)
        if(rootLayout==null)
            return

        val title = "새로운 업데이트가 있습니다."
        // LENGTH_LONG hides itself after a while, unlike the restart snackbar, which waits for the
        // user or the timer.
        val snackbar = Snackbar.make(rootLayout, title, Snackbar.LENGTH_LONG)

        snackbar.setBackgroundTint(Color.WHITE)
        snackbar.setTextColor(Color.BLACK)

        snackbar.setAction("업데이트") { view -> openPlayStore(activity, view)}
        snackbar.show()
    }

    /**
     * 플레이스토어로 이동 처리
     * @param activity Activity
     * @param view View
     */
    private fun openPlayStore(activity: Activity, view: View) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The https store URL is handed to whichever app resolves ACTION_VIEW for it; the
            // clicked view is not used.
            data = Uri.parse("https://play.google.com/store/apps/details?id=kr.go.nema.disasteralert_new")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
    }

    /**
     * 업데이트 다운로드가 완료되어 사용자가 재시작하도록 안내
     * @param activity Activity
     */
    private fun showCompleteUpdateSnackbar(activity: Activity) {
        Log.d(TAG, "showSnackBarForCompleteUpdate(${activity::class.simpleName})")

        var rootLayout : View? = activity.findViewById<CoordinatorLayout>(R.id.mainLayout)
        if(rootLayout==null)
            rootLayout = activity.findViewById(android.R.id.content)
        if(rootLayout==null)
            return

        val title = "업데이트 다운로드가 완료되었습니다. 설치를 위해 앱을 다시 시작해주세요."
        // LENGTH_INDEFINITE keeps the prompt visible until the user acts or the delayed runnable
        // below dismisses it.
        val snackbar = Snackbar.make(rootLayout, title, Snackbar.LENGTH_INDEFINITE)
        snackbar.setBackgroundTint(Color.WHITE)
        snackbar.setTextColor(Color.BLACK)

        snackbar.setAction("재시작") { view -> onSnackbarRetryClick(view) }

        val handler = Handler(Looper.getMainLooper())
        val dismissRunnable = Runnable {
            dismissSnackbar(snackbar)
        }
        // 15000 is milliseconds for postDelayed, so an ignored prompt closes after 15 seconds on
        // the main thread.
        handler.postDelayed(dismissRunnable, 15000)

        // Any dismissal, whether by action click, swipe or the timer itself, removes the pending
        // runnable so it does not fire later.
        snackbar.addCallback(object : Snackbar.Callback() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                handler.removeCallbacks(dismissRunnable)
            }
        })
        snackbar.show()
    }

    private fun dismissSnackbar(snackbar: Snackbar) = snackbar.dismiss()

    /**
     * Does nothing when no listener is held; otherwise it unregisters the listener from the
     * current manager and nulls the field so registerInstallListener can attach a new one.
     */
    fun clearInstallListener(){
        installStateListener?.let { listener ->
            updateManager?.unregisterListener(listener)
            installStateListener = null
        }
    }

    private fun onSnackbarRetryClick(view: View) {
        // completeUpdate asks Play to install the downloaded update, which restarts the app;
        // nothing happens if updateManager was never created.
        updateManager?.completeUpdate()
    }
}
