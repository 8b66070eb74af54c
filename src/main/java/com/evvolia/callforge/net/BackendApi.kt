package com.evvolia.callforge.net

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The app's client of its CallForge backend. Every request goes to the base URL and device token
 * from the settings; the requests themselves live one to a file beside this one (BackendApiAsk.kt,
 * FetchCallList.kt, …) and are joined here as members that run on the IO dispatcher, so callers
 * may call them from the main thread. The response types are nested here, with the backend's
 * snake_case names and defaults so that a missing field still decodes.
 */
object BackendApi {

    /** Shared client for ordinary requests. */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** For the assistant, whose answer can take a while to compose. */
    val longClient: OkHttpClient by lazy {
        client.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** For the health check: an unreachable server must answer "down" quickly. */
    val pingClient: OkHttpClient by lazy {
        client.newBuilder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .callTimeout(8, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Unknown keys are skipped, a null for a field with a default takes the default, and null
     * values are left out of what is encoded.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    private val JSON_MEDIA = "application/json".toMediaType()

    /** A failed backend request; the message carries "HTTP <code>" when the server answered. */
    class ApiException(message: String) : Exception(message)

    /** Throws when no backend is set up yet, before any request is built. */
    fun requireConfigured(baseUrl: String, token: String) {
        if (baseUrl.isBlank() || token.isBlank()) {
            throw ApiException("Backend not configured: set the server URL and device token in Settings")
        }
    }

    /** A JSON object request body, e.g. `buildJsonBody { put("question", q) }`. */
    fun buildJsonBody(builder: JsonObjectBuilder.() -> Unit): RequestBody =
        buildJsonObject(builder).toString().toRequestBody(JSON_MEDIA)

    /**
     * Runs [request] on the shared client and decodes a 2xx body with [serializer]. Any other
     * status throws ApiException("HTTP <code>: <the server's error text>").
     */
    suspend fun <T> execute(request: Request, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw ApiException(httpError(resp.code, text))
            json.decodeFromString(serializer, text)
        }
    }

    /** "HTTP 404", followed by the `error`/`detail` of a JSON body or the first 200 characters. */
    internal fun httpError(code: Int, body: String): String {
        val detail = runCatching {
            val obj = json.parseToJsonElement(body) as JsonObject
            ((obj["error"] ?: obj["detail"]) as JsonPrimitive).content
        }.getOrElse { body.take(200) }.trim()
        return if (detail.isNotEmpty()) "HTTP $code: $detail" else "HTTP $code"
    }

    // ---- Requests (one file each in this package) ---------------------------------------------
    // OkHttp's execute blocks, so the requests whose file does not switch to the IO dispatcher
    // itself are run there.

    suspend fun isBackendUp(context: Context): Boolean =
        com.evvolia.callforge.net.isBackendUp(context)

    suspend fun listCalls(context: Context, page: Int): CallListResponse =
        com.evvolia.callforge.net.listCalls(context, page)

    suspend fun getCall(context: Context, callId: String): CallDetail =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.getCall(context, callId) }

    suspend fun deleteCall(context: Context, callId: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.deleteCall(context, callId) }

    suspend fun scheduleTasks(context: Context, callId: String, approved: List<String>, edits: List<DueEdit>): ScheduleResult =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.scheduleTasks(context, callId, approved, edits) }

