package com.evvolia.callforge.ui

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import kotlinx.serialization.json.JsonObject

internal fun OnboardingActivity.checkCredentials(serverUrl: String, email: String, password: String): Boolean = TODO()
internal suspend fun OnboardingActivity.postJson(serverUrl: String, path: String, body: JsonObject): JsonObject = TODO()
internal fun OnboardingActivity.sendOtpMessage(email: String, fallback: String): String = TODO()
internal fun OnboardingActivity.resetPasswordMessage(email: String, fallback: String): String = TODO()
