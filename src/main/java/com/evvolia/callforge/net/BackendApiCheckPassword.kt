package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * A credential probe against the agent backend. POSTs `{username, password}` to
 * "/api/v1/auth/login"; returns true only on a 2xx, false on any other response, when the
 * backend base URL is blank or when the request fails (no throw).
 */
internal suspend fun checkPassword(context: Context, username: String, password: String): Boolean {
    val settings = SettingsRepository.get(context).current()
    if (settings.baseUrl.isBlank()) return false
    val body =
        BackendApi.buildJsonBody {
            put("username", username)
            put("password", password)
        }
    // runCatching turns any failure inside the request, network errors included, into false, so
    // callers cannot tell an unreachable backend from wrong credentials.
    return runCatching {
        val request =
            Request.Builder()
                .url("${settings.baseUrl}/api/v1/auth/login")
                .post(body)
                .build()
        BackendApi.client.newCall(request).execute().use { it.isSuccessful }
    }
        .getOrDefault(false)
}
