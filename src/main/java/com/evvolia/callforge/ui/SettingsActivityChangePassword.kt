/*
 * Checks the typed current password against the backend for the stored email, then sets the new
 * one, toasting the outcome and dismissing the dialog only on success.
 */
package com.evvolia.callforge.ui

import androidx.appcompat.app.AlertDialog
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi

/** Verifies [current], then rotates the password on the backend. */
internal suspend fun SettingsActivity.changePassword(
    current: String, newPassword: String, dialog: AlertDialog,
) {
    val email = repo.current().userEmail
    if (!BackendApi.checkPassword(this, email, current)) {
        toast(R.string.setting_password_wrong); return
    }
    // An exception from setPassword is caught here and reported by toast, leaving the dialog open.
    runCatching { BackendApi.setPassword(this, current, newPassword) }
        .onSuccess { toast(R.string.setting_password_changed); dialog.dismiss() }
        .onFailure { toast(R.string.setting_change_failed) }
}
