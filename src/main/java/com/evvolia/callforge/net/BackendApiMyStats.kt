package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Counts for the home screen: open tasks and calls waiting for review. GET "/api/v1/my/stats" with
 * the device token. Being the cheapest authenticated request, it is also the doctor's sign-in
 * probe, which reads "HTTP 401" / "HTTP 403" out of the `ApiException` a rejected token gives.
 */
internal suspend fun myStats(context: Context): BackendApi.Stats {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/stats")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .get()
            .build()
    return BackendApi.execute(request, BackendApi.Stats.serializer())
}
