package com.evvolia.callforge.acquisition

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.model.PendingCall
import java.io.File
import java.io.FileInputStream
import kotlin.math.abs

/**
 * Automatic (Strategy A) scan-matching engine, distinct from [StrategyB]
 * which tests one recording.
 *
 * Scans known call-recorder output locations (MediaStore + known-path file
 * scan) for recordings whose file-modified timestamp falls within 2 minutes
 * of the pending call's end, then for each candidate compares the audio
 * file's duration to the call's duration within ±15 seconds. The closest
 * match in time wins. No candidate left → no match.
 */
object StrategyAScanner {

    private const val TAG = "StrategyAScanner"

    /** How far before/after the call end a recording's modified-timestamp is
     * allowed to fall. */
    private const val MTIME_WINDOW_S = 120L

    /** How close the candidate's duration must be to the call's own duration. */
    private const val DURATION_TOLERANCE_S = 15L

    private val AUDIO_EXTENSIONS =
        setOf("m4a", "amr", "wav", "mp3", "aac", "ogg", "3gp", "opus")

    private data class Candidate(val file: File, val uri: Uri?, val mtimeMillis: Long)

    private fun hasMediaPermission(context: Context): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_AUDIO
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Attempts to find a recording matching [call] automatically. Returns the
     * best match, already copied into the app's own audio storage, or null if
     * none.
     *
     * Candidate discovery uses MediaStore plus, with the all-files grant, a
     * known-path scan of [watchedDirs]. A candidate whose duration cannot be
     * read is not rejected on duration. Returns null without querying anything
     * when neither permission has been granted.
     */
    fun findRecording(
        context: Context,
        call: PendingCall,
        watchedDirs: List<String>,
    ): File? {
        // All-files access exists from Android 11 (API 30); earlier versions have none to check.
        val hasAllFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
        val hasMedia = hasMediaPermission(context)
        if (!hasAllFiles && !hasMedia) {
            Log.i(TAG, "no storage/media permission; Strategy A inactive")
            return null
        }

        val candidates = mutableListOf<Candidate>()
        if (hasMedia || hasAllFiles) {
            candidates += queryMediaStore(context, call.callEndedAtMillis)
        }
        if (hasAllFiles) {
            candidates += scanWatchedDirs(watchedDirs, call.callEndedAtMillis)
        }
        // The MediaStore results are added first, so when the same path also turns up in the
        // directory scan, the copy that carries a content URI is the one kept.
        val distinct = candidates.distinctBy { it.file.absolutePath }

        // A zero timestamp (for example a MediaStore DATE_MODIFIED of 0) cannot be compared with
        // the call's end, so such candidates are dropped.
        val scored = distinct
            .filter { it.mtimeMillis > 0L }
            .filter { durationMatches(context, it, call.durationSeconds) }

        // The smallest absolute gap to the call's end wins. On a tie, minByOrNull keeps the
        // earliest candidate in list order.
        val best = scored.minByOrNull { abs(it.mtimeMillis - call.callEndedAtMillis) }
        if (best == null) {
            return null
        }
        Log.i(TAG, "Strategy A matched ${best.file.absolutePath}")
        return copyIntoAppStorage(context, call, best)
    }

    private fun durationMatches(context: Context, candidate: Candidate, callDurationSeconds: Long): Boolean {
        val durationSec = runCatching {
            MediaMetadataRetriever().use { mmr ->
                try {
                    // If reading the path throws and there is no URI, the error is rethrown and
                    // runCatching turns it into a null duration.
                    mmr.setDataSource(candidate.file.absolutePath)
                } catch (e: Throwable) {
                    // Raw-file access failed; fall back to the MediaStore URI if there is one.
                    val uri = candidate.uri ?: throw e
                    mmr.setDataSource(context, uri)
                }
                mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.let { it / 1000 }
            }
        }.getOrNull()
        // An unreadable duration counts as a match. The milliseconds are truncated, so 59,999 ms
        // counts as 59 s and is compared against the ±15 s tolerance.
        return durationSec == null || abs(durationSec - callDurationSeconds) <= DURATION_TOLERANCE_S
    }

    private fun scanWatchedDirs(watchedDirs: List<String>, callEndMillis: Long): List<Candidate> {
        val result = mutableListOf<Candidate>()
        for (pattern in watchedDirs) {
            // "/**" scans recursively, "/*" scans the directory itself; any other
            // shape is treated as a literal directory.
            val base = pattern.removeSuffix("/**").removeSuffix("/*")
            val dir = File(base)
            if (!dir.exists() || !dir.isDirectory) continue
            // The base directory was already stripped of its suffix. Only "**" patterns walk
            // subdirectories, at most 6 levels deep, and the root entry itself is removed by the
            // isFile check.
            val files = if (pattern.endsWith("**")) {
                dir.walkTopDown().maxDepth(6).toList()
            } else {
                dir.listFiles()?.toList() ?: emptyList()
            }
            files
                .filter { f ->
                    f.isFile &&
                        f.length() > 0 &&
                        AUDIO_EXTENSIONS.contains(f.extension.lowercase()) &&
                        abs(f.lastModified() - callEndMillis) <= MTIME_WINDOW_S * 1_000
                }
                .forEach { result += Candidate(it, null, it.lastModified()) }
        }
        return result
    }

    private fun queryMediaStore(context: Context, callEndMillis: Long): List<Candidate> {
        val result = mutableListOf<Candidate>()
        // DATE_MODIFIED is in seconds. A call ending at 1,000,500 ms gives 1000 s, so the query
        // covers 880..1120 s inclusive.
        val callEndSec = callEndMillis / 1000
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DATE_MODIFIED, // seconds
        )
        val selection =
            "${MediaStore.Audio.Media.DATE_MODIFIED} BETWEEN ? AND ?"
        val args = arrayOf(
            (callEndSec - MTIME_WINDOW_S).toString(),
            (callEndSec + MTIME_WINDOW_S).toString(),
        )
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                selection,
                args,
                "${MediaStore.Audio.Media.DATE_MODIFIED} DESC",
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val dataCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    // Rows without a file path are skipped because every candidate needs a File.
                    val path = cursor.getString(dataCol) ?: continue
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(idCol),
                    )
                    // Converts seconds to milliseconds so this value is comparable with the call's
                    // end and with lastModified().
                    result += Candidate(File(path), uri, cursor.getLong(dateCol) * 1000)
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "MediaStore query failed", t)
        }
        return result
    }

    /** Copies [source] into this app's own audio storage, named after the
     * call's id and the source's extension (defaulting to m4a). */
    private fun copyIntoAppStorage(context: Context, call: PendingCall, source: Candidate): File? {
        return runCatching {
            val ext = source.file.extension.ifEmpty { "m4a" }
            // The target is named by call id, so copying again for the same call overwrites the
            // earlier file.
            val target = File(PendingCallStore.get(context).audioDir(), "${call.id}.$ext")
            // When the file cannot be opened directly, the content URI is tried instead. Without a
            // URI, the open failure propagates.
            val input = runCatching { FileInputStream(source.file) }.getOrElse {
                val uri = source.uri ?: throw it
                context.contentResolver.openInputStream(uri) ?: error("null stream for ${source.uri}")
            }
            input.use { stream ->
                target.outputStream().use { stream.copyTo(it) }
            }
            target
        }.onFailure { Log.w(TAG, "copy into app storage failed", it) }.getOrNull()
    }
}
