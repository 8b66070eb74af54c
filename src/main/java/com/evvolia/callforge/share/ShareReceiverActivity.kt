/*
 * Takes one audio stream shared through ACTION_SEND, copies it into the app cache off the main
 * thread, and records its display name, a last-modified time and a duration. The time and duration
 * are checked by StrategyB against each call that PendingCallStore reports as awaiting audio. A
 * single match is attached at once; otherwise dialogs let the user pick any awaiting call, keep
 * the audio as an ad-hoc note, or discard it. Keeping the audio moves the cached copy into the
 * store's audio directory, writes a record in state UPLOAD_ENQUEUED and enqueues UploadWorker for
 * that id.
 */
package com.evvolia.callforge.share

import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evvolia.callforge.R
import com.evvolia.callforge.acquisition.StrategyB
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.upload.UploadWorker
import com.evvolia.callforge.util.TimeFmt
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives shared audio files. The shared audio is matched against calls that are still
 * awaiting audio (via [StrategyB]); if exactly one call matches it is attached directly,
 * otherwise a small picker of pending calls is shown. With no pending calls the user can
 * keep the audio as an ad-hoc note or discard it.
 */
class ShareReceiverActivity : AppCompatActivity() {

    /** A shared audio file, already copied into our cache. */
    internal data class SharedAudio(
        val file: File,
        val mtimeMillis: Long?,
        val durationSeconds: Long?,
        val displayName: String,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Only a single shared item is handled; SEND_MULTIPLE and any other action close the
         * activity at once.
         */
        if (intent?.action != Intent.ACTION_SEND) { finish(); return }
        @Suppress("DEPRECATION")
        val uri = intent?.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (uri == null) { finish(); return }

        lifecycleScope.launch {
            // Runs on IO because the whole stream is copied and the provider is queried; ingest
            // returns null on any failure.
            val audio = withContext(Dispatchers.IO) { ingest(uri) }
            if (audio == null) {
                Toast.makeText(this@ShareReceiverActivity, R.string.share_read_failed, Toast.LENGTH_LONG).show()
                finish(); return@launch
            }

            val store = PendingCallStore.get(this@ShareReceiverActivity)
            val pending = store.awaitingAudio()
            // Candidates only decide the one-match shortcut; the picker lists every awaiting call,
            // not just the candidates.
            val candidates = pending.filter { matches(it, audio) }

            when {
                // With zero or two or more candidates but some pending calls, the picker is shown;
                // with no pending calls at all, the unmatched dialog appears.
                candidates.size == 1 -> attach(candidates.single(), audio)
                pending.isNotEmpty() -> showPicker(pending, audio)
                else -> showUnmatchedDialog(audio)
            }
        }
    }

    /** Copy the shared file into cache and capture its timestamp and duration. */
    private fun ingest(uri: Uri): SharedAudio? { return try {
        val name = queryDisplayName(uri) ?: "recording"
        // The extension comes from the display name; the fallback "recording" has no dot and
        // yields "m4a", while "Memo.AAC" yields "aac".
        val ext = name.substringAfterLast('.', "m4a").lowercase()
        val tmp = File(cacheDir, "share-${UUID.randomUUID()}.$ext")
        // A null stream makes ingest return null through the elvis; the temp file is only created
        // once a stream is open.
        contentResolver.openInputStream(uri)?.use { input ->
            tmp.outputStream().use { input.copyTo(it) }
        } ?: return null
        // Timestamp and duration may each be null independently; neither makes ingestion fail.
        SharedAudio(tmp, queryLastModified(uri), extractDurationSeconds(tmp), name)
    } catch (t: Throwable) {
        Log.w(TAG, "failed to ingest shared audio", t)
        null
    } }

