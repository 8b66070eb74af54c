package com.evvolia.callforge.ui

/** Persists the chosen theme mode; the caller applies it. */
internal suspend fun SettingsActivity.saveThemeMode(mode: String) {
    repo.setThemeMode(mode)
}
