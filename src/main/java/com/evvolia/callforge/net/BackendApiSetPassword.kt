package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Replaces the account password. POSTs `{current_password, new_password}` to "/api/v1/my/password",
 * authenticated by the device token. A non-2xx response (e.g. 403 for a wrong current password)
 * throws `ApiException`; a missing base URL or token throws via requireConfigured.
 */
internal suspend fun setPassword(context: Context, current: String, newPassword: String) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body =
        BackendApi.buildJsonBody {
            put("current_password", current)
            put("new_password", newPassword)
        }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/password")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()
    // use closes the response on both paths; a successful response's body is never read.
    BackendApi.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendApi.ApiException("Password change failed: HTTP ${resp.code}")
    }
}
