/*
 * Requests the current FCM registration token asynchronously and, on success, passes it with
 * GlobalRef's application context to AppUtils.updateFcmToken. On failure it only logs the task's
 * exception and stores nothing. fetchToken returns immediately, so the token is handled later
 * inside the completion callback.
 */
package app.core

import android.util.Log

import app.util.AppUtils

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

import org.dalnoza.app.disastersafety.main.GlobalRef

/**
 * FCM 디바이스 토큰 조회
 */
object FcmTokenManager {
    private val TAG = FcmTokenManager::class.simpleName

    fun fetchToken(){
        FirebaseMessaging.getInstance().token.addOnCompleteListener(object : OnCompleteListener<String> {
            override fun onComplete(task: Task<String>) {
                if (!task.isSuccessful) {
                    Log.w(TAG, "Fetching FCM registration token failed", task.exception)
                } else {
                    val token = task.result
                    Log.d(TAG, "FCM Token: $token")
                    val context = GlobalRef.getAppContext()
                    AppUtils.updateFcmToken(context, token)
                }
            }
        })
    }
}
