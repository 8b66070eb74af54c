package com.evvolia.callforge.consent

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import java.util.concurrent.TimeUnit

/**
 * Enforces the auto-discard timeout. The OneTimeWorkRequest's initialDelay
 * is the timeout itself.
 *
 * The state check lets a late-firing worker be a safe no-op if the call
 * is no longer awaiting consent when the timeout fires.
 */
class ConsentTimeoutWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing call id can't be recovered, so fail rather than retry.
        val callId = inputData.getString(KEY_CALL_ID) ?: return Result.failure()
        val pendingStore = PendingCallStore.get(applicationContext)
        val pending = pendingStore.get(callId)
        // Only discard if the call is still AWAITING_CONSENT.
        if (pending != null && pending.state == PendingCallState.AWAITING_CONSENT) {
            // Any other state means the call was already resolved, so a late-firing timeout
            // changes nothing.
            ConsentFlow.discard(applicationContext, callId)
        }
        // Cancel the consent notification for this call.
        Notifications.cancelConsentNotification(applicationContext, callId)
        // Success is reported whether or not a discard happened, so WorkManager never reruns this.
        return Result.success()
    }

    companion object {
        private const val KEY_CALL_ID = "call_id"
        private const val WORK_PREFIX = "consent-timeout-"

        /** Schedule the discard to fire `timeoutMinutes` from now. */
        fun schedule(context: Context, callId: String, timeoutMinutes: Int) {
            // The delay is the whole timeout: 5 minutes fires about 5 minutes after scheduling.
            val request = OneTimeWorkRequest.Builder(ConsentTimeoutWorker::class.java)
                .setInitialDelay(timeoutMinutes.toLong(), TimeUnit.MINUTES)
                .setInputData(Data.Builder().putString(KEY_CALL_ID, callId).build())
                .build()
            // The unique name is prefix plus call id, so each call has at most one pending
            // timeout. Scheduling again restarts the countdown, and cancel() uses the same name.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_PREFIX + callId,
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }

        /** Cancel a scheduled timeout; safe to call if nothing was scheduled. */
        fun cancel(context: Context, callId: String) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_PREFIX + callId)
        }
    }
}
