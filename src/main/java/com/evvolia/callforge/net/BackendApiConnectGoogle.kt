package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Sends the OAuth serverAuthCode to the backend. POST "/api/v1/my/google/connect" with the JSON
 * "{auth_code}" body, authenticated by the device token. A non-2xx response is reported as an
 * exception carrying up to 200 characters of the response body.
 */
internal suspend fun connectGoogle(context: Context, authCode: String) {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body = BackendApi.buildJsonBody { put("auth_code", authCode) }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/google/connect")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()
    // use closes the response on both paths; a successful response's body is never read.
    BackendApi.client.newCall(request).execute().use { resp ->
        if (!resp.isSuccessful) {
            // The whole body is read, then cut to 200 characters; a missing or blank body falls
            // back to the message with only the status code.
            val detail = resp.body?.string()?.take(200).orEmpty()
            throw BackendApi.ApiException(
                if (detail.isNotBlank()) "Google connect failed: HTTP ${resp.code} — $detail"
                else "Google connect failed: HTTP ${resp.code}"
            )
        }
    }
}
