package com.weltaro.routine.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.weltaro.routine.update.AppUpdater

/** Update banner item wired to [AppUpdater]: shows progress while a download is
 *  running, and its action starts download and install. */
internal fun HomeUpdateBannerItem(
    context: Context,
    updateState: State<AppUpdater.State>
): @Composable LazyItemScope.() -> Unit = {
    UpdateBanner(updateState.value is AppUpdater.State.Downloading,
        remember(context) {
            { AppUpdater.downloadAndInstall(context) }
        })
}
