package com.evvolia.callforge.reminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.R
import com.evvolia.callforge.ui.MainActivity
import java.util.concurrent.TimeUnit

/**
 * Fires a personal reminder/schedule item's notification at its due time. The OneTimeWorkRequest's
 * initialDelay is the time left until the due moment, so the worker itself only posts.
 *
 * The notification carries Done (marks the item done on the backend through
 * [ReminderActionReceiver]) and a one-hour snooze (schedules this worker again).
 */
class ReminderWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing item id can't be recovered, so fail rather than retry.
        val itemId = inputData.getString(KEY_ITEM_ID) ?: return Result.failure()
        val title = inputData.getString(KEY_TITLE).orEmpty()
        val note = inputData.getString(KEY_NOTE)
        val context = applicationContext
        ensureChannel(context)
        val notifId = notificationId(itemId)

        // Request codes are hash, hash+1 and hash+2, so the tap, done and snooze intents of one
        // item don't overwrite one another under FLAG_UPDATE_CURRENT.
        val tapIntent = PendingIntent.getActivity(
            context,
            itemId.hashCode(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val doneIntent = PendingIntent.getBroadcast(
            context,
            itemId.hashCode() + 1,
            ReminderActionReceiver.doneIntent(context, itemId, ReminderActionReceiver.KIND_ITEM, notifId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val snoozeIntent = PendingIntent.getBroadcast(
            context,
            itemId.hashCode() + 2,
            ReminderActionReceiver.snoozeIntent(context, itemId, title, note, notifId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Without a note the body falls back to a generic line.
        val text = note ?: context.getString(R.string.reminder_fired_default)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(tapIntent)
            .addAction(0, context.getString(R.string.notif_done), doneIntent)
            .addAction(0, context.getString(R.string.notif_snooze_1h), snoozeIntent)
            .build()

        // Without POST_NOTIFICATIONS the reminder is dropped without an error.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(notifId, notification)
        }
        return Result.success()
    }

    companion object {
        const val CHANNEL = "item_reminder"
        private const val KEY_ITEM_ID = "item_id"
        private const val KEY_TITLE = "title"
        private const val KEY_NOTE = "note"
        private const val WORK_PREFIX = "item-reminder-"

        /** Base of the notification ID range used for item reminders. */
        private const val NOTIF_ID_BASE = 0x50000

        /** Keeps IDs in 0x50000..0x5FFFF, clear of the consent, status and chase ranges. */
        private fun notificationId(itemId: String): Int = NOTIF_ID_BASE + (itemId.hashCode() and 0xFFFF)

        /** Creating an existing channel keeps its first settings, so this is cheap before each post. */
        private fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.item_reminder_channel),
                    NotificationManager.IMPORTANCE_HIGH,
                )
            )
        }

        /** Post the item's reminder at `dueMillis`; a due time already past fires at once. */
        fun schedule(context: Context, itemId: String, title: String, note: String?, dueMillis: Long) {
            val delay = (dueMillis - System.currentTimeMillis()).coerceAtLeast(0L)
            val request = OneTimeWorkRequest.Builder(ReminderWorker::class.java)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setInputData(
                    Data.Builder()
                        .putString(KEY_ITEM_ID, itemId)
                        .putString(KEY_TITLE, title)
                        .putString(KEY_NOTE, note)
                        .build()
                )
                .build()
            // One pending reminder per item: scheduling again (a snooze) replaces the earlier one.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_PREFIX + itemId,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
