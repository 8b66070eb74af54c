/*
 * Shows a diagnostics screen that runs a fixed list of health checks, then draws one row for each
 * check. Checks run each time the activity resumes and when the user taps run again. runChecks
 * launches a coroutine that awaits buildChecks, hides the progress indicator and hands the list to
 * render. buildChecks asks the backend first, because the sign-in check only makes a request when
 * the server answered; the other checks read local permission and system state. render rebuilds
 * every row from scratch and counts only definite failures for the summary.
 */
package com.evvolia.callforge.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivityDoctorBinding
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.launch

/** Lists every check the app depends on, with its state and a fix. */
class DoctorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDoctorBinding

    /**
     * One report row. render shows the row's button only when ok isn't true and fix is set; the
     * button runs this callback.
     */
    private data class Check(
        val name: String,
        val ok: Boolean?,            // null = unknown / can't tell
        val detail: String,
        val fix: (() -> Unit)? = null,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDoctorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.runAgainButton.setOnClickListener { runChecks() }
    }

    override fun onResume() {
        super.onResume()
        // Because checks run here, returning from a settings screen opened by a fix button shows
        // the new state without a manual rerun.
        runChecks()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    /**
     * Progress is shown before launching and hidden only once buildChecks returns. The coroutine
     * belongs to lifecycleScope, so it is cancelled if the activity is destroyed.
     */
    private fun runChecks() {
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val checks = buildChecks()
            binding.progress.visibility = View.GONE
            render(checks)
        }
    }

    private suspend fun buildChecks(): List<Check> {
        val settings = SettingsRepository.get(this).current()
        // Falls back to the raw baseUrl when parsing yields no host. For example, a value without
        // a scheme such as "example.com" parses to a null host, so it is shown unchanged.
        val host = Uri.parse(settings.baseUrl).host ?: settings.baseUrl

        // 1) Server reachable?
        val serverUp = BackendApi.isBackendUp(this)

        // 2) Signed in? (authenticated stats request)
        val signedIn: Boolean? = when {
            // A blank token gives a definite false without a network call, even when the server is
            // down.
            settings.deviceToken.isBlank() -> false
            !serverUp -> null   // can't judge while server is down
            else -> try { BackendApi.myStats(this); true } catch (e: BackendApi.ApiException) {
                // Only messages containing HTTP 401 or HTTP 403 count as signed out. Other API
                // errors, such as HTTP 500, and any other exception leave the state unknown.
                if ((e.message ?: "").contains("HTTP 401") || (e.message ?: "").contains("HTTP 403")) false else null
            } catch (e: Exception) { null }
        }

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // Rows appear in this list's order. The server fix is offered only while the server is
        // down, and the sign-in fix only on a definite false.
        return listOf(
            Check(getString(R.string.doctor_server), serverUp,
                if (serverUp) getString(R.string.doctor_server_ok, host)
                else getString(R.string.doctor_server_fail, host),
                fix = if (!serverUp) ({ startActivity(Intent(this, SettingsActivity::class.java)) }) else null),

            Check(getString(R.string.doctor_signin), signedIn,
                when (signedIn) {
                    true -> getString(R.string.doctor_signin_ok)
                    false -> getString(R.string.doctor_signin_fail)
                    null -> getString(R.string.doctor_signin_unknown)
                },
                fix = if (signedIn == false) ({ startActivity(Intent(this, OnboardingActivity::class.java)) }) else null),

            Check(getString(R.string.doctor_overlay), Settings.canDrawOverlays(this),
                getString(R.string.doctor_overlay_desc),
                fix = {
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
                }),

            Check(getString(R.string.doctor_notifications),
                NotificationManagerCompat.from(this).areNotificationsEnabled(),
                getString(R.string.doctor_notifications_desc),
                fix = {
                    startActivity(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    )
                }),

            Check(getString(R.string.doctor_mic), isGranted(Manifest.permission.RECORD_AUDIO),
                getString(R.string.doctor_mic_desc), fix = { openAppDetails() }),

            Check(getString(R.string.doctor_phone),
                isGranted(Manifest.permission.READ_PHONE_STATE) && isGranted(Manifest.permission.READ_CALL_LOG),
                getString(R.string.doctor_phone_desc), fix = { openAppDetails() }),

            Check(getString(R.string.doctor_battery), pm.isIgnoringBatteryOptimizations(packageName),
                getString(R.string.doctor_battery_desc),
                fix = { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }),
        )
    }

    /**
     * Returns true only when the permission is currently granted at runtime.
     */
    private fun isGranted(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Shared by the mic and phone checks; opens this app's system details page, where its
     * permissions can be changed.
     */
    private fun openAppDetails() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }

    private fun render(checks: List<Check>) {
        binding.checksContainer.removeAllViews()
        val inflater = LayoutInflater.from(this)
        for (c in checks) {
            val row = inflater.inflate(R.layout.item_doctor_check, binding.checksContainer, false)
            row.findViewById<TextView>(R.id.checkIcon).text = when (c.ok) {
                true -> "✅"
                false -> "❌"
                null -> "⚠️"
            }
            row.findViewById<TextView>(R.id.checkName).text = c.name
            row.findViewById<TextView>(R.id.checkDetail).text = c.detail
            val fixBtn = row.findViewById<MaterialButton>(R.id.checkFix)
            // An unknown result still gets the button if a fix exists. The unknown sign-in case
            // has no fix, so it shows none.
            if (c.ok != true && c.fix != null) {
                fixBtn.visibility = View.VISIBLE
                fixBtn.setOnClickListener { c.fix.invoke() }
            } else fixBtn.visibility = View.GONE
            binding.checksContainer.addView(row)
        }
        // Unknown results are not counted, so a list of only ✅ and ⚠️ rows still shows the
        // all-good text. problems is passed twice: once to choose the plural form and once as the
        // format argument.
        val problems = checks.count { it.ok == false }
        binding.summaryText.text =
            if (problems == 0) getString(R.string.doctor_all_good)
            else resources.getQuantityString(R.plurals.doctor_n_problems, problems, problems)
    }
}
