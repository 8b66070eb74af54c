/*
 * Sends the user's Slack user id to the backend as a PATCH to the profile endpoint, authenticated
 * with the stored device token, and throws when the server answers with a non-success status.
 */
package com.evvolia.callforge.net

import android.content.Context

import com.evvolia.callforge.data.SettingsRepository

import okhttp3.Request

internal suspend fun updateProfile(context: Context, slackUserId: String?) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    // Example: " @alice " becomes "alice"; null, blank or a lone "@" become null and are sent as
    // an empty string.
    val normalized = slackUserId?.trim()?.removePrefix("@")?.takeIf { it.isNotBlank() }
    val body = BackendApi.buildJsonBody { put("slack_user_id", normalized ?: "") }
    BackendApi.client.newCall(
        Request.Builder()
            .url(settings.baseUrl + "/api/v1/my/profile")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .patch(body)
            .build(),
    ).execute().use { response ->
        if (!response.isSuccessful) throw BackendApi.ApiException("Profile update failed: HTTP ${response.code}")
    }
}
