package com.evvolia.callforge.consent

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R

/**
 * Brief cancellable processing dialog. Holds the screen for
 * AUTO_DISMISS_MS, then auto-dismisses and hands control back via [onDone].
 *
 * The dialog never touches PendingCallStore.
 */
object ProcessingDialog {

    // 3.5 seconds before the dialog dismisses itself.
    private const val AUTO_DISMISS_MS = 3500L

    fun show(activity: AppCompatActivity, onDone: () -> Unit) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_processing, null)
        // onDone runs once: whichever of an early cancel and the delay comes first calls it.
        var doneCalled = false
        val doneOnce = { if (!doneCalled) { doneCalled = true; onDone() } }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            // Let the user dismiss the dialog early — but still call onDone().
            .setCancelable(true)
            .setOnCancelListener {
                doneOnce()
            }
            .create()

        dialog.show()

        // The guard skips dismiss on a finishing activity or an already-closed dialog, but onDone
        // still runs after the 3500 ms unless a cancel already ran it.
        view.postDelayed({
            if (!activity.isFinishing && !activity.isDestroyed && dialog.isShowing) {
                dialog.dismiss()
            }
            doneOnce()
        }, AUTO_DISMISS_MS)
    }
}
