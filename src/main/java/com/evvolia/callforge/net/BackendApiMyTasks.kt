package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * The user's open call tasks. GET "/api/v1/my/tasks" with the device token; tasks of every owner
 * ("me", "other_party", "team") come back, so callers filter. Throws `ApiException` on a non-2xx
 * response and via requireConfigured on a missing base URL / token.
 */
internal suspend fun myTasks(context: Context): BackendApi.TasksResponse {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/tasks")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .get()
            .build()
    return BackendApi.execute(request, BackendApi.TasksResponse.serializer())
}
