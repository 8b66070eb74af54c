package com.evvolia.callforge.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the Done and Snooze buttons of reminder and chase notifications without foregrounding
 * the app. Done marks a call task (`kind == "task"`) done with [BackendApi.completeTask] and a
 * personal item with [BackendApi.completeItem], then clears the notification. Snooze clears it and
 * posts the item's reminder again an hour later.
 *
 * `goAsync()` buys the broadcast enough time to finish its network call.
 */
class ReminderActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)
        when (intent.action) {
            ACTION_SNOOZE -> {
                NotificationManagerCompat.from(context).cancel(notifId)
                ReminderWorker.schedule(
                    context,
                    id,
                    intent.getStringExtra(EXTRA_TITLE).orEmpty(),
                    intent.getStringExtra(EXTRA_NOTE),
                    System.currentTimeMillis() + SNOOZE_MS,
                )
            }
            ACTION_DONE -> {
                val kind = intent.getStringExtra(EXTRA_KIND)
                val pending = goAsync()
                // A fresh scope per broadcast; goAsync() bounds how long the work may run.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        if (kind == KIND_TASK) BackendApi.completeTask(context, id)
                        else BackendApi.completeItem(context, id)
                        // Cleared only once the backend took it, so a failed Done can be tapped again.
                        NotificationManagerCompat.from(context).cancel(notifId)
                    } catch (_: Exception) {
                        // Offline or rejected: the notification stays for another try.
                    } finally {
                        pending.finish()
                    }
                }
            }
        }
    }

    companion object {
        const val ACTION_DONE = "com.evvolia.callforge.action.REMINDER_DONE"
        const val ACTION_SNOOZE = "com.evvolia.callforge.action.REMINDER_SNOOZE"
        const val KIND_TASK = "task"
        const val KIND_ITEM = "item"
        private const val EXTRA_ID = "id"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_NOTIF_ID = "notif_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_NOTE = "note"
        private const val SNOOZE_MS = 3_600_000L

        fun doneIntent(context: Context, id: String, kind: String, notifId: Int): Intent =
            Intent(context, ReminderActionReceiver::class.java).apply {
                action = ACTION_DONE
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_KIND, kind)
                putExtra(EXTRA_NOTIF_ID, notifId)
            }

        fun snoozeIntent(context: Context, id: String, title: String, note: String?, notifId: Int): Intent =
            Intent(context, ReminderActionReceiver::class.java).apply {
                action = ACTION_SNOOZE
                putExtra(EXTRA_ID, id)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_NOTE, note)
                putExtra(EXTRA_NOTIF_ID, notifId)
            }
    }
}
