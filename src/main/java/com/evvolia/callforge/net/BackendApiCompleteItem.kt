package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Marks a reminder done. POST "/api/v1/my/reminders/{id}/done" with an empty body, authenticated by
 * device token. A non-2xx response throws `ApiException`; throws on a missing base URL / token.
 */
internal suspend fun completeItem(context: Context, id: String) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/reminders/$id/done")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post("".toRequestBody("application/json".toMediaType()))
            .build()
    // use closes the response even when the status check throws; a transport failure throws from
    // execute.
    BackendApi.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) throw BackendApi.ApiException("Mark done failed: HTTP ${resp.code}")
    }
}
