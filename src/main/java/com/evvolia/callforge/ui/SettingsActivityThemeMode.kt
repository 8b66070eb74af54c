package com.evvolia.callforge.ui

/** Persists the chosen theme mode. */
internal suspend fun SettingsActivity.applyThemeMode(mode: String) {
    // Only persists; nothing here applies the mode to the current screen.
    repo.setThemeMode(mode)
}
