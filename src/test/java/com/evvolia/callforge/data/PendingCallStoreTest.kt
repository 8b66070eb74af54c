/*
 * Exercises PendingCallStore through its suspend API on a Robolectric context. The tests check
 * that re-adding an id replaces the earlier entry, that undecided calls list newest first, that
 * pruning works by age and by count, and that a stored value which does not parse is recovered
 * from. The store is fetched anew through PendingCallStore.get on every use.
 */
package com.evvolia.callforge.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PendingCallStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored field, so every use calls PendingCallStore.get(context) again.
     */
    private val store get() = PendingCallStore.get(context)
    /**
     * One timestamp for the whole test, so end times derived from it keep a fixed order.
     */
    private val now = System.currentTimeMillis()
    /**
     * One day in milliseconds: 24 × 3600 × 1000.
     */
    private val day = 86_400_000L

    /**
     * Builds a 60-second call ending at endedAt. Only the id, end time and state vary, so ordering
     * and pruning depend on those alone.
     */
    private fun call(id: String, endedAt: Long = now, state: PendingCallState = PendingCallState.AWAITING_CONSENT) =
        PendingCall(id, "+15550001", null, "incoming", endedAt - 60_000, endedAt, 60, state)

    @Test
    fun addUpdateRemoveAndUndecidedOrder() = runBlocking {
        store.add(call("a", now - 1000))
        store.add(call("b", now))
        // Adding "a" again with a contact name replaces the first entry: two ids remain, and the
        // new name reads back through displayName.
        store.add(call("a", now - 1000).copy(contactName = "Ann"))
        // Undecided calls list newest end first: "b" ended at now and "a" 1000 ms earlier.
        assertEquals(listOf("b", "a"), store.undecidedFlow.first().map { it.id })
        assertEquals("Ann", store.get("a")!!.displayName)

        // update returns the changed call, or null for an unknown id. Once "a" leaves
        // AWAITING_CONSENT, it is the only call awaiting audio.
        val updated = store.update("a") { it.copy(state = PendingCallState.CONSENTED_AWAITING_AUDIO) }
        assertEquals(PendingCallState.CONSENTED_AWAITING_AUDIO, updated!!.state)
        assertEquals(listOf("a"), store.awaitingAudio().map { it.id })
        assertNull(store.update("missing") { it })

        store.remove("b")
        assertEquals(listOf("a"), store.all().map { it.id })
    }

    @Test
    fun pruneDropsOldDecidedCallsAndCapsAt200() = runBlocking {
        // Both calls ended eight days ago, but only the DONE one is dropped, so a call still
        // awaiting consent survives the age cut.
        store.add(call("old-done", now - 8 * day, PendingCallState.DONE))
        store.add(call("old-waiting", now - 8 * day))
        assertEquals(setOf("old-waiting"), store.all().map { it.id }.toSet())

        // c0 ends at now and each later index ends 1 s earlier, so c204 is the oldest. With
        // old-waiting that makes 206 calls, and the cap of 200 removes six.
        for (i in 0 until 205) store.add(call("c$i", now - i * 1000L))
        val all = store.all()
        assertEquals(200, all.size)
        // The newest are kept: the oldest five and the 8-day-old call fall off.
        assertEquals("c0", all.first().id)
        // all() lists newest first, so the list ends at c199.
        assertEquals("c199", all.last().id)
    }

    @Test
    fun unreadableBlobReadsAsEmptyAndIsOverwritten() = runBlocking {
        // A blob that is not a call list, written where the store reads before it first opens.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        // A separate DataStore on a cache file. Its scope is cancelled once the edit completes,
        // and the file is then copied onto the path the store reads.
        val other = PreferenceDataStoreFactory.create(scope = scope) { File(context.cacheDir, "blob.preferences_pb") }
        // The value stops mid-object, so it cannot parse as a call list.
        other.edit { it[stringPreferencesKey("pending_calls_json")] = "[{\"id\": 42" }
        scope.cancel()
        File(context.cacheDir, "blob.preferences_pb")
            .copyTo(File(context.filesDir, "datastore/callforge_pending_calls.preferences_pb"))
        // The unreadable value reads as an empty list rather than throwing, and the next add
        // writes over it.
        assertEquals(emptyList<PendingCall>(), store.all())
        store.add(call("x"))
        assertEquals(listOf("x"), store.all().map { it.id })
    }
}
