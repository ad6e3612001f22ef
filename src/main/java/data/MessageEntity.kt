package data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One received alert in the notification history (table notifications, as NotificationDatabase's
 * MIGRATION_3_4 creates it).
 */
@Entity(tableName = "notifications")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val msgsn: Int,
    val message: String,
    val messageType: String,
    val isUnread: Boolean,
    @ColumnInfo(defaultValue = "1750229672577") val createdDate: Long
) {
    /** The history screen's names for the read state and the time. */
    val isRead: Boolean get() = !isUnread
    val timestamp: Long get() = createdDate
}
