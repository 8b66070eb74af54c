/*
 * Fetches one call by id with an authenticated GET and returns it decoded as CallDetail.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.CallDetail
import com.evvolia.callforge.net.BackendApi.execute
import com.evvolia.callforge.net.BackendApi.requireConfigured
import okhttp3.Request

internal suspend fun getCall(context: Context, callId: String): CallDetail {
    val s = SettingsRepository.get(context).current()
    requireConfigured(s.baseUrl, s.deviceToken)
    val req = Request.Builder().url("${s.baseUrl}/api/v1/calls/$callId")
        .header("Authorization", "Bearer ${s.deviceToken}").get().build()
    // Error handling and decoding of the response are left to execute; this function adds none of
    // its own.
    return execute(req, CallDetail.serializer())
}
