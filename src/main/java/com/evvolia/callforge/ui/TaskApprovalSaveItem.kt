package com.evvolia.callforge.ui

import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.DialogNewItemBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.reminder.CalendarIntent
import com.evvolia.callforge.reminder.ReminderWorker
import com.evvolia.callforge.util.TimeFmt

/**
 * "Save as…" submit from the new-item sheet. Creates the item on the
 * backend, schedules a reminder when a due time is set, and adds a
 * calendar event for {@code kind == "schedule"}. On failure the save
 * button is re-enabled and an error toast is shown.
 */
internal suspend fun TaskApprovalActivity.createItemFromSheet(
    chosenKind: String,
    title: String,
    note: String?,
    dueMillis: Long?,
    sheet: BottomSheetDialog,
    b: DialogNewItemBinding,
) {
    try {
        val dueIso = dueMillis?.let { TimeFmt.iso(it) }
        val item = BackendApi.createItem(this, chosenKind, title, note, dueIso)
        // Runs only after the backend create succeeds, and is keyed by the new item's id. If the
        // create throws, no reminder is scheduled.
        if (dueMillis != null) {
            ReminderWorker.schedule(this, item.id, title, note, dueMillis)
        }
        // Dismissed only after the create and reminder steps succeed, so a failure leaves the
        // sheet open for another try.
        sheet.dismiss()
        // A calendar event needs a time, so a "schedule" item without a due time gets the reminder
        // toast.
        if (chosenKind == "schedule" && dueMillis != null) {
            CalendarIntent.addEvent(this, title, note, dueMillis)
            Toast.makeText(this, R.string.approve_schedule_added, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.approve_reminder_added, Toast.LENGTH_SHORT).show()
        }
    } catch (t: Throwable) {
        // Re-enabled so the sheet can be submitted again.
        b.saveItem.isEnabled = true
        Toast.makeText(this,
            getString(R.string.item_save_failed, t.message ?: "error"),
            Toast.LENGTH_LONG).show()
    }
}
