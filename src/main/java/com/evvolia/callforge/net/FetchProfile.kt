/*
 * Fetches the user's profile on the IO dispatcher. It returns null for missing settings, a non-2xx
 * status, an absent body or JSON that does not parse.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * GET /api/v1/my/profile. Null on any failure (including an unconfigured backend).
 */
internal suspend fun getProfile(context: Context): BackendApi.UserProfile? = withContext(Dispatchers.IO) {
  val s = SettingsRepository.get(context).current()
  // Blank settings short-circuit to null before a request is built.
  if (s.baseUrl.isBlank() || s.deviceToken.isBlank()) return@withContext null
  runCatching {
    // use closes the response on every path, including the null return for an unsuccessful status.
    BackendApi.client.newCall(
      Request.Builder()
        .url(s.baseUrl + "/api/v1/my/profile")
        .header("Authorization", "Bearer ${s.deviceToken}")
        .get().build(),
    ).execute().use { r ->
      if (!r.isSuccessful) null
      else BackendApi.json.decodeFromString(BackendApi.UserProfile.serializer(), r.body!!.string())
    }
  }.getOrNull()
}
