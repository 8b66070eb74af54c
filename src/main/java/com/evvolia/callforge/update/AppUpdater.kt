package com.evvolia.callforge.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.evvolia.callforge.net.BackendApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * In-app update: downloads the APK the backend points at and hands it to the system installer.
 */
object AppUpdater {

    /**
     * Downloads [url] into the cache dir and returns the APK file. [onProgress] is called from the
     * download thread with the percent done, or -1 when the server sends no length. A non-2xx
     * answer throws.
     */
    suspend fun download(context: Context, url: String, onProgress: (Int) -> Unit): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, "callforge-update.apk")
            val req = Request.Builder().url(url).get().build()
            BackendApi.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) throw BackendApi.ApiException("Download failed: HTTP ${r.code}")
                val body = r.body ?: throw BackendApi.ApiException("Download failed: empty body")
                val total = body.contentLength()
                var done = 0L
                var lastPct = -2
                body.byteStream().use { input ->
                    apk.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            // Reported only when the percent changes, so the UI is not flooded.
                            val pct = if (total > 0) (done * 100 / total).toInt() else -1
                            if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                        }
                    }
                }
            }
            apk
        }

    /**
     * Hands [file] to the package installer in a [PackageInstaller] session, whose outcome comes
     * back to [UpdateInstallReceiver]. Returns false, after opening the "install unknown apps"
     * screen for this app, when the app may not install packages yet.
     */
    fun install(context: Context, file: File): Boolean {
        if (!context.packageManager.canRequestPackageInstalls()) {
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return false
        }
        val installer = context.packageManager.packageInstaller
        val sessionId = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        )
        installer.openSession(sessionId).use { session ->
            session.openWrite(file.name, 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Mutable, so the installer can fill in the status extras.
            val status = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(context, UpdateInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(status.intentSender)
        }
        return true
    }

    /** The latest version's download URL from the backend, or "" when none is known. */
    suspend fun downloadUrl(context: Context): String =
        BackendApi.getLatestVersion(context)?.url.orEmpty()
}
