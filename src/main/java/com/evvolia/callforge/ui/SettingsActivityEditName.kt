package com.evvolia.callforge.ui

import android.widget.Toast
import com.evvolia.callforge.R

/** Persists a new display [name] and refreshes the profile card. */
internal suspend fun SettingsActivity.updateName(name: String) {
    repo.setUserName(name)
    // The profile card is updated only after the name is saved.
    binding.profileName.text = name
    binding.profileAvatar.text = initialsOf(name)
    Toast.makeText(this, R.string.setting_name_updated, Toast.LENGTH_SHORT).show()
}
