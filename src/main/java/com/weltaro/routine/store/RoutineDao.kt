/*
 * Declares the Room queries for the events, saved_routines and executions tables. Events are
 * appended, read by time, and counted or deleted by source text. Saved routines are upserted
 * whole, then patched column by column for enabled state, last run and staleness.
 */
package com.weltaro.routine.store

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RoutineDao {

    @Insert
    suspend fun insertEvent(event: EventEntity): Long

    @Insert
    suspend fun insertEvents(events: List<EventEntity>)

    /**
     * The bound is inclusive, so an event stamped exactly at since is returned.
     */
    @Query("SELECT * FROM events WHERE timestampMs >= :since ORDER BY timestampMs ASC")
    suspend fun eventsSince(since: Long): List<EventEntity>

    @Query("SELECT * FROM events ORDER BY timestampMs ASC")
    suspend fun allEvents(): List<EventEntity>

    /**
     * Newest first and at most limit rows, the reverse of the other event reads.
     */
    @Query("SELECT * FROM events ORDER BY timestampMs DESC LIMIT :limit")
    suspend fun recentEvents(limit: Int): List<EventEntity>

    @Query("SELECT COUNT(*) FROM events")
    suspend fun eventCount(): Int

    @Query("SELECT COUNT(*) FROM events WHERE source = :source")
    suspend fun countBySource(source: String): Int

    @Query("DELETE FROM events WHERE source = :source")
    suspend fun deleteBySource(source: String)

    @Query("DELETE FROM events")
    suspend fun clearEvents()

    /**
     * On a key conflict the stored row is replaced by this one, so every column is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveRoutine(routine: SavedRoutineEntity)

    @Query("SELECT * FROM saved_routines ORDER BY lastSeen DESC")
    suspend fun savedRoutines(): List<SavedRoutineEntity>

    @Query("SELECT * FROM saved_routines WHERE key = :key")
    suspend fun savedRoutine(key: String): SavedRoutineEntity?

    @Query("SELECT * FROM saved_routines WHERE enabled = 1")
    suspend fun enabledRoutines(): List<SavedRoutineEntity>

    /**
     * An unknown key updates no rows and raises no error.
     */
    @Query("UPDATE saved_routines SET enabled = :enabled WHERE key = :key")
    suspend fun setEnabled(key: String, enabled: Boolean)

    @Query("UPDATE saved_routines SET lastRunAt = :at, lastRunResult = :result WHERE key = :key")
    suspend fun recordRun(key: String, at: Long, result: String)

    /**
     * Sets stale but never clears it; a null note stores NULL.
     */
    @Query("UPDATE saved_routines SET stale = 1, changeNote = :note WHERE key = :key")
    suspend fun markStale(key: String, note: String?)

    @Query("DELETE FROM saved_routines WHERE key = :key")
    suspend fun deleteRoutine(key: String)

    @Insert
    suspend fun insertExecution(execution: ExecutionEntity)

    @Query("SELECT * FROM executions ORDER BY timestampMs ASC")
    suspend fun recentExecutions(): List<ExecutionEntity>
}
