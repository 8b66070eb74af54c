package com.evvolia.callforge.reminder

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import android.widget.Toast
import com.evvolia.callforge.R

/** Opens the calendar app's "new event" screen prefilled; the human saves the event. */
object CalendarIntent {
    fun addEvent(context: Context, title: String, description: String?, startMillis: Long) {
        val intent = Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis)
        if (description != null) intent.putExtra(CalendarContract.Events.DESCRIPTION, description)
        // A non-activity context needs NEW_TASK to start an activity.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_calendar_app, Toast.LENGTH_SHORT).show()
        }
    }
}
