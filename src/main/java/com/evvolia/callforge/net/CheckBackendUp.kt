package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * GET {baseUrl}/healthz through the ping client. False when no base URL is set
 * or the request fails.
 */
internal suspend fun isBackendUp(context: Context): Boolean = withContext(Dispatchers.IO) {
  val baseUrl = SettingsRepository.get(context).current().baseUrl
  // Only the base URL matters here; the health check sends no token.
  if (baseUrl.isBlank()) return@withContext false
  try {
    val req = Request.Builder().url("$baseUrl/healthz").get().build()
    // Any non-2xx answer counts as down, and use closes the response either way.
    BackendApi.pingClient.newCall(req).execute().use { it.isSuccessful }
  } catch (_: Exception) {
    false
  }
}
