package com.evvolia.callforge.ui

import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Copies a picked avatar URI into app-private storage; returns its path. */
internal fun SettingsActivity.copyAvatarToFile(uri: Uri): String? {
    // Any thrown exception makes the result null.
    return runCatching {
        // Fixed file name: each pick overwrites the previous avatar.
        val out = File(filesDir, "avatar.jpg")
        contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(out).use { input.copyTo(it) }
        }
        out.absolutePath
    }.getOrNull()
}
