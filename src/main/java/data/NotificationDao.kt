/*
 * Room DAO over the notifications table: it writes single MessageEntity rows, streams row lists
 * and unread counts as Flows that emit again when the table changes, and trims the table by row
 * count or by age. Ordering by createdDate and then id puts the newest row first even when two
 * rows share a time.
 */
package data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * The notification history's queries. A null type means every type.
 */
@Dao
interface NotificationDao {

    /**
     * Returns the row id Room generates, since id is autoGenerate.
     */
    @Insert
    fun insert(notification: MessageEntity): Long

    @Update
    fun save(notification: MessageEntity)

    @Delete
    fun delete(notification: MessageEntity)

    /** The newest rows, at most 100. */
    @Query("SELECT * FROM notifications WHERE (:type IS NULL OR messageType = :type) ORDER BY createdDate DESC, id DESC LIMIT 100")
    fun getNotifications(type: String?): Flow<List<MessageEntity>>

    /**
     * Unlike getNotifications, this has no type filter and no row limit.
     */
    @Query("SELECT * FROM notifications ORDER BY createdDate DESC, id DESC")
    fun getAllNotifications(): Flow<List<MessageEntity>>

    /** How many rows are unread. */
    @Query("SELECT COUNT(*) FROM notifications WHERE isUnread = 1 AND (:type IS NULL OR messageType = :type)")
    fun getNotificationsByType(type: String?): Flow<Int>

    /**
     * After this, getNotificationsByType with the same type emits 0.
     */
    @Query("UPDATE notifications SET isUnread = 0 WHERE (:type IS NULL OR messageType = :type)")
    fun markAllAsRead(type: String?)

    /** Keeps the newest rows only. */
    @Query("DELETE FROM notifications WHERE id NOT IN (SELECT id FROM notifications ORDER BY createdDate DESC, id DESC LIMIT :keep)")
    fun deleteExcess(keep: Int)

    /**
     * time must be epoch milliseconds like createdDate, which formatElapsedTime compares with
     * System.currentTimeMillis; a row stamped exactly at time is kept.
     */
    @Query("DELETE FROM notifications WHERE createdDate < :time")
    fun deleteOlderThan(time: Long)

    @Query("DELETE FROM notifications")
    fun deleteAll()
}
