/*
 * At process start, applies the saved theme mode as the app-wide default night mode, creates the
 * notification channels, and asks ChaseWorker to make sure its work is scheduled.
 */
package com.evvolia.callforge

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.evvolia.callforge.chase.ChaseWorker
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.notif.Notifications
import kotlinx.coroutines.runBlocking

open class CallForgeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Apply the user's saved theme choice before any Activity is created.
        val mode = runBlocking { SettingsRepository.get(this@CallForgeApp).getThemeMode() }
        AppCompatDelegate.setDefaultNightMode(SettingsRepository.nightModeFor(mode))
        Notifications.createChannels(this)
        ChaseWorker.ensureScheduled(this)
    }
}
