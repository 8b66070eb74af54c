package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Marks a reminder done. POST "/api/v1/my/reminders/{id}/done" with an empty body, authenticated by
 * device token. Closes the response without checking its status; throws on a missing base URL / token.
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
    // The status is never checked: a 4xx or 5xx reply looks like success to the caller, and only a
    // transport failure from execute throws.
    BackendApi.client.newCall(request).execute().close()
}
