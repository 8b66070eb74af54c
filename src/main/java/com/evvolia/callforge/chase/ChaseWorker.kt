package com.evvolia.callforge.chase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.reminder.ReminderActionReceiver
import com.evvolia.callforge.ui.MainActivity
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

/**
 * "Nudge them" reminder for tasks the other party owes you. Every invocation
 * fetches tasks from the backend and posts a notification for any that are
 * `owner == "other_party"`, due today, still open (or without a state), and
 * not already nudged today. The "already nudged today" guard is a SharedPrefs
 * set keyed by `"nudged-<taskId>-<today>"`, refreshed each run (stale days'
 * keys are dropped) so a task already nudged today never re-alerts.
 *
 * Runs clock-gated to 08:00-20:00 (local), scheduled every 4h; the `nudged-`
 * set keeps it to at most one nudge per task per day regardless of how many
 * of those runs land inside the window.
 */
class ChaseWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The hour comes from the device's local zone, so 08:00 is included and 20:00 is not.
     * Off-hours runs return success, so WorkManager does not retry them and the next periodic run
     * checks again.
     */
    override suspend fun doWork(): Result {
        val hour = LocalTime.now(ZoneId.systemDefault()).hour
        if (hour < 8 || hour >= 20) return Result.success()

        // A failed fetch or null items also ends the run as success with nothing posted; the next
        // 4h run retries naturally.
        val tasks = runCatching { BackendApi.myTasks(applicationContext) }.getOrNull()?.items
            ?: return Result.success()
        // This is the ISO yyyy-MM-dd form, and dueDate is compared to it as a plain string, so
        // both must use that exact format.
        val today = LocalDate.now(ZoneId.systemDefault()).toString()
        val dueToday = tasks.filter {
            // A null state counts as open; only tasks due exactly today match.
            it.owner == "other_party" &&
                it.dueDate == today &&
                (it.state == null || it.state == "open")
        }
        // Returning here also skips the pruning below, so earlier days' keys stay until a run
        // finds a matching task.
        if (dueToday.isEmpty()) return Result.success()

        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        for (k in prefs.all.keys) {
            // Every key ends in its date, so anything not ending in today's string belongs to an
            // earlier day.
            if (!k.endsWith(today)) ed.remove(k)
        }
        // apply() updates the in-memory prefs at once, so the reads below see the pruned set.
        ed.apply()

        for (task in dueToday) {
            val key = "nudged-${task.id}-$today"
            if (prefs.getBoolean(key, false)) continue
            notifyChase(task)
            // The key is set even when the permission check suppressed the post, so each task gets
            // at most one attempt per day.
            prefs.edit().putBoolean(key, true).apply()
        }

        return Result.success()
    }

    private fun notifyChase(t: BackendApi.TaskItem) {
        val context = applicationContext
        ensureChannel(context)
        // The low 16 bits of the hash keep IDs in 0x40000..0x4FFFF; for example, hash 0x12345678
        // gives 0x45678. Tasks whose hashes share those bits replace each other's notification.
        val notifId = NOTIF_ID_BASE + (t.id.hashCode() and 0xFFFF)

        // Falls back from contact name, to number, to a generic string.
        val who = t.contactName ?: t.phoneNumber ?: context.getString(R.string.chase_they)
        // Request codes are hash, hash+1 and hash+2, so with FLAG_UPDATE_CURRENT a task's tap,
        // call and done intents don't overwrite one another.
        val tapIntent = PendingIntent.getActivity(
            context,
            t.id.hashCode(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_callforge)
            .setColor(context.getColor(R.color.callforge_primary))
            .setContentTitle(context.getString(R.string.chase_title, who))
            .setContentText(t.description ?: "")
            .setStyle(NotificationCompat.BigTextStyle().bigText(t.description ?: ""))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(tapIntent)

        val phone = t.phoneNumber
        // The Call action is added only for a non-blank number.
        if (!phone.isNullOrBlank()) {
            val dialIntent = PendingIntent.getActivity(
                context,
                t.id.hashCode() + 1,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:${t.phoneNumber}")),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            builder.addAction(0, context.getString(R.string.notif_call), dialIntent)
        }

        val doneIntent = PendingIntent.getBroadcast(
            context,
            t.id.hashCode() + 2,
            ReminderActionReceiver.doneIntent(context, t.id, ReminderActionReceiver.KIND_TASK, notifId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        builder.addAction(0, context.getString(R.string.notif_done), doneIntent)

        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }
    }

    companion object {
        const val CHANNEL = "chase"
        private const val PREFS = "chase_nudges"

        /** Base of the notification ID range used for chase alerts. */
        private const val NOTIF_ID_BASE = 0x40000

        /**
         * Creating an existing channel doesn't change its importance, so calling this before every
         * post is cheap and keeps the first settings.
         */
        fun ensureChannel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    context.getString(R.string.channel_chase),
                    NotificationManager.IMPORTANCE_HIGH,
                )
            )
        }

        /** Idempotently enqueue the periodic re-check (every 4h). */
        fun ensureScheduled(context: Context) {
            // The network constraint only delays runs; the clock window is enforced inside doWork.
            val req = PeriodicWorkRequestBuilder<ChaseWorker>(4, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()
            // KEEP leaves an existing schedule untouched, so changing the interval here doesn't
            // affect work already enqueued under this name.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "chase-nudges",
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
