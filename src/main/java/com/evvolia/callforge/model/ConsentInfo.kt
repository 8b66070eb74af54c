/*
 * Serializable record of whether consent was granted and when.
 */
package com.evvolia.callforge.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * grantedAt is an unchecked string stored under the key granted_at.
 */
@Serializable
data class ConsentInfo(
    val granted: Boolean,
    @SerialName("granted_at")
    val grantedAt: String,
)
