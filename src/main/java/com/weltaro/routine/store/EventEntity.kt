/*
 * Maps BehaviorEvent to and from rows of the events table, storing the source enum by its name and
 * the semantics list through the registered list converter.
 */
package com.weltaro.routine.store

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.weltaro.routine.model.BehaviorEvent
import com.weltaro.routine.model.EventSource

@Entity(tableName = "events")
data class EventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestampMs: Long,
    val packageName: String,
    val appLabel: String,
    val activityClass: String?,
    val screenSemantics: List<String>,
    val source: String,
) {
    /**
     * EventSource.valueOf throws IllegalArgumentException when the stored source text names no
     * constant.
     */
    fun toModel() = BehaviorEvent(
        id, timestampMs, packageName, appLabel, activityClass, screenSemantics,
        EventSource.valueOf(source),
    )

    companion object {
        fun from(e: BehaviorEvent) = EventEntity(
            e.id, e.timestampMs, e.packageName, e.appLabel, e.activityClass,
            e.screenSemantics, e.source.name,
        )
    }
}
