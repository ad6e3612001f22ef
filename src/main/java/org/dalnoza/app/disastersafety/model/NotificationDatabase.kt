/*
 * Defines the Room database holding MessageEntity rows at schema version 4 and hands out one
 * shared instance built with the 3-to-4 migration. Callers reach the data only through
 * notificationDao() on the instance that getDatabase returns.
 */
package org.dalnoza.app.disastersafety.model

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import data.MessageEntity
import data.NotificationDao

@Database(
    entities = [MessageEntity::class],
    version = 4,
    exportSchema = false
)
abstract class NotificationDatabase: RoomDatabase() {
    abstract fun notificationDao(): NotificationDao

    companion object{
        // 3 → 4: 테이블 재생성, createdDate 컬럼 추가
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The old table is renamed rather than altered, so its rows survive while a new
                // table with the added createdDate column takes the original name.
                database.execSQL("ALTER TABLE notifications RENAME TO temp_notifications")
                database.execSQL("""
            CREATE TABLE notifications (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                msgsn INTEGER NOT NULL,
                message TEXT NOT NULL,
                messageType TEXT NOT NULL,
                isUnread INTEGER NOT NULL,
                createdDate INTEGER NOT NULL DEFAULT 1750229672577
            )
        """.trimIndent())
                // createdDate is left out of the column list, so every copied row gets the
                // column's fixed default, while ids are copied unchanged.
                database.execSQL("""
            INSERT INTO notifications (id, msgsn, message, messageType, isUnread)
            SELECT id, msgsn, message, messageType, isUnread FROM temp_notifications
        """.trimIndent())
                // Dropping the temporary table last leaves only the new notifications table.
                database.execSQL("DROP Table temp_notifications")
            }
        }

        @Volatile
        private var INSTANCE: NotificationDatabase? = null

        fun getDatabase(context: Context) : NotificationDatabase {
            return INSTANCE ?: synchronized(this) {
                // A thread that waited on the lock while another built the database returns that
                // instance instead of building a second one.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    NotificationDatabase::class.java,
                    "notification_database"
                ).addMigrations(
                    MIGRATION_3_4
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
