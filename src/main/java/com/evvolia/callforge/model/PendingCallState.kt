package com.evvolia.callforge.model

/**
 * Stages of a PendingCall. A call created or decoded without a state starts at AWAITING_CONSENT.
 */
enum class PendingCallState {
    /** Detected, waiting for user consent. */
    AWAITING_CONSENT,
    /** User consented; waiting for the audio. */
    CONSENTED_AWAITING_AUDIO,
    /** Audio captured and upload enqueued. */
    UPLOAD_ENQUEUED,
    /** Uploaded to the server, awaiting processing. */
    UPLOADED_PROCESSING,
    /** Processing complete. */
    DONE,
    /** User explicitly said no. */
    SKIPPED,
    /** Abandoned. */
    DISCARDED
}
