/*
 * Uploads one recorded call to the server as a background WorkManager job. enqueue schedules a
 * unique, network-constrained, expedited request keyed by the pending call id. doWork loads that
 * call from PendingCallStore, checks consent, the audio file and the settings, then posts a
 * multipart form with the audio and JSON metadata. On success it deletes the local audio, moves
 * the stored call to UPLOADED_PROCESSING, notifies the user and hands off to StatusPollWorker when
 * the server returns a call id. Rejections end in failure, while network errors and 5xx, 408 or
 * 429 responses end in retry.
 */
package com.evvolia.callforge.upload

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.ConsentInfo
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.UploadMetadata
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.util.ForegroundServiceCompat
import com.evvolia.callforge.util.Hashing
import com.evvolia.callforge.util.TimeFmt
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.RequestBody.Companion.asRequestBody

class UploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns failure before any network traffic when the input id, stored call, consent time,
     * audio file or configuration is missing. Only the configuration case shows a notification;
     * the others at most log.
     */
    override suspend fun doWork(): Result {
        val pendingId = inputData.getString(KEY_CALL_ID) ?: return Result.failure()
        val store = PendingCallStore.get(applicationContext)
        val call = store.get(pendingId) ?: return Result.failure()

        // Defense in depth: never upload a call without recorded consent.
        if (call.consentGrantedAtMillis == null) {
            Log.e(TAG, "refusing to upload call without consent: $pendingId")
            return Result.failure()
        }

        val audioFile = call.audioPath?.let { File(it) }
        if (audioFile == null || !audioFile.exists()) {
            Log.e(TAG, "audio file missing for $pendingId")
            return Result.failure()
        }

        val settings = SettingsRepository.get(applicationContext).current()
        if (settings.baseUrl.isBlank() || settings.deviceToken.isBlank()) {
            Notifications.showErrorNotification(
                applicationContext, call, applicationContext.getString(R.string.error_not_configured)
            )
            return Result.failure()
        }

        // Computed once because the same string feeds both callEndedAt and the dedupe key, so the
        // two always agree.
        val callEndedAtIso = TimeFmt.iso(call.callEndedAtMillis)
        val meta = UploadMetadata(
            deviceId = settings.deviceId,
            contactName = call.contactName,
            phoneNumber = call.phoneNumber,
            direction = call.direction,
            callStartedAt = TimeFmt.iso(call.callStartedAtMillis),
            callEndedAt = callEndedAtIso,
            durationSeconds = call.durationSeconds,
            consent = ConsentInfo(true, TimeFmt.iso(call.consentGrantedAtMillis)),
            clientDedupeKey = withContext(Dispatchers.IO) {
                // The key is derived from the audio file and the end time, and is computed on
                // Dispatchers.IO, the dispatcher meant for blocking file work.
                Hashing.clientDedupeKey(audioFile, callEndedAtIso)
            },
        )

        // Two parts: "audio" streams from the file with a type guessed from its extension, and
        // "metadata" is the JSON-encoded UploadMetadata sent with no filename.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "audio",
                audioFile.name,
                audioFile.asRequestBody(guessMediaType(audioFile).toMediaType()),
            )
            .addFormDataPart(
                "metadata",
                null,
                json.encodeToString(UploadMetadata.serializer(), meta).toRequestBody("application/json".toMediaType()),
            )
            .build()

        // The path is appended to baseUrl as it stands, and the device token is sent as a bearer
        // credential.
        val request = Request.Builder()
            .url("${settings.baseUrl}/api/v1/calls")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()

        // execute() blocks, so the request runs on Dispatchers.IO, and use closes the response on
        // every branch.
        return withContext(Dispatchers.IO) {
            try {
                client.newCall(request).execute().use { resp ->
                    when {
                        resp.isSuccessful -> {
                            val respBody = resp.body?.string()
                            // A null, non-JSON or id-less body gives null here, yet the upload
                            // still counts as a success; it just schedules no status polling.
                            val serverCallId = respBody?.let { parseCallId(it) }
                            // Server has the file — reclaim the local copy.
                            audioFile.delete()
                            // Wrapped in runCatching so that an exception while deleting the
                            // recorder copy does not turn a completed upload into a retry.
                            call.recorderAudioPath?.let { runCatching { File(it).delete() } }
                            val updated = store.update(pendingId) {
                                it.copy(
                                    state = PendingCallState.UPLOADED_PROCESSING,
                                    audioPath = null,
                                    recorderAudioPath = null,
                                    serverCallId = serverCallId,
                                )
                            }
                            // update can yield null, in which case no notification is shown but
                            // the result is still success.
                            updated?.let {
                                Notifications.showProcessingNotification(applicationContext, it)
                            }
                            if (serverCallId != null) {
                                StatusPollWorker.enqueue(applicationContext, pendingId, serverCallId)
                            }
                            Result.success()
                        }
                        // 4xx won't be fixed by retrying, except a timeout (408) or rate limit (429).
                        resp.code in 400..499 && resp.code != 408 && resp.code != 429 -> {
                            Log.e(TAG, "upload rejected: HTTP ${resp.code}")
                            Notifications.showErrorNotification(
                                applicationContext, call,
                                applicationContext.getString(R.string.error_upload_rejected, resp.code),
                            )
                            Result.failure()
                        }
                        // Other failures (5xx, 408, 429): transient.
                        else -> Result.retry()
                    }
                }
            } catch (t: Throwable) {
                // Network error or failure while handling the response.
                Log.w(TAG, "upload attempt failed; will retry", t)
                // Attempts are spaced by the enqueue backoff, with no attempt limit set in this
                // class.
                Result.retry()
            }
        }
    }

    /**
     * For a body like {"call_id":"abc"} this returns "abc". A missing key gives null, and a body
     * that is not a JSON object makes jsonObject throw, which is logged and also gives null.
     */
    private fun parseCallId(body: String): String? = runCatching {
        json.parseToJsonElement(body).jsonObject["call_id"]?.jsonPrimitive?.content
    }.onFailure { Log.w(TAG, "could not parse call_id from response", it) }.getOrNull()

    /**
     * Matches on the lowercased extension, so "Call.M4A" maps to "audio/mp4", while an unknown or
     * missing extension maps to application/octet-stream.
     */
    private fun guessMediaType(file: File): String = when (file.extension.lowercase()) {
        "m4a", "aac" -> "audio/mp4"
        "amr" -> "audio/amr"
        "3gp" -> "audio/3gpp"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "ogg", "opus" -> "audio/ogg"
        else -> "application/octet-stream"
    }

    /**
     * Supplies the notification WorkManager shows when this expedited job has to run as foreground
     * work.
     */
    override suspend fun getForegroundInfo() = ForegroundServiceCompat.workForegroundInfo(
        FOREGROUND_NOTIF_ID,
        Notifications.uploadForegroundNotification(applicationContext),
    )

    companion object {
        private const val TAG = "UploadWorker"
        private const val KEY_CALL_ID = "call_id"
        // A fixed id, so every upload shows its foreground notification under the same id.
        private const val FOREGROUND_NOTIF_ID = 2

        // Shared client; 30s connect, longer read/write timeouts.
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        // RUN_AS_NON_EXPEDITED_WORK_REQUEST lets the job run as ordinary work once the expedited
        // quota is used up, and it only starts while a network is connected. Exponential backoff
        // from 30 s gives waits of roughly 30, 60 and 120 s between retries.
        fun enqueue(context: Context, pendingCallId: String) {
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(Data.Builder().putString(KEY_CALL_ID, pendingCallId).build())
                .build()
            // KEEP under the name "upload-<id>" ignores a new request for a call whose upload is
            // still queued or running, so one call never has two uploads at once.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("upload-$pendingCallId", ExistingWorkPolicy.KEEP, request)
        }
    }
}
