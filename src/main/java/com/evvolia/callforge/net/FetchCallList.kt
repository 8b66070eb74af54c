/*
 * Fetches one page of the call list on the IO dispatcher. It sends the stored device token as a
 * bearer header and decodes the reply through the shared BackendApi.execute helper.
 */
package com.evvolia.callforge.net

import android.content.Context
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** GET /api/v1/calls?page={page}. */
suspend fun listCalls(context: Context, page: Int): BackendApi.CallListResponse = withContext(Dispatchers.IO) {
  val s = SettingsRepository.get(context).current()
  BackendApi.requireConfigured(s.baseUrl, s.deviceToken)
  // toHttpUrl throws on a malformed base URL, and the page number is not range-checked: page 2
  // yields .../api/v1/calls?page=2.
  val url = "${s.baseUrl}/api/v1/calls".toHttpUrl().newBuilder()
    .addQueryParameter("page", page.toString())
    .build()
  val request = Request.Builder()
    .url(url)
    .header("Authorization", "Bearer ${s.deviceToken}")
    .get()
    .build()
  BackendApi.execute(request, BackendApi.CallListResponse.serializer())
}
