package com.evvolia.callforge.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivityMainBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.service.CallMonitorService
import com.evvolia.callforge.update.AppUpdater
import com.evvolia.callforge.update.UpdatePromptStore
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/** Single-activity host. The bottom nav swaps the content fragment; the account
 *  menu (top-right) opens Profile & Settings in [com.evvolia.callforge.ui.SettingsActivity]. */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen is installed before anything inflates.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Gate: onboarding not done yet → onboarding. Otherwise go straight
        // to the dashboard.
        val settingsRepo = SettingsRepository.get(this)
        // Blocks the main thread until the flag is read, because the choice between onboarding and
        // the dashboard has to be made before any layout is inflated.
        val onboarded = runBlocking { settingsRepo.isOnboarded() }
        if (!onboarded) {
            startActivity(OnboardingActivity.intent(this))
            // Finishing and returning here skips all setup below, so binding is never initialised
            // on this path.
            finish()
            return
        }

        // Migrations of legacy settings: base URL and token encryption.
        lifecycleScope.launch { settingsRepo.migrateLegacyBaseUrl() }
        // The two migrations run as separate coroutines, so neither is ordered before the other.
        lifecycleScope.launch { settingsRepo.migrateTokenEncryption() }

        // Opt-in: keep the always-on call monitor running.
        lifecycleScope.launch {
            if (settingsRepo.current().alwaysOnMonitorEnabled) {
                CallMonitorService.start(this@MainActivity)
            }
        }

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> showTab(TAG_HOME)
                R.id.nav_history -> showTab(TAG_HISTORY)
                R.id.nav_tasks -> showTab(TAG_TASKS)
                R.id.nav_notes -> showTab(TAG_NOTES)
                R.id.nav_ask -> {
                    // The assistant is a full-screen activity launched over the
                    // tabs rather than added to them.
                    startActivity(AssistantActivity.intent(this))
                    // Returning false leaves the previously selected tab highlighted, since the
                    // assistant is not a tab.
                    false
                }
                else -> false
            }
        }
        // Only on a fresh start; after recreation the fragment manager has already restored the
        // tab fragments.
        if (savedInstanceState == null) {
            binding.bottomNav.selectedItemId = R.id.nav_home
        }
        supportActionBar?.setDisplayShowTitleEnabled(false)

        // In-app update nudge: if a newer build is out, prompt to download + install.
        // Never blocks or gates the app.
        checkForUpdate()
    }

    /** Quiet update check — runs after the dashboard is up. Shows an alert only when
     *  the backend reports a strictly-newer versionCode. */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            // A null reply means no prompt at all.
            val v = BackendApi.getLatestVersion(this@MainActivity) ?: return@launch
            val current = try {
                val pi = packageManager.getPackageInfo(packageName, 0)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
                else @Suppress("DEPRECATION") pi.versionCode.toLong()
            } catch (_: Throwable) { Long.MAX_VALUE }   // on error, assume current → stay quiet
            // An equal versionCode is treated as current; only a strictly larger one prompts.
            if (v.versionCode <= current) return@launch

            // Blank release notes fall back to the generic update message.
            val notes = v.notes.ifBlank { getString(R.string.update_available_msg) }
            MaterialAlertDialogBuilder(this@MainActivity)
                .setTitle(getString(R.string.update_available_title, v.versionName))
                .setMessage(notes)
                .setPositiveButton(R.string.update_now) { _, _ ->
                    UpdatePromptStore.markAccepted(this@MainActivity, v.versionCode)
                    // Accepted, so the banner is hidden rather than refreshed.
                    homeFragment()?.hideUpdateBanner()
                    startInAppUpdate(v.url)
                }
                .setNegativeButton(R.string.update_later) { _, _ ->
                    UpdatePromptStore.markSkipped(this@MainActivity, v.versionCode)
                    homeFragment()?.refreshUpdateBanner()
                }
                .setOnCancelListener {
                    // Back/tap-outside = defer, same as Later.
                    UpdatePromptStore.markSkipped(this@MainActivity, v.versionCode)
                    homeFragment()?.refreshUpdateBanner()
                }
                .show()
        }
    }

    /** The Home tab fragment, if mounted (for the update-state banner). */
    private fun homeFragment(): HomeFragment? =
        supportFragmentManager.findFragmentByTag(TAG_HOME) as? HomeFragment

    /** Download the APK with a progress dialog, then hand it to the installer. */
    private fun startInAppUpdate(apkUrl: String) {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.update_downloading_title)
            .setMessage(getString(R.string.update_progress, 0))
            .setCancelable(false)
            .show()
        lifecycleScope.launch {
            try {
                val apk = AppUpdater.download(
                    this@MainActivity, apkUrl
                ) { pct ->
                    runOnUiThread {
                        dialog.setMessage(
                            if (pct >= 0) getString(R.string.update_progress, pct)
                            else getString(R.string.update_downloading_generic)
                        )
                    }
                }
                // The progress dialog is closed before the installer result is known, whichever
                // way it goes.
                dialog.dismiss()
                // A false result shows the update_allow_unknown message instead of the started
                // message.
                if (!AppUpdater.install(this@MainActivity, apk)) {
                    Toast.makeText(this@MainActivity, R.string.update_allow_unknown, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@MainActivity, R.string.update_install_started, Toast.LENGTH_LONG).show()
                }
            } catch (_: Throwable) {
                dialog.dismiss()
                Toast.makeText(this@MainActivity, R.string.update_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Programmatically select a bottom-nav tab. */
    fun selectTab(itemId: Int) {
        binding.bottomNav.selectedItemId = itemId
    }

    /** Show exactly one tab fragment at a time. We use hide/show (not replace) so each
     *  tab — and its loaded list data — survives navigation away and back. */
    private fun showTab(tag: String): Boolean {
        val fm = supportFragmentManager
        fm.beginTransaction().apply {
            setCustomAnimations(R.anim.cf_tab_in, R.anim.cf_tab_out)
            // Hide every currently-mounted tab fragment…
            fm.fragments.forEach { if (it != fm.findFragmentByTag(tag)) hide(it) }
            // …and reveal (or create-once) the requested one.
            val existing = fm.findFragmentByTag(tag)
            if (existing != null) {
                show(existing)
            } else {
                // Any tag not listed here, including TAG_HOME, creates a HomeFragment.
                val f = when (tag) {
                    TAG_HISTORY -> HistoryFragment()
                    TAG_TASKS -> TasksFragment()
                    TAG_NOTES -> NotesFragment()
                    else -> HomeFragment()
                }
                // The tag is the only key used to find this fragment again, both here and in
                // homeFragment().
                add(R.id.fragmentContainer, f, tag)
            }
        }.commit()
        // True marks the bottom-nav item as selected.
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_account_menu) {
            showAccountMenu()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Top-right account popup: Profile and app Settings, both in SettingsActivity. */
    private fun showAccountMenu() {
        // Gravity.END aligns the popup with the end edge of the toolbar.
        val popup = PopupMenu(this, binding.toolbar, Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_account_popup, popup.menu)
        popup.setOnMenuItemClickListener { mi ->
            when (mi.itemId) {
                R.id.action_profile -> {
                    // The "focus" extra tells SettingsActivity which section to show: "profile" or
                    // "app".
                    startActivity(Intent(this, SettingsActivity::class.java)
                        .putExtra(SettingsActivity.EXTRA_FOCUS, SettingsActivity.FOCUS_PROFILE))
                    true
                }
                R.id.action_settings -> {
                    startActivity(Intent(this, SettingsActivity::class.java)
                        .putExtra(SettingsActivity.EXTRA_FOCUS, SettingsActivity.FOCUS_APP))
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    companion object {
        /**
         * These tags must stay distinct, because each one identifies a single tab fragment in the
         * fragment manager.
         */
        private const val TAG_HOME = "tab_home"
        private const val TAG_HISTORY = "tab_history"
        private const val TAG_TASKS = "tab_tasks"
        private const val TAG_NOTES = "tab_notes"
    }
}
