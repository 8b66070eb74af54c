/*
 * Tracks a call uploaded to the server until the server settles it, then swaps the device's status
 * notification for an outcome notification. The companion's enqueue schedules one worker per
 * pending call with both ids in its input data; doWork reads them, loads the stored pending call
 * and polls through fetchDetail on the IO dispatcher. A settled status updates the notifications
 * and, for three statuses, the stored call, with buildSummaryLine turning the commitments array
 * into the summary text. One lazily built OkHttpClient is shared by every worker instance.
 */
package com.evvolia.callforge.upload

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.ui.TaskApprovalActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Polls `GET /api/v1/calls/{id}` until the server reports a settled status,
 * then replaces the status notification with the outcome:
 *
 * - `DONE`               -> clear status, show summary notification.
 * - `AWAITING_APPROVAL`  -> clear status, show the review notification and
 *                          open the review popup.
 * - `FAILED`             -> clear status, show an error notification.
 * - `NEEDS_REVIEW`       -> clear status, show the review notification and
 *                          open the review popup.
 */
class StatusPollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun doWork(): Result {
        // Missing input, or a pending call no longer in the store, ends the work as failure before
        // any notification is shown.
        val pendingCallId = inputData.getString(KEY_PENDING_CALL_ID) ?: return Result.failure()
        val serverCallId = inputData.getString(KEY_SERVER_CALL_ID) ?: return Result.failure()
        val settings = SettingsRepository.get(applicationContext).current()
        val store = PendingCallStore.get(applicationContext)
        val pending = store.get(pendingCallId) ?: return Result.failure()

        Notifications.showProcessingNotification(applicationContext, pending)