    private fun queryDisplayName(uri: Uri): String? =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }

    private fun queryLastModified(uri: Uri): Long? {
        // Columns are tried in order and the first non-null value wins; a query that throws for
        // one column is swallowed by runCatching and the next is tried.
        for (col in arrayOf("last_modified", "date_modified")) {
            runCatching {
                contentResolver.query(uri, arrayOf(col), null, null, null)?.use { c ->
                    if (c.moveToFirst() && !c.isNull(0)) {
                        val v = c.getLong(0)
                        // Values below 10^10 are taken as seconds, so 1,700,000,000 becomes
                        // 1,700,000,000,000 ms; 13-digit millisecond values pass unchanged.
                        return if (v < 10_000_000_000L) v * 1000 else v // seconds → ms
                    }
                }
            }
        }
        return null
    }

    private fun extractDurationSeconds(file: File): Long? = runCatching {
        MediaMetadataRetriever().use { mmr ->
            mmr.setDataSource(file.absolutePath)
            // The metadata duration is in milliseconds and integer division truncates, so 125,900
            // gives 125 seconds.
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { it / 1000 }
        }
    }.onFailure { Log.w(TAG, "duration extraction failed", it) }.getOrNull()

    private fun matches(call: PendingCall, audio: SharedAudio): Boolean =
        StrategyB.matches(call, audio.mtimeMillis, audio.durationSeconds)

    /**
     * Launched in its own coroutine because it is called both from onCreate's coroutine and from a
     * picker click.
     */
    private fun attach(call: PendingCall, audio: SharedAudio) {
        lifecycleScope.launch {
            val dest = withContext(Dispatchers.IO) {
                val ext = audio.file.extension.ifEmpty { "m4a" }
                // Named by call id, so attaching again to the same call overwrites the earlier
                // file.
                val out = File(PendingCallStore.get(this@ShareReceiverActivity).audioDir(), "${call.id}.$ext")
                audio.file.copyTo(out, overwrite = true)
                audio.file.delete()
                out
            }
            val store = PendingCallStore.get(this@ShareReceiverActivity)
            // The store is updated only after the file is in place, so audioPath names an existing
            // file before UploadWorker is enqueued.
            store.update(call.id) { it.copy(state = PendingCallState.UPLOAD_ENQUEUED, audioPath = dest.absolutePath) }
            UploadWorker.enqueue(this@ShareReceiverActivity, call.id)
            Toast.makeText(
                this@ShareReceiverActivity,
                getString(R.string.share_attached_toast, call.displayName),
                Toast.LENGTH_LONG,
            ).show()
            finish()
        }
    }

    private fun showPicker(pending: List<PendingCall>, audio: SharedAudio) {
        // Newest call end comes first; the click handler indexes this same sorted list, so which
        // maps to the row the user tapped.
        val sorted = pending.sortedByDescending { it.callEndedAtMillis }
        val items = sorted.map { "${it.displayName} · ${TimeFmt.mmss(it.durationSeconds)} · ${TimeFmt.listTime(it.callEndedAtMillis)}" }
        // The negative button leads to the unmatched dialog rather than discarding; cancelling
        // with back or an outside tap discards.
        AlertDialog.Builder(this)
            .setTitle(R.string.share_picker_title)
            .setItems(items.toTypedArray()) { _, which -> attach(sorted[which], audio) }
            .setNegativeButton(R.string.share_picker_none) { _, _ -> showUnmatchedDialog(audio) }
            .setOnCancelListener { discard(audio) }
            .show()
    }

    private fun showUnmatchedDialog(audio: SharedAudio) {
        AlertDialog.Builder(this)
            .setTitle(R.string.share_unmatched_title)
            .setMessage(getString(R.string.share_unmatched_text, audio.displayName))
            .setPositiveButton(R.string.share_adhoc) { _, _ -> processAsAdHocNote(audio) }
            .setNegativeButton(R.string.share_discard) { _, _ -> discard(audio) }
            .setOnCancelListener { discard(audio) }
            .show()
    }

    /** Stores the shared audio as an ad-hoc note and enqueues it for upload. */
    private fun processAsAdHocNote(audio: SharedAudio) {
        lifecycleScope.launch {
            val now = System.currentTimeMillis()
            // A missing timestamp falls back to now and a missing duration to zero.
            val capturedAt = audio.mtimeMillis ?: now
            val durationSec = audio.durationSeconds ?: 0L
            // The start time is derived as capturedAt minus the duration; capturedAt 1,000,000 ms
            // with 90 s gives 910,000 ms.
            val id = UUID.randomUUID().toString()
            // Same copy-then-delete as attach, but the file is named by the fresh UUID.
            val dest = withContext(Dispatchers.IO) {
                val ext = audio.file.extension.ifEmpty { "m4a" }
                val out = File(PendingCallStore.get(this@ShareReceiverActivity).audioDir(), "$id.$ext")
                audio.file.copyTo(out, overwrite = true)
                audio.file.delete()
                out
            }
            // The note is added directly in UPLOAD_ENQUEUED with an empty phone number and
            // adHocNote set, with consent stamped at now.
            PendingCallStore.get(this@ShareReceiverActivity).add(
                PendingCall(
                    id = id,
                    phoneNumber = "",
                    contactName = getString(R.string.adhoc_contact_name),
                    direction = "outgoing",
                    callStartedAtMillis = capturedAt - durationSec * 1000,
                    callEndedAtMillis = capturedAt,
                    durationSeconds = durationSec,
                    state = PendingCallState.UPLOAD_ENQUEUED,
                    consentGrantedAtMillis = now,
                    audioPath = dest.absolutePath,
                    adHocNote = true,
                ),
            )
            UploadWorker.enqueue(this@ShareReceiverActivity, id)
            Toast.makeText(this@ShareReceiverActivity, R.string.share_adhoc_toast, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Removes only the cached copy; the result of delete is ignored.
     */
    private fun discard(audio: SharedAudio) { audio.file.delete(); finish() }

    companion object {
        private const val TAG = "ShareReceiver"
    }
}
