package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.ApiException
import com.evvolia.callforge.net.BackendApi.client
import com.evvolia.callforge.net.BackendApi.requireConfigured
import okhttp3.Request

internal suspend fun deleteNote(context: Context, id: String) {
    val s = SettingsRepository.get(context).current()
    requireConfigured(s.baseUrl, s.deviceToken)
    val req = Request.Builder().url("${s.baseUrl}/api/v1/my/notes/$id")
        .header("Authorization", "Bearer ${s.deviceToken}").delete().build()
    // Any non-2xx status becomes an ApiException carrying the code; use closes the response before
    // it propagates.
    client.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw ApiException("Couldn't delete (HTTP ${r.code})")
    }
}
