package com.evvolia.callforge.ui

import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Credential probe before the setup wizard: POSTs `{username, password}` to
 * "/api/v1/auth/login" on [serverUrl]. True only on a 2xx; any other answer or a failed request is
 * false, so a wrong password and an unreachable server look the same to the caller.
 */
internal fun OnboardingActivity.checkCredentials(serverUrl: String, email: String, password: String): Boolean =
    runCatching {
        val body = buildJsonObject {
            put("username", email)
            put("password", password)
        }
        BackendApi.client.newCall(post(serverUrl, "/api/v1/auth/login", body)).execute()
            .use { it.isSuccessful }
    }.getOrDefault(false)

/**
 * POSTs [body] to [serverUrl] + [path] (no device token yet) and returns the decoded JSON object.
 * A non-2xx answer throws with "HTTP <code>: " followed by the server's error text, which
 * finishWithGoogle inspects for the enrolment-code and rate-limit cases.
 */
internal suspend fun OnboardingActivity.postJson(serverUrl: String, path: String, body: JsonObject): JsonObject =
    withContext(Dispatchers.IO) {
        BackendApi.client.newCall(post(serverUrl, path, body)).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw BackendApi.ApiException(BackendApi.httpError(resp.code, text))
            }
            BackendApi.json.parseToJsonElement(text).jsonObject
        }
    }

/**
 * Asks the server to e-mail a login code ("/api/v1/auth/send-otp"). Returns the server's
 * `message`, else [fallback]; "HTTP <code>: …" on a refusal and "error" when the request fails.
 */
internal fun OnboardingActivity.sendOtpMessage(email: String, fallback: String): String =
    emailMessage("/api/v1/auth/send-otp", email, fallback) ?: "error"

/**
 * Asks the server to e-mail a password-reset link ("/api/v1/auth/forgot-password"). Returns the
 * server's `message`, else [fallback]; "HTTP <code>: …" on a refusal and "unknown" when the request
 * fails.
 */
internal fun OnboardingActivity.resetPasswordMessage(email: String, fallback: String): String =
    emailMessage("/api/v1/auth/forgot-password", email, fallback) ?: "unknown"

/** POSTs `{email}` to [path]; null when the request itself fails. */
private fun OnboardingActivity.emailMessage(path: String, email: String, fallback: String): String? =
    runCatching {
        val request = post(serverUrl(), path, buildJsonObject { put("email", email) })
        BackendApi.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) return@use BackendApi.httpError(resp.code, text)
            runCatching {
                BackendApi.json.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.content
            }.getOrNull()?.takeIf { it.isNotBlank() } ?: fallback
        }
    }.getOrNull()

private fun post(serverUrl: String, path: String, body: JsonObject): Request =
    Request.Builder()
        .url("${serverUrl.trimEnd('/')}$path")
        .post(body.toString().toRequestBody("application/json".toMediaType()))
        .build()