        // A null detail from a failed request, or any status other than the four handled ones,
        // falls through the when and waits for the next attempt. With 200 attempts and 199 waits
        // of 3 seconds, the loop sleeps about 597 seconds in total, plus the time of each request,
        // which the client timeouts bound.
        repeat(MAX_ATTEMPTS) {
            val detail = withContext(Dispatchers.IO) {
                fetchDetail(settings.baseUrl, settings.deviceToken, serverCallId)
            }
            when (detail?.get("status")?.jsonPrimitive?.content) {
                "DONE" -> {
                    // The summary is built from the same detail object that carried the DONE
                    // status, so no second request is made.
                    store.update(pendingCallId) { it.copy(state = PendingCallState.DONE) }
                    Notifications.cancelStatusNotification(applicationContext, pendingCallId)
                    Notifications.showSummaryNotification(
                        applicationContext,
                        pending,
                        buildSummaryLine(detail),
                        serverCallId,
                    )
                    return Result.success()
                }
                "AWAITING_APPROVAL" -> {
                    // AWAITING_APPROVAL and NEEDS_REVIEW run the same steps, marking the stored
                    // call DONE before the review notification and popup are shown.
                    store.update(pendingCallId) { it.copy(state = PendingCallState.DONE) }
                    Notifications.cancelStatusNotification(applicationContext, pendingCallId)
                    openReviewAndNotify(pendingCallId, serverCallId, pending)
                    return Result.success()
                }
                "NEEDS_REVIEW" -> {
                    // Always open the review popup so the user picks the
                    // contact explicitly.
                    store.update(pendingCallId) { it.copy(state = PendingCallState.DONE) }
                    Notifications.cancelStatusNotification(applicationContext, pendingCallId)
                    openReviewAndNotify(pendingCallId, serverCallId, pending)
                    return Result.success()
                }
                "FAILED" -> {
                    // Unlike the other settled statuses, this branch leaves the stored call's
                    // state as it was and only replaces the notification.
                    Notifications.cancelStatusNotification(applicationContext, pendingCallId)
                    Notifications.showErrorNotification(
                        applicationContext,
                        pending,
                        applicationContext.getString(R.string.error_processing_failed),
                    )
                    return Result.success()
                }
            }
            // No wait after the last attempt.
            if (it < MAX_ATTEMPTS - 1) delay(POLL_INTERVAL_MS)
        }
        // Never settled within ~10 minutes. Leave the status notification in
        // place and stop rather than hammering the server indefinitely.
        Log.i(TAG, "call $serverCallId still processing after $MAX_ATTEMPTS polls")
        // Running out of attempts still returns success, so WorkManager neither retries nor
        // reschedules this poll.
        return Result.success()
    }

    /**
     * Shows the review notification and tries to open the review popup
     * directly.
     */
    private fun openReviewAndNotify(pendingCallId: String, serverCallId: String, pending: PendingCall) {
        // The notification is posted before the activity launch, so it is already in place if the
        // launch throws.
        Notifications.showApprovalNotification(applicationContext, pending, serverCallId)
        try {
            // Any throwable from the launch is caught here, so the caller still returns its
            // branch's success result.
            applicationContext.startActivity(TaskApprovalActivity.intent(applicationContext, serverCallId))
        } catch (t: Throwable) {
            // Notification Review button remains as fallback.
            Log.w(TAG, "could not open review popup; notification remains", t)
        }
    }

    /**
     * Returns the call detail, or null on any network error, non-2xx response, missing body, or
     * body that is not a JSON object; parsing or the jsonObject cast throws in that last case and
     * the outer catch turns it into null.
     */
    private fun fetchDetail(baseUrl: String, token: String, serverCallId: String): JsonObject? = try {
        val request = Request.Builder()
            .url("$baseUrl/api/v1/calls/$serverCallId")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // use closes the response, and with it the body, on every path, including when parsing
        // throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) null
            else response.body?.string()?.let { json.parseToJsonElement(it).jsonObject }
        }
    } catch (t: Throwable) {
        Log.w(TAG, "poll failed", t)
        null
    }

    /**
     * Builds the summary text: counts `reminder` commitments as follow-ups
     * and `team_notify` commitments per assignee team.
     */
    private fun buildSummaryLine(detail: JsonObject?): String {
        // A missing or non-array commitments field yields the generic processed text instead of a
        // count summary.
        val commitments = try {
            detail?.get("commitments")?.jsonArray
        } catch (_: Throwable) {
            null
        } ?: return applicationContext.getString(R.string.summary_processed)
        var followUps = 0
        val teamCounts = LinkedHashMap<String, Int>()
        // Elements that are not objects are skipped, and a malformed route counts as an empty
        // route, so one bad commitment cannot abort the summary.
        for (element in commitments) {
            val commitment = try {
                element.jsonObject
            } catch (_: Throwable) {
                continue
            }
            val route = try {
                commitment["route"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
            } catch (_: Throwable) {
                emptyList()
            }
            // A commitment can count twice: a route of ["reminder", "team_notify"] adds one
            // follow-up and one team notice.
            if ("reminder" in route) followUps++
            if ("team_notify" in route) {
                val team = try {
                    commitment["assignee_team"]?.jsonPrimitive?.content ?: "team"
                } catch (_: Throwable) {
                    "team"
                }
                // Capitalising the first character merges "sales" and "Sales" into one key; a
                // missing key or a non-primitive value becomes "Team". Example: routes
                // ["reminder"], ["team_notify"] with team "sales", and ["reminder", "team_notify"]
                // with no team give followUps 2 and teamCounts {Sales=1, Team=1}.
                teamCounts.merge(team.replaceFirstChar { it.uppercase() }, 1, Int::plus)
            }
        }
        if (followUps == 0 && teamCounts.isEmpty()) {
            return applicationContext.getString(R.string.summary_no_commitments)
        }
        val parts = mutableListOf<String>()
        if (followUps > 0) {
            parts += applicationContext.resources.getQuantityString(
                R.plurals.summary_follow_ups,
                followUps,
                followUps,
            )
        }
        for ((team, count) in teamCounts) {
            parts += applicationContext.getString(R.string.summary_sent_to_team, count, team)
        }
        // Follow-ups come first, then team parts in the first-seen order kept by the
        // LinkedHashMap; the example above gives the follow-up plural text, then a Sales line and
        // a Team line, separated by " · ".
        return parts.joinToString(" · ")
    }

    companion object {
        private const val TAG = "StatusPollWorker"
        private const val KEY_PENDING_CALL_ID = "pending_call_id"
        private const val KEY_SERVER_CALL_ID = "server_call_id"
        private const val POLL_INTERVAL_MS = 3_000L
        private const val MAX_ATTEMPTS = 200  // ~10 minutes

        /**
         * Built on first use and kept in the companion, so all poll workers in the process reuse
         * one client; connects wait up to 15 s and reads up to 30 s.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
        }

        /** Replaces any prior poll worker for the same call. */
        fun enqueue(context: Context, pendingCallId: String, serverCallId: String) {
            // The work does not start until a connected network is available.
            val request = OneTimeWorkRequestBuilder<StatusPollWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setInputData(
                    Data.Builder()
                        .putString(KEY_PENDING_CALL_ID, pendingCallId)
                        .putString(KEY_SERVER_CALL_ID, serverCallId)
                        .build()
                )
                .build()
            // The unique name is keyed on the pending call id, so enqueueing again for the same
            // call cancels the earlier worker and starts a fresh 200-attempt budget.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("poll-$pendingCallId", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
