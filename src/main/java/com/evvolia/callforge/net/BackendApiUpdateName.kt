package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Renames the account. PATCHes `{name}` to "/api/v1/my/profile", the endpoint updateProfile
 * uses for the Slack id; each sends only its own key. A non-2xx response throws `ApiException`.
 */
internal suspend fun updateName(context: Context, name: String) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body = BackendApi.buildJsonBody { put("name", name.trim()) }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/profile")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .patch(body)
            .build()
    BackendApi.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendApi.ApiException("Name update failed: HTTP ${resp.code}")
    }
}
