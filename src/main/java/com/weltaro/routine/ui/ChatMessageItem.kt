/*
 * Builds the chat list item for one position: it reads that message and the busy flag from their
 * states, then passes them to ChatBubble with a send callback, a save callback and a saved flag.
 * The saved flag is true only when the message's routine title is in the saved set, so a message
 * with no routine (null title) always shows as unsaved. Each callback launches a coroutine on
 * scope and returns at once. The index must be within the current message list, or the read
 * throws.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.weltaro.routine.RoutineEngine
import com.weltaro.routine.chat.RoutineChat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Chat list item: shows the message at the given index and wires its send/save
 *  actions to coroutines on [scope]. The saved flag is whether the message's
 *  routine title is in the saved set. */
internal fun ChatMessageItem(
    scope: CoroutineScope,
    chat: RoutineChat?,
    engineState: State<RoutineEngine.State>,
    engine: RoutineEngine,
    messagesState: State<List<RoutineChat.Message>>,
    busyState: State<Boolean>,
    savedState: MutableState<Set<String>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val msg = messagesState.value[index]
    val busy = busyState.value

    val onSend = remember(scope, chat, engineState, engine) {
        { routine: RoutineChat.AuthoredRoutine -> sendRoutine(scope, chat, engine, engineState, routine) }
    }
    val onSave = remember(scope, messagesState, index, engine) {
        { routine: RoutineChat.AuthoredRoutine -> saveRoutine(scope, index, engine, messagesState, savedState, routine) }
    }
    ChatBubble(msg, busy, onSend, onSave, savedState.value.contains(msg.routine?.title))
}

/**
 * Fire-and-forget: the send runs on scope after the click returns, and a null chat is passed
 * through unchanged.
 */
private fun sendRoutine(scope: CoroutineScope, chat: RoutineChat?, engine: RoutineEngine, engineState: State<RoutineEngine.State>, routine: RoutineChat.AuthoredRoutine) {
    scope.launch { ChatSendCoroutine(chat, routine, engine, engineState) }
}

/**
 * The messages and saved state holders are passed themselves, not their current values, so the
 * save coroutine sees whatever values they hold when it runs; index ties the save to this item's
 * message.
 */
private fun saveRoutine(scope: CoroutineScope, index: Int, engine: RoutineEngine, messages: State<List<RoutineChat.Message>>, saved: MutableState<Set<String>>, routine: RoutineChat.AuthoredRoutine) {
    scope.launch { ChatSaveCoroutine(index, engine, routine, messages, saved) }
}
