package com.evvolia.callforge.model

import kotlinx.serialization.Serializable

/**
 * Tracks one call or ad hoc note through consent and upload. Fields with defaults may be missing
 * from decoded data, so a record without them starts awaiting consent, with no audio or server id.
 */
@Serializable
data class PendingCall(
    val id: String,
    val phoneNumber: String,
    val contactName: String? = null,
    val direction: String,
    val callStartedAtMillis: Long,
    val callEndedAtMillis: Long,
    val durationSeconds: Long,
    val state: PendingCallState = PendingCallState.AWAITING_CONSENT,
    val consentGrantedAtMillis: Long? = null,
    /** Path to the captured audio file. */
    val audioPath: String? = null,
    /** Path to the recorder's audio file. */
    val recorderAudioPath: String? = null,
    /** Server-assigned call id once uploaded. */
    val serverCallId: String? = null,
    /** True for a note captured outside a watched call. */
    val adHocNote: Boolean = false
) {
    /** The contact name unless it is missing or blank, otherwise the phone number. */
    val displayName: String get() = contactName?.takeIf { !it.isBlank() } ?: phoneNumber
}
