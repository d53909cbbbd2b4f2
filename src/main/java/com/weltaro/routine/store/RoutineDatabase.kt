/*
 * Builds one Room database per process over the three entity tables and hands out its DAO,
 * converting list columns through Converters.
 */
package com.weltaro.routine.store

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [EventEntity::class, ExecutionEntity::class, SavedRoutineEntity::class],
    version = 2,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class RoutineDatabase : RoomDatabase() {
    abstract fun dao(): RoutineDao

    companion object {
        @Volatile private var instance: RoutineDatabase? = null

        fun get(context: Context): RoutineDatabase =
            instance ?: synchronized(this) {
                // Checked again under the lock so that racing threads build only one database;
                // applicationContext avoids holding an activity.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RoutineDatabase::class.java,
                    "routine.db",
                )
                    // Schema changes drop and recreate the database.
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
