/*
 * Loads the user's reminders on the IO dispatcher, sending the stored device token as a bearer
 * header.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/v1/my/reminders. */
suspend fun listItems(context: Context): BackendApi.ItemsResponse = withContext(Dispatchers.IO) {
  val s = SettingsRepository.get(context).current()
  // No catch wraps this function, so anything requireConfigured or execute throws reaches the
  // caller rather than becoming null.
  BackendApi.requireConfigured(s.baseUrl, s.deviceToken)
  val request = Request.Builder()
    .url("${s.baseUrl}/api/v1/my/reminders")
    .header("Authorization", "Bearer ${s.deviceToken}")
    .get()
    .build()
  BackendApi.execute(request, BackendApi.ItemsResponse.serializer())
}
