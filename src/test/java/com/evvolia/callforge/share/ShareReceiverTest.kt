/*
 * Tests ShareReceiverActivity receiving shared audio. RecorderProvider answers the metadata query
 * as a recorder app's provider would, and the shadow content resolver serves the file bytes. When
 * the file's last-modified time lines up with a pending call awaiting audio, the bytes are copied,
 * the call moves to UPLOAD_ENQUEUED and an upload is enqueued. With no time to match, a dialog
 * asks, and confirming stores an ad hoc note that is uploaded to the stub backend.
 */
package com.evvolia.callforge.share

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvolia.callforge.call.CallFixtures.add
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.get
import com.evvolia.callforge.call.CallFixtures.pendingCall
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.call.CallFixtures.store
import com.evvolia.callforge.call.CallFixtures.workState
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShareReceiverTest {
    @get:Rule val backend = TestBackend()

    /** What a recorder app's provider reports for its shared file. */
    class RecorderProvider : ContentProvider() {
        // Set by share before each launch. Null leaves last_modified empty.
        companion object { var lastModifiedMillis: Long? = null }

        override fun query(
            uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
        ): Cursor = MatrixCursor(projection).apply {
            addRow(
                projection!!.map {
                    when (it) {
                        // The display name is the URI's last segment, for example rec-<nanos>.m4a.
                        OpenableColumns.DISPLAY_NAME -> uri.lastPathSegment
                        "last_modified" -> lastModifiedMillis
                        else -> null
                    }
                },
            )
        }

        override fun onCreate() = true
        override fun getType(uri: Uri): String = "audio/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /**
     * Each byte is index × 7 truncated to a byte (0, 7, 14, …), so a copy with wrong content or
     * order fails the array comparison.
     */
    private val bytes = ByteArray(256) { (it * 7).toByte() }

    private fun share(modifiedAt: Long?): ActivityScenario<ShareReceiverActivity> {
        // nanoTime gives each share its own URI, so registered streams never collide.
        val uri = Uri.parse("content://com.example.recorder/rec-${System.nanoTime()}.m4a")
        RecorderProvider.lastModifiedMillis = modifiedAt
        // Registers the provider under the URI's authority, so metadata queries on this URI reach
        // it.
        Robolectric.setupContentProvider(RecorderProvider::class.java, uri.authority)
        // This stream is what the resolver opens for the URI.
        shadowOf(context.contentResolver).registerInputStream(uri, bytes.inputStream())
        // Launched as an ACTION_SEND share with the URI in EXTRA_STREAM.
        return ActivityScenario.launch(
            Intent(context, ShareReceiverActivity::class.java)
                .setAction(Intent.ACTION_SEND).setType("audio/mp4").putExtra(Intent.EXTRA_STREAM, uri),
        )
    }

    @Test
    fun sharedAudioAttachesToTheMatchingPendingCall() {
        reset()
        val now = System.currentTimeMillis()
        // The match ended 60 s ago and the other call an hour ago.
        val match = add(pendingCall(endedAt = now - 60_000, state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        val other = add(pendingCall(endedAt = now - 3_600_000, state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        // Modified 50 s ago, which is 10 s after the first call ended and far from the second. use
        // closes the scenario.
        share(modifiedAt = now - 50_000).use {
            // Work named upload-<id> appears once the activity has enqueued the upload.
            waitUntil { workState("upload-${match.id}") != null }
            assertEquals(PendingCallState.UPLOAD_ENQUEUED, get(match.id)?.state)
            // audioPath points to a local copy holding the same bytes.
            assertArrayEquals(bytes, File(get(match.id)!!.audioPath!!).readBytes())
            assertEquals(WorkInfo.State.ENQUEUED, workState("upload-${match.id}"))
            // The call that ended an hour ago keeps its state.
            assertEquals(PendingCallState.CONSENTED_AWAITING_AUDIO, get(other.id)?.state)
        }
    }

    @Test
    fun unmatchedAudioIsKeptAsAnAdHocNoteAndUploaded() {
        reset()
        backend.signIn(context)
        // No modified time, so the file cannot be matched to a call and the activity asks instead.
        share(modifiedAt = null).use {
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitUntil { runBlocking { store.all() }.isNotEmpty() }
            val note = runBlocking { store.all() }.single()
            assertTrue(note.adHocNote)
            // The note records a consent time when it is created.
            assertNotNull(note.consentGrantedAtMillis)
            // The note's upload (enqueued right after the note is stored) runs once the network is
            // there, and reaches the backend.
            waitUntil { workState("upload-${note.id}") != null }
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("upload-${note.id}").get().single()
            // The test driver holds the upload until its constraints are marked as met.
            WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
            // After the upload, the note reaches UPLOADED_PROCESSING and holds the server's call
            // id.
            waitUntil { get(note.id)?.state == PendingCallState.UPLOADED_PROCESSING }
            assertNotNull(get(note.id)?.serverCallId)
        }
    }
}
