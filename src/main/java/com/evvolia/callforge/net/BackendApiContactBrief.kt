package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request
import java.net.URLEncoder

/**
 * GET "/api/v1/my/contacts/brief?number=<number>" with the number URL-encoded and the device token.
 * Throws when the base URL / token is missing or the call fails.
 */
internal suspend fun contactBrief(context: Context, number: String): BackendApi.ContactBrief {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    // Encoded so characters such as '+' stay part of the query value, e.g. "+15551234567" becomes
    // "%2B15551234567"; a space becomes '+'.
    val q = URLEncoder.encode(number, "UTF-8")
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/contacts/brief?number=$q")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .get()
            .build()
    return BackendApi.execute(request, BackendApi.ContactBrief.serializer())
}
