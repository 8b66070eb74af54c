/*
 * Persists the update-banner choice as a single version code, either skipped or accepted, in
 * private shared preferences. Each mark call writes its own key and removes the other, so at most
 * one choice is held at a time.
 */
package com.evvolia.callforge.update

import android.content.Context

/** Tracks user choices for the home-screen update banner. */
object UpdatePromptStore {
    private const val PREFS = "callforge_update_prompt"
    private const val KEY_SKIPPED = "skipped_version_code"
    private const val KEY_ACCEPTED = "accepted_version_code"

    fun markSkipped(context: Context, versionCode: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_SKIPPED, versionCode)
            .remove(KEY_ACCEPTED)
            .apply()
    }

    fun markAccepted(context: Context, versionCode: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_ACCEPTED, versionCode)
            .remove(KEY_SKIPPED)
            .apply()
    }

    fun shouldShowHomeBanner(context: Context, availableVersionCode: Long, installedVersionCode: Long): Boolean {
        if (availableVersionCode <= installedVersionCode) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getLong(KEY_ACCEPTED, -1L) == availableVersionCode) return false
        // The banner is shown only when the offered build is newer, was not accepted, and matches
        // the stored skipped code; a missing key reads as -1.
        if (prefs.getLong(KEY_SKIPPED, -1L) != availableVersionCode) return false
        return true
    }
}
