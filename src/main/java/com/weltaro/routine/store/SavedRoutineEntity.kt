package com.weltaro.routine.store

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A user's saved, re-runnable routine. */
@Entity(tableName = "saved_routines")
data class SavedRoutineEntity(
    @PrimaryKey val key: String,
    val createdAt: Long,
    val title: String,
    val summary: String,
    val experience: String,
    val origin: String,
    val originDetail: String,
    val actionsJson: String,
    val evidenceJson: String,
    val enabled: Boolean = false,
    val lastRunAt: Long? = null,
    val lastRunResult: String? = null,
    val revision: Int = 1,
    @ColumnInfo(name = "lastSeen") val updatedAt: Long = 0L,
    val changeNote: String? = null,
    val stale: Boolean = false
)