    suspend fun myTasks(context: Context): TasksResponse =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.myTasks(context) }

    suspend fun completeTask(context: Context, id: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.completeTask(context, id) }

    suspend fun myStats(context: Context): Stats =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.myStats(context) }

    suspend fun listItems(context: Context): ItemsResponse =
        com.evvolia.callforge.net.listItems(context)

    suspend fun createItem(context: Context, kind: String, title: String, note: String?, dueAtIso: String?): PersonalItem =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.createItem(context, kind, title, note, dueAtIso) }

    suspend fun completeItem(context: Context, id: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.completeItem(context, id) }

    suspend fun listNotes(context: Context): NotesResponse =
        com.evvolia.callforge.net.listNotes(context)

    suspend fun saveNote(context: Context, text: String, title: String?, callId: String?): Note =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.saveNote(context, text, title, callId) }

    suspend fun deleteNote(context: Context, id: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.deleteNote(context, id) }

    suspend fun ask(context: Context, question: String): String =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.ask(context, question) }

    suspend fun contactBrief(context: Context, number: String): ContactBrief =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.contactBrief(context, number) }

    suspend fun getProfile(context: Context): UserProfile? =
        com.evvolia.callforge.net.getProfile(context)

    /** Saves the Slack user id to the account profile. */
    suspend fun updateProfile(context: Context, slackUserId: String?) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.updateProfile(context, slackUserId) }

    suspend fun updateName(context: Context, name: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.updateName(context, name) }

    suspend fun checkPassword(context: Context, username: String, password: String): Boolean =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.checkPassword(context, username, password) }

    suspend fun setPassword(context: Context, current: String, newPassword: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.setPassword(context, current, newPassword) }

    suspend fun googleStatus(context: Context): GoogleStatus? =
        com.evvolia.callforge.net.googleStatus(context)

    suspend fun connectGoogle(context: Context, authCode: String) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.connectGoogle(context, authCode) }

    suspend fun disconnectGoogle(context: Context) =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.disconnectGoogle(context) }

    suspend fun getLatestVersion(context: Context): AppVersion? =
        withContext(Dispatchers.IO) { com.evvolia.callforge.net.getLatestVersion(context) }

    // ---- Wire types ---------------------------------------------------------------------------

    /** Statuses of a call still on its way through transcription and extraction. */
    private val PROCESSING = setOf("UPLOADED", "TRANSCRIBING", "EXTRACTING", "ROUTING")

    /** One row of the calls list. */
    @Serializable
    data class CallSummary(
        val id: String,
        @SerialName("contact_name") val contactName: String? = null,
        @SerialName("phone_number") val phoneNumber: String? = null,
        val direction: String? = null,
        @SerialName("duration_seconds") val durationSeconds: Long? = null,
        @SerialName("call_ended_at") val callEndedAt: String? = null,
        val status: String = "",
        @SerialName("commitment_count") val commitmentCount: Int = 0,
        @SerialName("teams_pinged") val teamsPinged: List<String> = emptyList(),
        val languages: List<String> = emptyList(),
    ) {
        /** Contact name, else the number, else "Unknown". */
        val displayName: String get() = displayNameOf(contactName, phoneNumber)
        val isProcessing: Boolean get() = status in PROCESSING
    }

    /** GET /api/v1/calls: one page of calls, newest first, and the count of all of them. */
    @Serializable
    data class CallListResponse(
        val items: List<CallSummary> = emptyList(),
        val total: Int = 0,
    )

    /** GET /api/v1/calls/{id}: the call, its extraction once there is one, and its commitments. */
    @Serializable
    data class CallDetail(
        val id: String,
        @SerialName("contact_name") val contactName: String? = null,
        @SerialName("phone_number") val phoneNumber: String? = null,
        val direction: String? = null,
        @SerialName("duration_seconds") val durationSeconds: Long? = null,
        @SerialName("call_ended_at") val callEndedAt: String? = null,
        val status: String = "",
        /** Why processing failed, for a FAILED call. */
        val error: String? = null,
        val extraction: Extraction? = null,
        val commitments: List<Commitment> = emptyList(),
    ) {
        val displayName: String get() = displayNameOf(contactName, phoneNumber)
        val isProcessing: Boolean get() = status in PROCESSING
    }

    /** What the backend made of a call's transcript. */
    @Serializable
    data class Extraction(
        @SerialName("call_summary") val callSummary: String? = null,
        @SerialName("key_points") val keyPoints: List<String> = emptyList(),
        @SerialName("languages_detected") val languagesDetected: List<String> = emptyList(),
        val sentiment: String? = null,
    )

    /**
     * A task extracted from a call. [owner] is "me", "other_party" or "team"; [routes] (wire name
     * "route") holds "reminder", "team_notify" and "crm_log".
     */
    @Serializable
    data class Commitment(
        val id: String,
        val type: String? = null,
        val description: String? = null,
        val owner: String? = null,
        @SerialName("assignee_team") val assigneeTeam: String? = null,
        @SerialName("route") val routes: List<String> = emptyList(),
        @SerialName("due_date") val dueDate: String? = null,
        @SerialName("due_time") val dueTime: String? = null,
        val verbatim: String? = null,
        val confidence: Double? = null,
        val state: String? = null,
    )

    /**
     * An approved call task, or a personal item projected into the same shape. [dueDate] is
     * yyyy-MM-dd and [dueTime] HH:mm; [state] is "open" or "done".
     */
    @Serializable
    data class TaskItem(
        val id: String,
        @SerialName("call_id") val callId: String = "",
        val type: String? = null,
        val description: String? = null,
        @SerialName("due_date") val dueDate: String? = null,
        @SerialName("due_time") val dueTime: String? = null,
        val priority: String? = null,
        val status: String? = null,
        @SerialName("contact_name") val contactName: String? = null,
        @SerialName("customer_mood") val customerMood: String? = null,
        @SerialName("phone_number") val phoneNumber: String? = null,
        val owner: String? = null,
        val state: String? = null,
        @SerialName("call_ended_at") val callEndedAt: String? = null,
    )

    /** GET /api/v1/my/tasks: the open tasks from approved calls. */
    @Serializable
    data class TasksResponse(val items: List<TaskItem> = emptyList())

    /** A reminder or schedule of the user's own; [dueAt] is ISO-8601 with offset. */
    @Serializable
    data class PersonalItem(
        val id: String,
        val kind: String = "reminder",
        val title: String = "",
        val note: String? = null,
        @SerialName("due_at") val dueAt: String? = null,
    )

    /** GET /api/v1/my/reminders. */
    @Serializable
    data class ItemsResponse(val items: List<PersonalItem> = emptyList())

    @Serializable
    data class Note(
        val id: String,
        val title: String? = null,
        val text: String = "",
        @SerialName("created_at") val createdAt: String? = null,
    )

    /** GET /api/v1/my/notes, newest first. */
    @Serializable
    data class NotesResponse(val items: List<Note> = emptyList())

    /** GET /api/v1/my/stats: open tasks, and calls waiting for the user's review. */
    @Serializable
    data class Stats(
        @SerialName("tasks_open") val tasksOpen: Int = 0,
        @SerialName("needs_action") val needsAction: Int = 0,
    )

    /** What is open between the user and one phone number, for the pre-call brief. */
    @Serializable
    data class ContactBrief(
        val known: Boolean = false,
        @SerialName("contact_name") val contactName: String? = null,
        @SerialName("my_open") val myOpen: List<TaskItem> = emptyList(),
        @SerialName("their_open") val theirOpen: List<TaskItem> = emptyList(),
    )

    /** GET /api/v1/app/latest: the newest build and where to download it. */
    @Serializable
    data class AppVersion(
        @SerialName("version_code") val versionCode: Long,
        @SerialName("version_name") val versionName: String = "",
        val url: String = "",
        val notes: String = "",
    )

    @Serializable
    data class GoogleStatus(
        val connected: Boolean = false,
        val email: String? = null,
    )

    @Serializable
    data class UserProfile(
        @SerialName("slack_user_id") val slackUserId: String? = null,
    )

    @Serializable
    data class AskResponse(val answer: String = "")

    /** A task's due date/time or owner as the user edited it before approving. */
    @Serializable
    data class DueEdit(
        val id: String,
        @SerialName("due_date") val dueDate: String?,
        @SerialName("due_time") val dueTime: String?,
        val owner: String?,
    )

    /** POST /api/v1/calls/{id}/schedule: how many tasks were scheduled, and a delivery problem if any. */
    @Serializable
    data class ScheduleResult(
        val scheduled: Int = 0,
        @SerialName("delivery_error") val deliveryError: String? = null,
    )

    private fun displayNameOf(contactName: String?, phoneNumber: String?): String =
        contactName?.takeIf { it.isNotBlank() } ?: phoneNumber?.takeIf { it.isNotBlank() } ?: "Unknown"
}

/**
 * Lets the request files in this package write `put("key", "value")` inside [BackendApi.buildJsonBody]
 * without importing kotlinx's extension of the same name.
 */
internal fun JsonObjectBuilder.put(key: String, value: String?): JsonElement? = put(key, JsonPrimitive(value))
