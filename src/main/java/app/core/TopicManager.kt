package app.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

import app.location.LocationDatabase

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import org.dalnoza.app.disastersafety.main.GlobalRef

/**
 * TopicManager
 *
 * Firebase Cloud Messaging(FCM)의 토픽 구독/취소를 관리하는 유틸 클래스.
 * - 지역 코드 기반 토픽을 구독
 * - 관리 대상 지역이 아닌 토픽에 대해 자동 구독 해제 수행
 * - 토픽 구독 로컬 SharedPreferences에 저장하여 상태 추적
 */
object TopicManager {

    val TAG = TopicManager::class.simpleName
    private val TOPIC_CODES = arrayOf(
        "260000000", "270000000", "110000000", "500000000", "220000000", "510000000",
        "290000000", "420000000", "240000000", "250000000", "410000000", "450000000",
        "460000000", "470000000", "210000000", "490000000", "430000000", "230000000",
        "280000000", "310000000", "440000000", "480000000", "300000000", "360000000"
    )

    /**
     * 특정 토픽을 구독한다.
     * @param topic 구독할 FCM 토픽 이름
     */
    fun subscribeTopic(topic: String) {
        FirebaseMessaging.getInstance()
            .subscribeToTopic(topic)
            .addOnCompleteListener { task -> onSubscribeComplete(topic, task) }
    }

    /**
     * 토픽 구독 결과 콜백 처리.
     * 구독 성공 시 로컬 저장소에도 반영한다.
     * @param topic 구독을 시도한 토픽
     * @param task FCM 구독 결과를 포함하는 Task
     */
    private fun onSubscribeComplete(topic: String, task: Task<Void>) {
        // Only a successful subscription is recorded in topic_prefs; cancelled and failed attempts
        // leave the stored list unchanged.
        if (task.isSuccessful) {
            Log.d(TAG, "Successfully subscribed to topic: $topic")
            updateTopicPrefs(1, topic)
        } else if (task.isCanceled) {
            Log.d(TAG, "Canceled to subscribe to topic: $topic")
        } else {
            Log.e(TAG, "Failed to subscribe to topic: $topic")
        }
    }

    /**
     * 저장된 현재 위치의 시/도 단위 토픽을 구하여,
     * 다른 지역에서 사용하지 않으면 구독을 해제한다.
     */
    fun subscribeCurrentLocation(){
        val currSharedPreferences = GlobalRef.getAppContext().getSharedPreferences("current_location_prefs", Context.MODE_PRIVATE)
        // A missing key and a cleared key both read as empty, and either one skips the block
        // below.
        val currentLoc = currSharedPreferences.getString("location","")
        /**
         * 현재 위치로 조회된 지역의 시/도 단위 topic을 구한다.
         * 받은 결과가 시/군/구라도 상관없이 시/도 단위 코드를 사용한다.
         * */
        if (currentLoc != null && currentLoc.isNotEmpty() && isNetworkAvailable()){
            // Keeps the first two characters and pads with seven zeros, so "4113510900" becomes
            // "410000000"; the stored value needs at least two characters.
            var code = currentLoc.substring(0, 2)
            code += "0".repeat(7)
            // 저장된 위치 정보를 지운다.
            val cEditor= currSharedPreferences.edit()
            cEditor.putString("location","")
            cEditor.apply()
            // This runs after the clear, and apply() updates the in-memory value at once, so
            // subscribeLocationTopic no longer counts this location and unsubscribes unless a
            // saved location maps to the same topic.
            subscribeLocationTopic(code)
            Log.d(TAG, "currentLocationTopic: $code")
        }

    }

