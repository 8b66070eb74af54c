package com.evvolia.callforge.ui

import android.content.Intent

/** Signs out, then returns to onboarding in a fresh task. */
internal suspend fun SettingsActivity.signOutAndRestart() {
    repo.signOut()
    // CLEAR_TASK wipes the old back stack so Back cannot return here.
    startActivity(Intent(this, OnboardingActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    finishAffinity()
}
