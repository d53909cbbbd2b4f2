/*
 * Posts one suggestion notification for NOTIFY_SUGGESTION actions. It shows the action's title as
 * its text and the rationale as expanded text. availability blocks only on API 33+ when
 * POST_NOTIFICATIONS is not granted, and execute does not check this again. Every post reuses one
 * fixed ID, so a new suggestion replaces the one already shown instead of stacking.
 */
package com.weltaro.routine.execution

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.weltaro.routine.R
import com.weltaro.routine.model.CandidateAction
import com.weltaro.routine.model.DeviceContext

/** 알림 게시 — 사용자에게 제안을 알림으로 보여준다. */
class NotifyStrategy(private val context: Context) : ExecutionStrategy {

    override val name = "NOTIFY"
    private companion object {
        /**
         * Posts use the channel that execute creates under this ID.
         */
        private const val CHANNEL = "routine_suggestions"
        /**
         * Because this ID is fixed, a repeat notify updates the existing notification.
         */
        private const val NOTIFICATION_ID = 4201
    }

    override fun supports(action: CandidateAction) = action.type == "NOTIFY_SUGGESTION"

    override fun availability(action: CandidateAction, device: DeviceContext): Pair<Boolean, String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            false to "알림 권한 없음"
        } else {
            true to ""
        }

    override suspend fun execute(action: CandidateAction, device: DeviceContext): ExecutionStrategy.Outcome {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created on every execute. Creating an existing channel ID again keeps the
        // channel and only updates its name.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "루틴 제안", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_routine)
            .setContentTitle("루틴 제안")
            .setContentText(action.title)
            .setStyle(NotificationCompat.BigTextStyle().bigText(action.rationale))
            .setAutoCancel(true)
            .build()
        // Only notify runs inside runCatching. An exception it throws, such as a
        // SecurityException, becomes a failed Outcome, while channel creation and build run
        // outside it.
        return runCatching {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            ExecutionStrategy.Outcome(true, "알림 게시: ${action.title}")
        }.getOrElse { ExecutionStrategy.Outcome(false, "알림 게시 실패: ${it.message}") }
    }
}
