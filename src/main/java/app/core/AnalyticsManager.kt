/*
 * Wraps one FirebaseAnalytics instance in a lazily created, process-wide singleton so callers can
 * log named events with a Bundle of parameters. getInstance uses double-checked locking on the
 * volatile field, so concurrent first calls still build only one manager.
 */
package app.core

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * FirebaseAnalytics 이벤트 로깅 보조 클래스
 */
class AnalyticsManager private constructor(context: Context) {

    private val analytics = FirebaseAnalytics.getInstance(context)

    companion object {
        @Volatile
        private var instance: AnalyticsManager? = null

        fun getInstance(context: Context): AnalyticsManager? {
            return instance ?: synchronized(this) {
                instance ?: AnalyticsManager(context).also { instance = it }
            }
        }
    }

    fun logEvent(eventName:String, params: Bundle){
        analytics.logEvent(eventName, params)
    }
}
