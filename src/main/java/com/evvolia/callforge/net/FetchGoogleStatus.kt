/*
 * Reads the user's Google connection state using the stored bearer token, and turns each failure
 * into a null result instead of an exception.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * GET /api/v1/my/google/status — the user's Google connection state. Null on
 * any failure (including an unconfigured backend).
 */
internal suspend fun googleStatus(context: Context): BackendApi.GoogleStatus? = withContext(Dispatchers.IO) {
  val s = SettingsRepository.get(context).current()
  // A blank base URL or token returns null before any network call is made.
  if (s.baseUrl.isBlank() || s.deviceToken.isBlank()) return@withContext null
  // runCatching also catches a missing body, because r.body!! throws inside it, and JSON decode
  // errors; a non-2xx status yields null as well.
  runCatching {
    BackendApi.client.newCall(
      Request.Builder()
        .url(s.baseUrl + "/api/v1/my/google/status")
        .header("Authorization", "Bearer ${s.deviceToken}")
        .get().build(),
    ).execute().use { r ->
      if (!r.isSuccessful) null
      else BackendApi.json.decodeFromString(BackendApi.GoogleStatus.serializer(), r.body!!.string())
    }
  }.getOrNull()
}
