package com.evvolia.callforge.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.launch

/**
 * Offers to download the latest build or uninstall the installed one.
 */
class UpdateMigrationActivity : AppCompatActivity() {

    /** Set by Download, whose link lookup finishes the activity itself once it is done. */
    private var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the latest version can't be fetched, the dialog still appears with a generic label
        // instead of a version name.
        lifecycleScope.launch {
            val versionName = runCatching {
                BackendApi.getLatestVersion(this@UpdateMigrationActivity)
            }.getOrNull()?.versionName ?: getString(R.string.update_migration_latest)
            showDialog(versionName)
        }
    }

    private fun showDialog(versionName: String) {
        // Each button finishes the activity itself, so the dismiss listener only finishes when the
        // dialog was closed another way; it leaves a running download lookup to finish it.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_conflict_title)
            .setMessage(
                getString(R.string.update_conflict_msg, versionName) +
                    "\n\n" + getString(R.string.update_play_protect_hint)
            )
            .setPositiveButton(R.string.update_migration_download) { _, _ -> openDownload() }
            .setNeutralButton(R.string.update_migration_uninstall) { _, _ -> uninstallSelf() }
            .setNegativeButton(R.string.update_later) { _, _ -> finish() }
            .setOnDismissListener { if (!isFinishing && !downloading) finish() }
            .show()
    }

    private fun openDownload() {
        downloading = true
        lifecycleScope.launch {
            // A blank URL opens nothing, and the activity still finishes.
            val url = AppUpdater.downloadUrl(this@UpdateMigrationActivity)
            if (url.isNotBlank()) {
                // With no app to handle the URL, the failure is swallowed.
                runCatching {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            // Finishes whether or not the download link opened.
            finish()
        }
    }

    private fun uninstallSelf() {
        runCatching {
            // Asks the system to uninstall this app's own package; a launch failure is ignored.
            startActivity(
                Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        finish()
    }
}
