package com.weltaro.routine.store

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Record of an executed plan. */
@Entity(tableName = "executions")
data class ExecutionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestampMs: Long,
    val planId: String,
    val intent: String,
    val actionType: String,
    val succeededWith: String?,
    val simulated: Boolean,
)
