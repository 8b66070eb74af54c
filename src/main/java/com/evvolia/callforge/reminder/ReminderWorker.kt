package com.evvolia.callforge.reminder

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.Context

object ReminderWorker {
    fun schedule(context: Context, itemId: String, title: String, note: String?, dueMillis: Long) { TODO() }
}
