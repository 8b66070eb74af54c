package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.client
import com.evvolia.callforge.net.BackendApi.requireConfigured
import okhttp3.Request

internal suspend fun deleteNote(context: Context, id: String) {
    val s = SettingsRepository.get(context).current()
    requireConfigured(s.baseUrl, s.deviceToken)
    val req = Request.Builder().url("${s.baseUrl}/api/v1/my/notes/$id")
        .header("Authorization", "Bearer ${s.deviceToken}").delete().build()
    // Returns normally for any HTTP status; close() releases the connection since the body is
    // unused.
    client.newCall(req).execute().close()
}
