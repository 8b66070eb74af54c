package com.evvolia.callforge.ui

import android.content.Intent
import com.evvolia.callforge.service.CallMonitorService

/** Persists the always-on flag and starts/stops the monitor service. */
internal suspend fun SettingsActivity.applyAlwaysOnMonitor(checked: Boolean) {
    // The flag is saved first, even if starting the service later fails.
    repo.setAlwaysOnMonitor(checked)
    if (checked) CallMonitorService.start(this)
    else stopService(Intent(this, CallMonitorService::class.java))
}
