/*
 * Pairs a name with a phone number as serializable data.
 */
package com.evvolia.callforge.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessContact(
    val name: String,
    val phoneNumber: String,
)
