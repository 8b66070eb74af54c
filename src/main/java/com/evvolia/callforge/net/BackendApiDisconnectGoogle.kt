/*
 * Asks the backend to drop the Google connection by sending an authenticated DELETE with no body
 * to the my/google endpoint.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.ApiException
import com.evvolia.callforge.net.BackendApi.client
import com.evvolia.callforge.net.BackendApi.requireConfigured
import okhttp3.Request

internal suspend fun disconnectGoogle(context: Context) {
    val s = SettingsRepository.get(context).current()
    requireConfigured(s.baseUrl, s.deviceToken)
    val req = Request.Builder().url("${s.baseUrl}/api/v1/my/google")
        .header("Authorization", "Bearer ${s.deviceToken}").delete().build()
    // Only the status is checked; a failure throws ApiException with the code, and use closes the
    // response before rethrowing.
    client.newCall(req).execute().use { r ->
        if (!r.isSuccessful) throw ApiException("Couldn't disconnect (HTTP ${r.code})")
    }
}
