package com.evvolia.callforge.reminder

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) { TODO() }

    companion object {
        fun doneIntent(context: Context, id: String, kind: String, notifId: Int): Intent = TODO()
    }
}
