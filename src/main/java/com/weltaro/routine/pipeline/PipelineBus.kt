package com.weltaro.routine.pipeline

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Lightweight live-pipeline event stream. Pipeline phases emit structured events
 * here as they run.
 *
 * In-memory only (cleared on process death). Provides a replay buffer so a late
 * subscriber still sees recently-emitted pipeline history.
 */
object PipelineBus {

    @Serializable
    data class Event(
        val seq: Long,
        val atMs: Long,
        val stage: String,
        val status: String,
        val title: String,
        val detail: String = "",
        val payload: JsonElement = JsonNull,
    )

    enum class Stage { COLLECT, SESSION, MINE, REASON, PLAN, APPROVE, EXECUTE, SYSTEM }
    enum class Status { START, PROGRESS, OK, WARN, FAIL }

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    private val counter = AtomicLong(0)
    /**
     * Besides the 512 replayed events, up to 512 more can queue for slow collectors before emit
     * stops delivering.
     */
    private val _events = MutableSharedFlow<Event>(replay = REPLAY_CAPACITY, extraBufferCapacity = REPLAY_CAPACITY)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    fun emit(stage: Stage, status: Status, title: String, detail: String = "", payload: JsonElement = JsonNull): Event {
        val evt = Event(
            seq = counter.incrementAndGet(),
            atMs = System.currentTimeMillis(),
            stage = stage.name,
            status = status.name,
            title = title,
            detail = detail,
            payload = payload,
        )
        // When a slow subscriber leaves the buffer full, tryEmit returns false and the event is
        // not delivered. The event is still returned with its seq. With no subscribers, the oldest
        // replayed event is dropped instead.
        _events.tryEmit(evt)
        return evt
    }

    /** Snapshot of the recent replay buffer (oldest→newest). */
    fun replayCache(): List<Event> = _events.replayCache

    /** Drop the replay cache and restart sequence numbering. */
    fun reset() {
        _events.resetReplayCache()
        // Sequence numbers start again at 1 with the next emit.
        counter.set(0)
    }

    private const val REPLAY_CAPACITY = 512
}
