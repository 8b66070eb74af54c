package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Marks a backend task complete. POST "/api/v1/my/tasks/{id}/done" with an empty body, authenticated
 * by device token. A non-2xx response throws `ApiException`; a missing base URL or token throws via
 * requireConfigured.
 */
internal suspend fun completeTask(context: Context, id: String) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/tasks/$id/done")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
    // use closes the response even when the status check throws; a successful response's body is
    // never read, and a transport failure throws from execute.
    BackendApi.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendApi.ApiException("Mark done failed: HTTP ${resp.code}")
    }
}
