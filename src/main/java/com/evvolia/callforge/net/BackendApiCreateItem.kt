/*
 * Posts a new personal item to the reminders endpoint, using the base URL and device token from
 * settings, and returns the server's reply decoded as a PersonalItem. requireConfigured runs
 * before any request is built.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.PersonalItem
import com.evvolia.callforge.net.BackendApi.buildJsonBody
import com.evvolia.callforge.net.BackendApi.execute
import com.evvolia.callforge.net.BackendApi.requireConfigured
import okhttp3.Request

internal suspend fun createItem(context: Context, kind: String, title: String, note: String?, dueAtIso: String?): BackendApi.PersonalItem {
    val s = SettingsRepository.get(context).current()
    requireConfigured(s.baseUrl, s.deviceToken)
    val body = buildJsonBody {
        put("kind", kind)
        put("title", title)
        // A null note or due date means that key is never put, so it is left out of the JSON body.
        if (note != null) put("note", note)
        if (dueAtIso != null) put("due_at", dueAtIso)
    }
    val req = Request.Builder().url("${s.baseUrl}/api/v1/my/reminders")
        .header("Authorization", "Bearer ${s.deviceToken}").post(body).build()
    return execute(req, PersonalItem.serializer())
}
