package com.evvolia.callforge.call

import android.provider.CallLog
import com.evvolia.callforge.call.CallFixtures.callLog
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.repo
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.call.CallFixtures.store
import com.evvolia.callforge.data.BusinessContact
import com.evvolia.callforge.data.PromptScope
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallEndHandlerTest {

    private fun recording() = File(context.filesDir, "rec-${System.nanoTime()}.m4a").apply { writeBytes(ByteArray(64)) }

    @Test
    fun filtersDropShortOutOfScopeDuplicateAndPausedCalls() = runBlocking {
        // Short and unrecorded: dropped. The same call with a recording passes the length filter.
        reset(minCallSeconds = 25)
        callLog("+919800000002", null, CallLog.Calls.INCOMING_TYPE, 10)
        CallEndHandler.onCallEnded(context, null)
        assertTrue(store.all().isEmpty())
        CallEndHandler.onCallEnded(context, recording().path)
        assertEquals(1, store.all().size)

        // Same number and end time again: a duplicate, dropped with its recording.
        val dup = recording()
        CallEndHandler.onCallEnded(context, dup.path)
        assertEquals(1, store.all().size)
        assertFalse(dup.exists())

        // Business-only scope: a number outside the business contacts is dropped, one inside
        // (however formatted) is kept.
        reset(scope = PromptScope.BUSINESS_ONLY)
        callLog("+91 98000 00003", "Bob", CallLog.Calls.OUTGOING_TYPE, 120)
        CallEndHandler.onCallEnded(context, null)
        assertTrue(store.all().isEmpty())
        repo.setBusinessContacts(listOf(BusinessContact("Bob", "9800000003")))
        CallEndHandler.onCallEnded(context, null)
        assertEquals("outgoing", store.all().single().direction)

        // Paused from the tile: nothing at all, and the recording is deleted.
        reset(paused = true)
        callLog("+919800000004", "Cara", CallLog.Calls.INCOMING_TYPE, 300)
        val rec = recording()
        CallEndHandler.onCallEnded(context, rec.path)
        assertTrue(store.all().isEmpty())
        assertFalse(rec.exists())
    }
}
