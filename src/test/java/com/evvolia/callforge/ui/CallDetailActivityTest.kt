/*
 * Opens the call detail screen for seeded call c1001 against the stub and checks its summary,
 * title, status and commitment rows. It then saves the summary as a note and deletes the call
 * through the toolbar menu and its confirmation dialog. The stub is read back through BackendApi
 * after each action to confirm the change reached it.
 */
package com.evvolia.callforge.ui

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CallDetailActivityTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()


    @Test
    fun showsSummaryAndCommitmentsSavesTheSummaryAsANoteAndDeletesTheCall() {
        backend.signIn(app)
        // The intent helper carries the call id the screen loads.
        val a = Robolectric.buildActivity(CallDetailActivity::class.java, CallDetailActivity.intent(app, "c1001")).setup().get()
        val summary = a.findViewById<TextView>(R.id.summaryText)
        // The other fields are asserted only once the summary has arrived.
        waitUntil("summary") { summary.text.isNotEmpty() }
        assertEquals("Priya asked about the price of 40W LED panels and the lead time for 200 units.", summary.text.toString())
        assertEquals("Priya Sharma", a.findViewById<TextView>(R.id.callTitle).text.toString())
        assertEquals(a.getString(R.string.status_done), a.findViewById<TextView>(R.id.statusChip).text.toString())
        val rows = a.findViewById<LinearLayout>(R.id.commitmentsContainer)
        // Commitments are compared in container order by each row's description text.
        assertEquals(
            listOf(
                "Share the price list for 40W LED panels",
                "Priya confirms the order quantity",
                "Sales checks stock of 40W panels",
            ),
            (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.descriptionText).text.toString() },
        )

        a.findViewById<View>(R.id.saveNoteButton).performClick()
        // Polls the stub's note list until it holds three items, the count this test expects once
        // the saved note is in.
        waitUntil("note saved") { runBlocking { BackendApi.listNotes(app) }.items.size == 3 }
        // first() is read as the new note, so the list is expected newest first.
        val note = runBlocking { BackendApi.listNotes(app) }.items.first()
        assertEquals(summary.text.toString(), note.text)
        assertEquals(a.getString(R.string.note_from_call, "Priya Sharma"), note.title)

        a.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_delete_call, 0)
        // Running the looper lets the confirmation dialog show before it is fetched.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("deleted and closed") { a.isFinishing }
        // After deletion, page 1 of calls is expected to hold only c1002 and c1003, in that order.
        assertEquals(listOf("c1002", "c1003"), runBlocking { BackendApi.listCalls(app, 1) }.items.map { it.id })
    }
}
