/*
 * Drives AcquireWorker directly for one pending call and checks where its audio comes from: a
 * recorder file in a watched folder when strategyA is on, otherwise the call's own in-app
 * recording, and the share notification when neither exists. Each test starts from
 * CallFixtures.reset, adds a call in CONSENTED_AWAITING_AUDIO, runs the worker, then reads the
 * stored call back for its new state and audioPath.
 */
package com.evvolia.callforge.acquisition

import android.app.Notification
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.evvolia.callforge.R
import com.evvolia.callforge.call.CallFixtures.add
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.get
import com.evvolia.callforge.call.CallFixtures.notificationTitled
import com.evvolia.callforge.call.CallFixtures.pendingCall
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.call.CallFixtures.workState
import com.evvolia.callforge.model.PendingCallState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class AcquireWorkerTest {

    /**
     * Runs doWork to completion with the call id as the "call_id" input, so the result and the
     * store can be checked as soon as it returns.
     */
    private fun acquire(callId: String): ListenableWorker.Result = runBlocking {
        TestListenableWorkerBuilder<AcquireWorker>(context)
            .setInputData(workDataOf("call_id" to callId)).build().doWork()
    }

    @Test
    fun findsTheRecorderFileInAWatchedFolder() {
        val dir = File(context.filesDir, "Recordings/Call").apply { mkdirs() }
        reset(strategyA = true, watchedDirs = listOf("${dir.path}/*"))
        // Shared storage exists (the all-files grant is checked against it).
        ShadowEnvironment.addExternalDir("emulated/0")
        val call = add(pendingCall(state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        // Varying bytes, so the comparison below tells this file apart from older.m4a and from an
        // empty copy.
        val bytes = ByteArray(512) { it.toByte() }
        // Modified 4 s after the call ended, close enough to be matched to it, unlike the file 600
        // s earlier below.
        File(dir, "Asha_call.m4a").apply { writeBytes(bytes); setLastModified(call.callEndedAtMillis + 4_000) }
        // Too far from the call's end to be its recording.
        File(dir, "older.m4a").apply { writeBytes(ByteArray(16)); setLastModified(call.callEndedAtMillis - 600_000) }

        assertEquals(ListenableWorker.Result.success(), acquire(call.id))
        val after = get(call.id)!!
        assertEquals(PendingCallState.UPLOAD_ENQUEUED, after.state)
        // The upload reads audioPath: the copy in the app's audio storage.
        assertArrayEquals(bytes, File(after.audioPath!!).readBytes())
        // The worker hands off to unique work named "upload-" plus the call id.
        assertEquals(WorkInfo.State.ENQUEUED, workState("upload-${call.id}"))
    }

    @Test
    fun fallsBackToTheInAppRecordingElsePostsTheShareNotification() {
        // With strategyA off, only the call's own recorderAudioPath can supply audio.
        reset(strategyA = false)
        val rec = File(context.filesDir, "rec-1.m4a").apply { writeBytes(ByteArray(64)) }
        val recorded = add(pendingCall(state = PendingCallState.CONSENTED_AWAITING_AUDIO, recorderAudioPath = rec.path))
        acquire(recorded.id)
        assertEquals(PendingCallState.UPLOAD_ENQUEUED, get(recorded.id)?.state)
        // The in-app recording is used in place: audioPath is its own path, not a copy as in the
        // watched-folder case.
        assertEquals(rec.path, get(recorded.id)?.audioPath)

        val silent = add(pendingCall(state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        acquire(silent.id)
        // With no audio at all, the call keeps waiting and the user is asked to share the
        // recording instead.
        assertEquals(PendingCallState.CONSENTED_AWAITING_AUDIO, get(silent.id)?.state)
        assertNotNull(notificationTitled(context.getString(R.string.share_fallback_title, silent.displayName)))
    }

    @Test
    fun givesTheForegroundNotificationThatExpeditedWorkNeedsBeforeAndroid12() {
        // Built without input data, since only the notification is read.
        val info = runBlocking { TestListenableWorkerBuilder<AcquireWorker>(context).build().getForegroundInfo() }
        assertEquals(context.getString(R.string.uploading_title), info.notification.extras.getString(Notification.EXTRA_TITLE))
    }
}
