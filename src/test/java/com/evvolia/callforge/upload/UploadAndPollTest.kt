/*
 * Robolectric tests that run the call pipeline's workers directly through
 * TestListenableWorkerBuilder against the TestBackend rule: AcquireWorker and UploadWorker for a
 * call, then StatusPollWorker for what the server made of it. Calls are stored and read through
 * CallFixtures, and each test starts with reset() and a sign-in. uploaded() gives both workers the
 * same call_id input and returns the stored call, and poll() then needs that call's server id.
 */
package com.evvolia.callforge.upload

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.evvolia.callforge.R
import com.evvolia.callforge.acquisition.AcquireWorker
import com.evvolia.callforge.call.CallFixtures.add
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.get
import com.evvolia.callforge.call.CallFixtures.notificationTitled
import com.evvolia.callforge.call.CallFixtures.pendingCall
import com.evvolia.callforge.call.CallFixtures.repo
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.ui.TaskApprovalActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadAndPollTest {
    @get:Rule val backend = TestBackend()

    /** A consented call with an in-app recording, through acquisition and upload. */
    private fun uploaded(number: String): PendingCall = runBlocking {
        // 2048 bytes counting 0 to 255 over and over, since toByte wraps each index into a byte.
        val rec = File(context.filesDir, "rec-$number.m4a").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val call = add(pendingCall(number, state = PendingCallState.CONSENTED_AWAITING_AUDIO, recorderAudioPath = rec.path))
        val input = workDataOf("call_id" to call.id)
        // Acquisition runs before upload, each given the same call_id input; only the upload's
        // result is asserted.
        TestListenableWorkerBuilder<AcquireWorker>(context).setInputData(input).build().doWork()
        val result = TestListenableWorkerBuilder<UploadWorker>(context).setInputData(input).build().doWork()
        assertEquals(ListenableWorker.Result.success(), result)
        // A successful upload deletes the in-app recording and leaves the stored call in
        // UPLOADED_PROCESSING.
        assertFalse(rec.exists())
        get(call.id)!!.also { assertEquals(PendingCallState.UPLOADED_PROCESSING, it.state) }
    }

    /**
     * serverCallId!! fails at once if the upload stored no server id.
     */
    private fun poll(call: PendingCall) = runBlocking {
        TestListenableWorkerBuilder<StatusPollWorker>(context)
            .setInputData(workDataOf("pending_call_id" to call.id, "server_call_id" to call.serverCallId!!))
            .build().doWork()
    }

    @Test
    fun uploadReachesTheBackendAndThePollEndsInApprovalOrSummary() {
        reset()
        backend.signIn(context)

        // The seed extracts tasks for this number: the call awaits approval.
        val withTasks = uploaded("+919876543210")
        // One poll run is enough for the stored call to reach DONE.
        poll(withTasks)
        assertEquals(PendingCallState.DONE, get(withTasks.id)?.state)
        assertNotNull(notificationTitled(context.getString(R.string.approve_notif_title, withTasks.displayName)))
        // The approval case also starts TaskApprovalActivity.
        assertEquals(TaskApprovalActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)

        // No seed entry: nothing to approve, the summary is posted.
        val plain = uploaded("+919811122233")
        poll(plain)
        val summary = notificationTitled(context.getString(R.string.summary_title, plain.displayName))!!
        // The body, read from the android.text extra, must be the no-commitments message.
        assertEquals(context.getString(R.string.summary_no_commitments), summary.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun uploadIsRefusedWithoutConsentAndARejectionIsReported() {
        reset()
        backend.signIn(context)
        val audio = File(context.filesDir, "a.m4a").apply { writeBytes(ByteArray(16)) }
        val upload = { call: PendingCall ->
            runBlocking { TestListenableWorkerBuilder<UploadWorker>(context).setInputData(workDataOf("call_id" to call.id)).build().doWork() }
        }
        // A call left in pendingCall()'s default state, even with audio attached, ends in
        // failure() rather than a retry.
        assertEquals(ListenableWorker.Result.failure(), upload(add(pendingCall().copy(audioPath = audio.path))))

        // A 4xx from the backend (here a token it does not know) is final and shown to the user.
        runBlocking { repo.completeOnboarding(backend.baseUrl, "cf-unknown", "pixel-alex", "Alex", "alex@callforge.example", "{}") }
        val consented = add(pendingCall(state = PendingCallState.CONSENTED_AWAITING_AUDIO).copy(audioPath = audio.path))
        assertEquals(ListenableWorker.Result.failure(), upload(consented))
        // The error notification's title carries the call's display name.
        assertNotNull(notificationTitled(context.getString(R.string.error_title, consented.displayName)))
    }
}
