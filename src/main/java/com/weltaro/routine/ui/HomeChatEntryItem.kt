/*
 * Builds the list item that shows the chat entry; its remembered click navigates to the chat
 * screen.
 */
package com.weltaro.routine.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal fun HomeChatEntryItem(
    onNavigate: (Screen) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    val onChat = remember(onNavigate) {
        { onNavigate(Screen.Chat) }
    }
    ChatEntry(onChat)
}
