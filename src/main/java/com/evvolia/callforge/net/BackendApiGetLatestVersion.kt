/*
 * Looks up the newest published app version without an Authorization header, returning null
 * instead of throwing whenever no version can be read.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi.AppVersion
import com.evvolia.callforge.net.BackendApi.client
import com.evvolia.callforge.net.BackendApi.json
import okhttp3.Request

internal suspend fun getLatestVersion(context: Context): AppVersion? {
    val s = SettingsRepository.get(context).current()
    // A blank base URL returns null before any request, and unlike the other calls the device
    // token is never checked.
    if (s.baseUrl.isBlank()) return null
    // Any failure (network or parsing) yields null
    return runCatching {
        val req = Request.Builder().url("${s.baseUrl}/api/v1/app/latest").get().build()
        client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return@runCatching null
            json.decodeFromString(AppVersion.serializer(), r.body!!.string())
        }
    }.getOrNull()
}
