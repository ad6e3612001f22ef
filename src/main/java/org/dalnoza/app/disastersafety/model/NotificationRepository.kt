/*
 * Wraps the notification DAO so callers read through Flows and write without suspending. Each
 * write method launches its DAO call on a new IO coroutine and returns at once, giving the caller
 * no completion signal. One repository instance is shared, and it is built on the shared database.
 * A read Flow therefore shows a write only after that coroutine has run.
 */
package org.dalnoza.app.disastersafety.model

import android.content.Context
import android.util.Log
import data.MessageEntity
import data.NotificationDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class NotificationRepository private constructor(private val dao : NotificationDao) {

    companion object {
        fun getInstance(context: Context): NotificationRepository {
            return instance ?: synchronized(this) {
                // The DAO is fetched inside the lock before the null check. A thread that loses
                // the race still fetches the database but reuses the existing repository.
                val dao = NotificationDatabase.getDatabase(context.applicationContext).notificationDao()
                instance ?: NotificationRepository(dao).also { instance = it }
            }
        }
        @Volatile private var instance: NotificationRepository? = null
    }

    fun getNotificationsByType(type: String? = null): Flow<Int> = dao.getNotificationsByType(type)
    fun getNotifications(type: String?): Flow<List<MessageEntity>> = dao.getNotifications(type)

    fun getAllNotifications(): Flow<List<MessageEntity>> = dao.getAllNotifications()

    // 알림 삽입
    fun insertNotification(notification: MessageEntity) {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d("NotificationRepository", "insert: $notification")
            dao.insert(notification)
            // deleteExcess(100) runs after the insert in the same coroutine, so the new row is
            // already stored when the excess is removed.
            dao.deleteExcess(100)
        }
    }

    fun insertWithCallback(
        notification: MessageEntity,
        callback: (msgSn: Long) -> Unit   // 🔹 여기서 외부에서 동작을 정의
    ) {
        Log.d("NotificationRepository", "insert: $notification")
        CoroutineScope(Dispatchers.IO).launch {
            val result = dao.insert(notification)
            val msgSn = result ?: return@launch  // null 이면 콜백 없이 종료
            // The callback runs on the IO coroutine's thread and before the trimming step.
            callback.invoke(msgSn)
            dao.deleteExcess(100)
        }
    }

    fun saveNotification(notification: MessageEntity) {
        CoroutineScope(Dispatchers.IO).launch {
            dao.save(notification)
        }
    }

    fun deleteNotification(notification: MessageEntity) {
        CoroutineScope(Dispatchers.IO).launch {
            dao.delete(notification)
        }
    }

    // 모든 알림을 읽음 처리
    fun markAllAsRead(type: String?) {
        CoroutineScope(Dispatchers.IO).launch {
            Log.d("NotificationRepository", "markAllAsRead: ")
            dao.markAllAsRead(type)
        }
    }

    // 모든 알림 삭제
    fun deleteAll() {
        Log.d("NotificationRepository", "deleteAll: ")
        CoroutineScope(Dispatchers.IO).launch {
            dao.deleteAll()
        }
    }


    /**
     * p goes to the DAO unchanged, and how it is compared with stored rows is set by the DAO
     * query.
     */
    fun deleteOlderThan(p: Long) {

        CoroutineScope(Dispatchers.IO).launch {
            dao.deleteOlderThan(p)
        }
    }
}
