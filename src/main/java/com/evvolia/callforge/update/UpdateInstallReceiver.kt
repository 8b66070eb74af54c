package com.evvolia.callforge.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast
import com.evvolia.callforge.R

/**
 * Receives the outcome of the install session that [AppUpdater.install] commits. The system may
 * first ask the user to confirm; a conflict with the installed build (another signature) opens
 * [UpdateMigrationActivity], which offers a fresh download or uninstalling this one.
 */
class UpdateInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS ->
                Toast.makeText(context, R.string.update_install_success, Toast.LENGTH_LONG).show()
            PackageInstaller.STATUS_FAILURE_CONFLICT ->
                context.startActivity(
                    Intent(context, UpdateMigrationActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            else ->
                Toast.makeText(context, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }
}
