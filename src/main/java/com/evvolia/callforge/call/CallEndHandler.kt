package com.evvolia.callforge.call

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import android.provider.Settings
import android.util.Log
import com.evvolia.callforge.consent.ConsentPromptActivity
import com.evvolia.callforge.consent.ConsentTimeoutWorker
import com.evvolia.callforge.data.BusinessContact
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import java.io.File
import java.util.UUID
import kotlin.math.abs

/**
 * Turns an ended call into a [PendingCall] plus the user-facing consent prompts: filtering,
 * building the pending record, showing the prompt UI and scheduling the consent timeout.
 * The ended call is read from the latest **CallLog** entry.
 */
object CallEndHandler {
    private const val TAG = "CallEndHandler"

    /**
     * Called when a call ends. [recorderAudioPath] is the path of the in-app recording for this
     * call, or null if there is none (the "no recording" filters then apply).
     */
    suspend fun onCallEnded(context: Context, recorderAudioPath: String? = null) {
        val settings = SettingsRepository.get(context).current()
        if (settings.paused) {
            // call-forge has been paused from the Quick Settings tile; skip everything.
            Log.i(TAG, "call-forge paused via QS tile; skipping consent popup")
            dropRecording(recorderAudioPath)
            return
        }

        // Every early return deletes the recording, so rejected calls never leave audio files
        // behind.
        val callEntry = latestCallLogEntry(context) ?: run {
            dropRecording(recorderAudioPath)
            return
        }

        // Reject unknown direction.
        if (callEntry.direction == null) {
            dropRecording(recorderAudioPath)
            return
        }

        // --- Filters applied only when there is no usable recording ---
        // Calls shorter than minCallSeconds are skipped, then the prompt scope is checked.
        val callAudio = recorderAudioPath?.let { File(it) }
        // A missing path, a missing file or an empty file all count as no recording. A real
        // recording bypasses both the duration filter and the scope filter.
        if (callAudio == null || !callAudio.exists() || callAudio.length() <= 0L) {
            // A call lasting exactly minCallSeconds passes this filter.
            if (callEntry.durationSeconds < settings.minCallSeconds) {
                Log.i(TAG, "no recording and shorter than MIN_CALL_SECONDS; ignoring")
                dropRecording(recorderAudioPath)
                return
            }

            // --- Filter: scope ---
            if (!scopeAllows(
                    scope = settings.promptScope,
                    entry = callEntry,
                    businessContacts = settings.businessContacts
                )
            ) {
                Log.i(TAG, "no recording and filtered out by scope ${settings.promptScope}")
                dropRecording(recorderAudioPath)
                return
            }
        }

        // --- Dedup: one prompt per call (same number, end time within 2 s). ---
        val store = PendingCallStore.get(context)
        // The window is symmetric and strict: an end time exactly 2_000 ms away from a stored call
        // does not count as a duplicate.
        val isDup = store.all().any {
            it.phoneNumber == callEntry.number &&
                abs(it.callEndedAtMillis - callEntry.endMillis) < 2_000L
        }
        if (isDup) {
            dropRecording(recorderAudioPath)
            return
        }

        val pending = PendingCall(
            id = UUID.randomUUID().toString(),
            phoneNumber = callEntry.number,
            contactName = callEntry.cachedName,
            direction = callEntry.direction,
            callStartedAtMillis = callEntry.startMillis,
            callEndedAtMillis = callEntry.endMillis,
            durationSeconds = callEntry.durationSeconds,
            state = PendingCallState.AWAITING_CONSENT,
            recorderAudioPath = recorderAudioPath
        )
        // Stored before the notification, popup and timeout are set up, because each of them
        // refers to the call by pending.id.
        store.add(pending)

        // Notification is the primary surface.
        Notifications.showConsentNotification(context, pending)

        // Foreground popup, only if SYSTEM_ALERT_WINDOW is allowed. Wrapped — a failed launch
        // must never break the end-of-call flow; the notification stays.
        if (Settings.canDrawOverlays(context)) {
            try {
                context.startActivity(ConsentPromptActivity.intent(context, pending.id))
            } catch (t: Throwable) {
                Log.w(TAG, "could not launch consent popup; notification remains", t)
            }
        }

        // Schedule the consent timeout.
        ConsentTimeoutWorker.schedule(context, pending.id, settings.consentTimeoutMin)
    }

    /**
     * A null path does nothing, and a failed delete is ignored.
     */
    private fun dropRecording(path: String?) {
        try { path?.let { File(it).delete() } } catch (_: Throwable) {}
    }

    private fun scopeAllows(
        scope: PromptScope,
        entry: CallLogEntry,
        businessContacts: List<BusinessContact>
    ): Boolean = when (scope) {
        PromptScope.ALL_CALLS           -> true
        // A blank cached name counts as an unknown caller, the same as a null one.
        PromptScope.UNKNOWN_PLUS_BUSINESS -> entry.cachedName.isNullOrBlank() ||
            isBusinessNumber(businessContacts, entry.number)
        PromptScope.BUSINESS_ONLY       -> isBusinessNumber(businessContacts, entry.number)
    }

    private fun isBusinessNumber(contacts: List<BusinessContact>, number: String): Boolean {
        val n = normalize(number)
        return contacts.any { normalize(it.phoneNumber) == n }
    }

    /**
     * Keeps only the last 10 digits, so formatting and a leading country code don't block a match.
     * For example, "+1 (555) 123-4567" becomes "5551234567". Numbers shorter than 10 digits are
     * kept whole.
     */
    private fun normalize(number: String) = number.filter { it.isDigit() }.takeLast(10)

    private fun latestCallLogEntry(context: Context): CallLogEntry? {
        // CallLog access needs READ_CALL_LOG.
        if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_CALL_LOG not granted")
            return null
        }

        val projection = arrayOf(
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DURATION,
            CallLog.Calls.DATE
        )
        // Newest first, so the first row is taken as the call that just ended. This relies on the
        // log already holding it when this runs.
        return context.contentResolver.query(
            CallLog.Calls.CONTENT_URI, projection, null, null,
            "${CallLog.Calls.DATE} DESC"
        )?.use { cur ->
            if (!cur.moveToFirst()) return@use null
            // An entry with a null number yields no entry at all, so the caller drops the
            // recording and stops.
            val number = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.NUMBER))
                ?: return@use null
            val cachedName = cur.getString(cur.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME))
            val type = cur.getInt(cur.getColumnIndexOrThrow(CallLog.Calls.TYPE))
            val durationSeconds = cur.getLong(cur.getColumnIndexOrThrow(CallLog.Calls.DURATION))
            val startMillis = cur.getLong(cur.getColumnIndexOrThrow(CallLog.Calls.DATE))
            val direction = when (type) {
                CallLog.Calls.INCOMING_TYPE -> "incoming"
                CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                else -> null  // other call types are not consent-eligible
            }
            // CallLog DATE is the call start and DURATION is in seconds, so the end is derived.
            // For example, a start of 1_000_000 ms and 45 s gives an end of 1_045_000 ms.
            val endMillis = startMillis + durationSeconds * 1000
            CallLogEntry(number, cachedName, direction, startMillis, endMillis, durationSeconds)
        }
    }

    private data class CallLogEntry(
        val number: String,
        val cachedName: String?,
        val direction: String?,
        val startMillis: Long,
        val endMillis: Long,
        val durationSeconds: Long
    )
}
