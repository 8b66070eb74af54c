package com.evvolia.callforge.consent

import android.content.Context
import com.evvolia.callforge.acquisition.AcquireWorker
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import java.io.File

/**
 * Shared grant/discard steps for a pending call's recording consent, so every
 * entry point (e.g. [ConsentActionReceiver]'s "Skip" action) runs the same logic.
 */
object ConsentFlow {

    /**
     * Marks a record that is awaiting consent as
     * [PendingCallState.CONSENTED_AWAITING_AUDIO], cancels the consent
     * notification and the timeout worker, and starts [AcquireWorker] when the
     * record carries a consent time. Returns that record, or null otherwise.
     */
    suspend fun grant(context: Context, callId: String): PendingCall? {
        val store = PendingCallStore.get(context)
        // Only AWAITING_CONSENT moves forward; other states come back unchanged, so a repeat grant
        // keeps the first consent time.
        val updated = store.update(callId) { rec ->
            if (rec.state == PendingCallState.AWAITING_CONSENT) {
                rec.copy(
                    state = PendingCallState.CONSENTED_AWAITING_AUDIO,
                    consentGrantedAtMillis = System.currentTimeMillis(),
                )
            } else {
                rec
            }
        }
        // Cancellation runs whatever the state, even with no record.
        Notifications.cancelConsentNotification(context, callId)
        ConsentTimeoutWorker.cancel(context, callId)
        // Any record with a consent time enqueues acquisition, including one consented earlier.
        if (updated != null && updated.consentGrantedAtMillis != null) {
            AcquireWorker.enqueue(context, callId)
            return updated
        }
        return null
    }

    /**
     * Deletes any staged audio files of this call, removes the record, and
     * cancels the consent notification and the timeout worker.
     */
    suspend fun discard(context: Context, callId: String) {
        val store = PendingCallStore.get(context)
        // The record is read before removal so its audio paths are still known.
        val removed = store.get(callId)
        if (removed != null) {
            // A failed delete is swallowed, so the record is still removed.
            removed.audioPath?.let { runCatching { File(it).delete() } }
            removed.recorderAudioPath?.let { runCatching { File(it).delete() } }
        }
        store.remove(callId)
        Notifications.cancelConsentNotification(context, callId)
        ConsentTimeoutWorker.cancel(context, callId)
    }
}
