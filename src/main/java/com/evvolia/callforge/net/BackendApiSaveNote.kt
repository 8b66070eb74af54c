package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import okhttp3.Request

/**
 * Saves a note. POSTs `{text, title?, call_id?}` to "/api/v1/my/notes" with the device token and
 * returns the stored note. A null title or call id leaves its key out; a call id ties the note to
 * the call it was written about.
 */
internal suspend fun saveNote(context: Context, text: String, title: String?, callId: String?): BackendApi.Note {
    val settings = SettingsRepository.get(context).current()
    BackendApi.requireConfigured(settings.baseUrl, settings.deviceToken)
    val body =
        BackendApi.buildJsonBody {
            put("text", text)
            if (title != null) put("title", title)
            if (callId != null) put("call_id", callId)
        }
    val request =
        Request.Builder()
            .url("${settings.baseUrl}/api/v1/my/notes")
            .header("Authorization", "Bearer ${settings.deviceToken}")
            .post(body)
            .build()
    return BackendApi.execute(request, BackendApi.Note.serializer())
}
