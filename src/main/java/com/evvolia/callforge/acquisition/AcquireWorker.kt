/*
 * Runs as WorkManager work for one pending call id, moving a consented call from
 * CONSENTED_AWAITING_AUDIO to UPLOAD_ENQUEUED once a recording file is found, then enqueuing
 * UploadWorker. PendingCallStore is the shared state: the worker re-reads the record before each
 * decision, so a state change made elsewhere stops it. When no file is found, it leaves the state
 * unchanged and shows a share fallback notification.
 */
package com.evvolia.callforge.acquisition

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.upload.UploadWorker
import com.evvolia.callforge.util.ForegroundServiceCompat
import java.io.File
import kotlinx.coroutines.delay

/**
 * Picks up the recording for a consented call and hands it to the upload pipeline.
 *
 * Order: OEM recording found in the watched directories (if Strategy A is enabled) →
 * in-app recording stored on the pending call → share fallback notification.
 */
class AcquireWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without a call id there is nothing to act on; failure is final and WorkManager does not
        // retry it.
        val pendingCallId = inputData.getString(KEY_CALL_ID) ?: return Result.failure()
        val store = PendingCallStore.get(applicationContext)
        val settings = SettingsRepository.get(applicationContext).current()

        val pending = store.get(pendingCallId) ?: return Result.failure()
        // Any other state means the call was already handled or moved on, so the run ends as
        // success without touching it.
        if (pending.state != PendingCallState.CONSENTED_AWAITING_AUDIO) return Result.success()

        // A consented call lacking its consent timestamp ends as failure, before any scan or
        // notification.
        if (pending.consentGrantedAtMillis == null) return Result.failure()

        if (settings.strategyAEnabled) {
            var attempt = 0
            // Worst case is eight scans with seven 3-second waits between them, about 21 seconds
            // of delay.
            while (attempt < MAX_ATTEMPTS) {
                // Re-read on every pass because the record can change during the delay; a deleted
                // or advanced call ends the run quietly.
                val currentPending = store.get(pendingCallId) ?: return Result.success()
                if (currentPending.state != PendingCallState.CONSENTED_AWAITING_AUDIO) return Result.success()
                val file = StrategyAScanner.findRecording(applicationContext, currentPending, settings.watchedDirs)
                if (file != null) {
                    // Path and state are written in one update, so a repeated run stops at the
                    // state check rather than enqueuing a second upload.
                    store.update(pendingCallId) {
                        it.copy(state = PendingCallState.UPLOAD_ENQUEUED, audioPath = file.absolutePath)
                    }
                    UploadWorker.enqueue(applicationContext, pendingCallId)
                    Log.i(TAG, "picked up OEM recording for $pendingCallId on attempt ${attempt + 1}")
                    return Result.success()
                }
                // No wait after the last attempt.
                if (attempt < MAX_ATTEMPTS - 1) {
                    delay(RETRY_DELAY_MS)
                }
                attempt++
            }
            // No OEM recording found after all attempts.
            Log.i(TAG, "no OEM recording found for $pendingCallId")
        }

        // Fall back to the in-app recording stored on the pending call.
        val latest = store.get(pendingCallId) ?: return Result.success()
        if (latest.state == PendingCallState.CONSENTED_AWAITING_AUDIO) {
            val inAppFile = latest.recorderAudioPath?.let { File(it) }
            // A missing or zero-length in-app file counts as no recording.
            if (inAppFile != null && inAppFile.exists() && inAppFile.length() > 0) {
                store.update(pendingCallId) {
                    it.copy(state = PendingCallState.UPLOAD_ENQUEUED, audioPath = inAppFile.absolutePath)
                }
                UploadWorker.enqueue(applicationContext, pendingCallId)
                Log.i(TAG, "no OEM recording; using in-app mic recording for $pendingCallId")
                return Result.success()
            }
        }

        // Reached whenever no upload was enqueued above, including when the state changed after
        // the scan; returning success means no retry repeats the notification.
        val failed = store.get(pendingCallId)
        if (failed != null) {
            Notifications.showShareFallbackNotification(applicationContext, failed)
        }
        return Result.success()
    }

    override suspend fun getForegroundInfo() = ForegroundServiceCompat.workForegroundInfo(
        FOREGROUND_NOTIF_ID,
        Notifications.uploadForegroundNotification(applicationContext),
    )

    companion object {
        private const val KEY_CALL_ID = "call_id"
        private const val TAG = "AcquireWorker"
        private const val RETRY_DELAY_MS = 3_000L
        private const val MAX_ATTEMPTS = 8
        private const val FOREGROUND_NOTIF_ID = 3

        fun enqueue(context: Context, pendingCallId: String) {
            // Runs expedited when quota allows, otherwise as ordinary work rather than being
            // rejected.
            val req = OneTimeWorkRequest.Builder(AcquireWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setInputData(Data.Builder().putString(KEY_CALL_ID, pendingCallId).build())
                .build()
            // The per-call unique name with KEEP ignores a new request while earlier work for the
            // same call is unfinished.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "acquire-$pendingCallId", ExistingWorkPolicy.KEEP, req,
            )
        }
    }
}
