package com.evvolia.callforge.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

// Dedicated DataStore file for pending calls.
private val Context.pendingCallsDataStore: DataStore<Preferences> by preferencesDataStore(name = "callforge_pending_calls")

/**
 * Persists the queue of [PendingCall]s in Preferences DataStore as a JSON blob. When calls are
 * added or updated, calls older than [RETENTION_DAYS] that are no longer awaiting consent or
 * audio are pruned, and at most [MAX_CALLS] of the newest calls are kept.
 */
class PendingCallStore(private val context: Context) {

    private val json = Json {
        // Unknown fields are skipped rather than failing the decode, which would otherwise make
        // the whole queue read as empty.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val listSerializer: KSerializer<List<PendingCall>> = ListSerializer(PendingCall.serializer())

    private val key = stringPreferencesKey("pending_calls_json")

    val callsFlow: Flow<List<PendingCall>> =
        context.pendingCallsDataStore.data
            .map { prefs -> decode(prefs[key]) }

    /** Calls still awaiting consent or audio, newest first. */
    val undecidedFlow: Flow<List<PendingCall>> =
        callsFlow.map { all ->
            all.filter {
                it.state == PendingCallState.AWAITING_CONSENT ||
                    it.state == PendingCallState.CONSENTED_AWAITING_AUDIO
            }.sortedByDescending { it.callEndedAtMillis }
        }

    suspend fun all(): List<PendingCall> = callsFlow.first()

    suspend fun get(id: String): PendingCall? = all().firstOrNull { it.id == id }

    /** Calls that the user has consented to but are still waiting for their audio to appear. */
    suspend fun awaitingAudio(): List<PendingCall> =
        all().filter { it.state == PendingCallState.CONSENTED_AWAITING_AUDIO }

    suspend fun add(call: PendingCall) {
        context.pendingCallsDataStore.edit { prefs ->
            val current = decode(prefs[key])
            // Dropping any entry with the same id first keeps ids unique and moves the replacement
            // into the list.
            val updated = (current.filterNot { it.id == call.id } + call)
            prefs[key] = json.encodeToString(listSerializer, prune(updated))
        }
    }

    /** Applies [transform] to the call with [id], if present. Returns the updated call, or null. */
    suspend fun update(id: String, transform: (PendingCall) -> PendingCall): PendingCall? {
        var updated: PendingCall? = null
        // If no call has this id, the list is still rewritten and pruned, and null is returned.
        context.pendingCallsDataStore.edit { prefs ->
            val current = decode(prefs[key])
            val mapped =
                current.map { call ->
                    if (call.id == id) {
                        transform(call).also { updated = it }
                    } else {
                        call
                    }
                }
            prefs[key] = json.encodeToString(listSerializer, prune(mapped))
        }
        return updated
    }

    suspend fun remove(id: String) {
        context.pendingCallsDataStore.edit { prefs ->
            val current = decode(prefs[key])
            // This path does not prune.
            prefs[key] = json.encodeToString(listSerializer, current.filterNot { it.id == id })
        }
    }

    /**
     * A blob that fails to parse reads as an empty list, so the next add or update overwrites it
     * with only the new data.
     */
    private fun decode(raw: String?): List<PendingCall> {
        if (raw.isNullOrEmpty()) return emptyList()
        return runCatching { json.decodeFromString(listSerializer, raw) }.getOrElse { emptyList() }
    }

    private fun prune(calls: List<PendingCall>): List<PendingCall> {
        val cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(RETENTION_DAYS)
        return calls
            .filter { call ->
                val final =
                    call.state != PendingCallState.AWAITING_CONSENT &&
                        call.state != PendingCallState.CONSENTED_AWAITING_AUDIO
                // Undecided calls are never dropped for age, but the MAX_CALLS cap below still
                // applies to them. The cutoff is now minus 604,800,000 ms.
                !(final && call.callEndedAtMillis < cutoff)
            }
            .sortedByDescending { it.callEndedAtMillis }
            .take(MAX_CALLS)
    }

    /** Directory for per-call audio files, created if missing. */
    fun audioDir(): File = File(context.filesDir, "audio").also { it.mkdirs() }

    companion object {
        private const val RETENTION_DAYS = 7L
        private const val MAX_CALLS = 200

        @Volatile private var instance: PendingCallStore? = null

        fun get(context: Context): PendingCallStore =
            instance
                ?: synchronized(this) {
                    // Holding the application context keeps the singleton from retaining an
                    // Activity.
                    instance ?: PendingCallStore(context.applicationContext).also {
                        instance = it
                    }
                }
    }
}
