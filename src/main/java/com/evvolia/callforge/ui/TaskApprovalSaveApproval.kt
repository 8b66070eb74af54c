package com.evvolia.callforge.ui

import android.widget.Toast
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.notif.Notifications

/**
 * "Save" button submit: schedules the approved tasks (when requested),
 * saves the note if it isn't blank, clears the call's status
 * notification and closes the activity. On failure the save button is
 * re-enabled and the error is shown in the status text.
 */
internal suspend fun TaskApprovalActivity.saveApproval(
    willSchedule: Boolean,
    approved: List<String>,
    edits: List<BackendApi.DueEdit>,
    note: String,
) {
    try {
        // Each branch assigns both values exactly once.
        val scheduled: Int
        val deliveryError: String?
        if (willSchedule) {
            val res = BackendApi.scheduleTasks(
                this, callId, approved, edits,
            )
            scheduled = res.scheduled
            deliveryError = res.deliveryError
        } else {
            scheduled = 0
            deliveryError = null
        }
        // Saved after scheduling, so the note is not saved if scheduling throws.
        if (note.isNotBlank()) {
            BackendApi.saveNote(this, note, null, callId)
        }
        // Pick the success toast.
        val msg = when {
            // Must be checked before the plain willSchedule case. A delivery error still counts as
            // success, with the scheduled count shown.
            willSchedule && deliveryError != null ->
                getString(R.string.approve_scheduled_no_delivery, scheduled)
            willSchedule -> getString(R.string.approve_scheduled_ok, scheduled)
            else -> getString(R.string.approve_note_saved)
        }
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        // Clear the status notification for this server call.
        Notifications.cancelStatusNotificationForServerCall(this, callId)
        // Reached only on success. On failure the activity stays open so the user can retry.
        finish()
    } catch (t: Throwable) {
        binding.saveButton.isEnabled = true
        binding.statusText.text = getString(R.string.approve_schedule_failed, t.message ?: "error")
    }
}
