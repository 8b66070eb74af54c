package com.evvolia.callforge.reminder

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.Context

object CalendarIntent {
    fun addEvent(context: Context, title: String, description: String?, startMillis: Long) { TODO() }
}
