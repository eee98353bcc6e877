/*
 * Room database for playlist items and screens, exposed as one process-wide instance whose DAOs
 * callers reach through getDatabase.
 */
package com.caltavia.shared.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PlaylistItemEntity::class, ScreenEntity::class],
    version = 6,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun playlistItemDao(): PlaylistItemDao
    abstract fun screenDao(): ScreenDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile read skips the lock once the instance is built; the recheck inside the
            // lock keeps two racing threads from each building one.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                // The application context avoids holding an activity; a schema version change
                // without a migration drops the tables and rebuilds them empty.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "vypa_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
