package com.evvolia.callforge.data

/**
 * A snapshot of the user's settings as [SettingsRepository.settingsFlow] reads them, with the
 * repository's defaults already applied to keys that are unset or unreadable.
 */
data class Settings(
    val baseUrl: String,
    /** The clear device token ([TokenCipher.open] of the stored value). */
    val deviceToken: String,
    val deviceId: String,
    val promptScope: PromptScope,
    val businessContacts: List<BusinessContact>,
    val consentTimeoutMin: Int,
    val minCallSeconds: Int,
    val strategyAEnabled: Boolean,
    val inAppRecorderEnabled: Boolean,
    val autoSpeakerEnabled: Boolean,
    val watchedDirs: List<String>,
    val paused: Boolean,
    val alwaysOnMonitorEnabled: Boolean,
    val userName: String,
    val userEmail: String,
    val teamWhatsapp: String,
    val avatarPath: String,
) {
    companion object {
        /**
         * Folders where common phone and recorder apps save call recordings. A trailing "**" scans a folder
         * recursively, a trailing "*" only the folder itself (see StrategyAScanner).
         */
        val DEFAULT_WATCHED_DIRS = listOf(
            "/storage/emulated/0/Recordings/Call/**",
            "/storage/emulated/0/Call/**",
            "/storage/emulated/0/Music/Recordings/Call Recordings/*",
            "/storage/emulated/0/MIUI/sound_recorder/call_rec/*",
            "/storage/emulated/0/Sounds/CallRecord/*",
        )
    }
}
