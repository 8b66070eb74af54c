package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request

/**
 * Approves a processed call's tasks. POSTs `{approved_task_ids, edits}` to
 * "/api/v1/calls/{id}/schedule": the ids the user said Yes to (the others are dropped) and, for
 * each task whose due date/time or owner the user changed, `{id, due_date, due_time, owner}`.
 * Returns how many were scheduled and, when they could not be delivered on (e.g. to a calendar),
 * why. Throws `ApiException` on a non-2xx response and via requireConfigured.
 */
internal suspend fun scheduleTasks(
    context: Context,
    callId: String,
    approved: List<String>,
    edits: List<BackendApi.DueEdit>,
): BackendApi.ScheduleResult {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body =
        BackendApi.buildJsonBody {
            put("approved_task_ids", JsonArray(approved.map { JsonPrimitive(it) }))
            // A null due date, time or owner is left out of its edit, meaning "unchanged".
            put("edits", BackendApi.json.encodeToJsonElement(ListSerializer(BackendApi.DueEdit.serializer()), edits))
        }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/calls/$callId/schedule")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()
    return BackendApi.execute(request, BackendApi.ScheduleResult.serializer())
}