    /**
     * 현재 인터넷이 가능한 환경인지 판단한다.
     * @return 네트워크 연결 상태
     */
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = GlobalRef.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // On API 23 and above this checks the INTERNET capability, which means the network offers
        // internet, not that access was validated; older versions use the NetworkInfo connected
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = connectivityManager.activeNetwork ?: return false
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } else {
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }
    }

    /**
     * 관리 대상 지역 및 현재 위치 기반 locationCode와 비교하여 구독 해제 여부 결정
     * @param topic 확인할 지역 토픽
     */
    fun subscribeLocationTopic(topic: String) {
        val locationArray = LocationDatabase.getInstance(GlobalRef.getAppContext()).getInterestLocations(true)
        // Location ids are reduced like the current location, first two characters plus seven
        // zeros; substring(0, 9) throws for ids shorter than nine characters.
        val locations = locationArray.map { location ->
            val code = location.id
            // 시/도 까지의 admCode 취득
            code.substring(0, 9).substring(0, 2) + "0".repeat(7)
        }.toMutableList()

        // preferences 에서 시/도 코드가 포함된 locationCode 추출
        val currentLocPrefs =
            GlobalRef.getAppContext().getSharedPreferences("current_location_prefs", Context.MODE_PRIVATE)
        val cLocationCode = currentLocPrefs.getString("location", "")
        if (cLocationCode != null && cLocationCode.isNotEmpty()) {
            val cLocation = cLocationCode.substring(0, 2) + "0".repeat(7)
            /**
             * 알림 topic 데이터에 있는 locationCode 리스트 '+' 현재 위치 기반 locationCode
             */
            locations.add(cLocation)
        }
        Log.d(TAG, "locations: $locations")
        Log.d(TAG, "topic: $topic")
        // 관리 대상 지역이면 구독을 유지
        if (locations.contains(topic)) {
            Log.d(TAG, "$topic 이 다른 지역에서 사용중")
        } else {
            // 목록에 없는 지역이면 해당 토픽을 구독 해제
            unsubscribeTopic(topic)
        }
    }

    /**
     * Drops the current-location region: forgets the stored location, then unsubscribes every
     * sido topic that no interest area still uses.
     */
    fun unsubscribeAll() {
        GlobalRef.getAppContext().getSharedPreferences("current_location_prefs", Context.MODE_PRIVATE)
            .edit().putString("location", "").apply()
        TOPIC_CODES.forEach { subscribeLocationTopic(it) }
    }

    /**
     * 지정한 토픽의 구독을 해제한다.
     * @param topic 해제할 FCM 토픽 이름
     */
    fun unsubscribeTopic(topic: String) {
        Log.d(TAG, "$topic 구독 해제 요청")
        // This does not check topic_prefs, so a topic is unsubscribed even if it was never
        // recorded there.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task -> onUnsubscribeComplete(topic, task) }
    }

    /**
     * 토픽 해지 결과에 대한 콜백
     * @param topic 해지를 요청한 토픽
     * @param task 해지 결과
     */
    private fun onUnsubscribeComplete(topic: String, task: Task<Void>) {
        if (task.isSuccessful) {
            // 해지 성공 시 로컬 저장소에도 동일하게 반영해 일관 상태 유지
            updateTopicPrefs(-1, topic)
            Log.d(TAG, "Successfully unsubscribed from topic: $topic")
        } else {
            Log.e(TAG, "Failed to unsubscribe from topic: $topic")
        }
    }

    /**
     * 로컬 저장소 내 topic 리스트 업데이트
     * @param change 1: 구독 추가, -1: 구독 삭제
     * @param topic 대상 지역 topic
     */
    fun updateTopicPrefs(change: Int, topic: String) {
        // Any other value is ignored and the stored list is left untouched.
        if (change != 1 && change != -1) return

        val topicPrefs = GlobalRef.getAppContext().getSharedPreferences(
            "topic_prefs",
            Context.MODE_PRIVATE
        )

        // The topics are stored as a JSON array string under "topic"; a missing or empty value
        // starts from an empty list.
        var currentTopics = topicPrefs.getString("topic", "") ?: ""
        val gson = Gson()

        val type = TopicListType().type

        val topicList: MutableList<String> = if (currentTopics.isEmpty()) {
            mutableListOf()
        } else {
            // Gson builds an ArrayList for List<String>, which is what lets add and removeAll
            // below work on the result.
            gson.fromJson(currentTopics, type)
        }

        val contains = topicList.contains(topic)

        // Adding only when absent keeps entries unique: adding "110000000" to ["110000000"] leaves
        // one entry. removeAll also drops any stored duplicates.
        if (change == 1 && !contains) {
            topicList.add(topic)
        } else if (change == -1 && contains) {
            topicList.removeAll { it == topic }
        }

        // The list is written back even when nothing changed.
        currentTopics = gson.toJson(topicList)

        val editor = topicPrefs.edit()
        editor.putString("topic", currentTopics)
        editor.apply()
        Log.d(TAG, "updatePrefs: $currentTopics")
    }

    /**
     * The subclass keeps List<String> as a generic type, so Gson can recover the element type at
     * runtime.
     */
    class TopicListType : TypeToken<List<String>>()
}
