package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Asks the backend a question. POSTs the JSON "{question}" body to "/api/v1/my/ask", authenticated
 * by the device token, over the long-timeout client. Returns the `answer` of the decoded response;
 * throws `ApiException` on a non-2xx response and via requireConfigured on a missing base URL / token.
 */
internal suspend fun ask(context: Context, question: String): String {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body = BackendApi.buildJsonBody { put("question", question) }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/ask")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()
    // use closes the response on every path, including the throw for a non-2xx status below.
    return BackendApi.longClient.newCall(request).execute().use { resp ->
        val text = resp.body?.string() ?: ""
        if (!resp.isSuccessful) {
            throw BackendApi.ApiException("HTTP ${resp.code}")
        }
        BackendApi.json.decodeFromString(BackendApi.AskResponse.serializer(), text).answer
    }
}
