package com.evvolia.callforge.update

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.Context
import java.io.File

object AppUpdater {
    suspend fun download(context: Context, url: String, onProgress: (Int) -> Unit): File = TODO()
    fun install(context: Context, file: File): Boolean = TODO()
    suspend fun downloadUrl(context: Context): String = TODO()
}
