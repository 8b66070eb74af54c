/*
 * Loads the user's notes from the stored base URL, sending the device token as a bearer header.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /api/v1/my/notes. */
suspend fun listNotes(context: Context): BackendApi.NotesResponse = withContext(Dispatchers.IO) {
  val s = SettingsRepository.get(context).current()
  BackendApi.requireConfigured(s.baseUrl, s.deviceToken)
  val request = Request.Builder()
    .url("${s.baseUrl}/api/v1/my/notes")
    .header("Authorization", "Bearer ${s.deviceToken}")
    .get()
    .build()
  // The reply is decoded as NotesResponse by the shared helper, and anything it throws propagates
  // because there is no local catch.
  BackendApi.execute(request, BackendApi.NotesResponse.serializer())
}
