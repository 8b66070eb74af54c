/*
 * Holds one call's details as a kotlinx.serialization record whose JSON keys are snake_case, with
 * timestamps kept as plain strings.
 */
package com.evvolia.callforge.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only contactName may be null; consent has no SerialName, so its key stays "consent", and
 * ConsentInfo must itself be serializable.
 */
@Serializable
data class UploadMetadata(
    @SerialName("device_id") val deviceId: String,
    @SerialName("contact_name") val contactName: String?,
    @SerialName("phone_number") val phoneNumber: String,
    @SerialName("direction") val direction: String,
    @SerialName("call_started_at") val callStartedAt: String,
    @SerialName("call_ended_at") val callEndedAt: String,
    @SerialName("duration_seconds") val durationSeconds: Long,
    val consent: ConsentInfo,
    @SerialName("client_dedupe_key") val clientDedupeKey: String,
)
