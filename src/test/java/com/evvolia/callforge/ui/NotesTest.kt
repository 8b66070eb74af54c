/*
 * Drives the Notes tab of MainActivity under Robolectric against the TestBackend stub. Each test
 * signs in and opens the tab through notesTab, then waits on the RecyclerView, the error view or
 * the empty view as the fragment loads and deletes notes. One test points the app at a socket that
 * never answers and tears the activity down while a delete is pending, which is why the screen
 * controller is kept in a field.
 */
package com.evvolia.callforge.ui

import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/** Job 9: the Notes tab against the stub's two seeded notes. */
@RunWith(RobolectricTestRunner::class)
class NotesTest {
    @get:Rule val backend = TestBackend()
    /**
     * Set by notesTab and kept so a test can pause, stop and destroy the activity itself.
     */
    private lateinit var screen: ActivityController<MainActivity>

    private fun notesTab(): Pair<MainActivity, Fragment> {
        // Signing in before setup means the activity is built already signed in.
        backend.signIn(ApplicationProvider.getApplicationContext())
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = screen.get()
        a.selectTab(R.id.nav_notes)
        // The tab switch goes through fragment transactions, so the fragment is looked up only
        // once it is resumed; the !! on the next line relies on this wait.
        waitUntil { a.supportFragmentManager.findFragmentByTag("tab_notes")?.isResumed == true }
        return a to a.supportFragmentManager.findFragmentByTag("tab_notes")!!
    }

    private fun Fragment.view(id: Int): View = requireView().findViewById(id)
    private fun Fragment.list() = view(R.id.notesList) as RecyclerView

    @Test
    fun deleteOneThenTheRestBySelection() {
        val (a, f) = notesTab()
        // Two rows are the stub's two seeded notes; childCount counts laid-out rows, not adapter
        // items.
        waitUntil { f.list().childCount == 2 }
        f.list().getChildAt(0).findViewById<View>(R.id.deleteNote).performClick()
        shownDialog()!!.press()
        // The adapter count drops once the delete is applied, but the laid-out child count can
        // lag, so each is waited for separately.
        waitUntil { f.list().adapter!!.itemCount == 1 }
        waitUntil { f.list().childCount == 1 }
        // The surviving row is the second seeded note, so deleting row 0 removed the first.
        assertEquals("Warehouse is closed on Sundays.", f.list().getChildAt(0).findViewById<TextView>(R.id.noteText).text.toString())

        // Long-press selects; the row's own delete button hides while selecting.
        val row = f.list().getChildAt(0)
        row.performLongClick()
        waitUntil { f.list().getChildAt(0).findViewById<View>(R.id.deleteNote).visibility == View.GONE }
        // actionMode is private to NotesFragment, so it is read by reflection; renaming that field
        // breaks this test.
        val mode = NotesFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(f) as ActionMode
        mode.menu.performIdentifierAction(R.id.action_delete_selected, 0)
        shownDialog()!!.press()
        waitUntil { f.view(R.id.emptyView).visibility == View.VISIBLE }
        // The toast counts only this batch: one note is left after the earlier single delete, so
        // the count is 1.
        assertEquals(a.getString(R.string.notes_deleted, 1), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unreachableBackendShowsTheError() {
        // Stopped before the tab opens, so the first load fails.
        backend.stub.stop()
        val (_, f) = notesTab()
        waitUntil { f.view(R.id.errorView).visibility == View.VISIBLE }
        assertTrue((f.view(R.id.errorText) as TextView).text.startsWith("Couldn't load"))
        // A failed load must not also show the empty view.
        assertEquals(View.GONE, f.view(R.id.emptyView).visibility)
    }

    @Test
    fun leavingWhileADeleteIsUnansweredDoesNotCrash() {
        val (a, f) = notesTab()
        waitUntil { f.list().childCount == 2 }
        // The delete goes to a server that takes the connection and never answers.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            runBlocking {
                // Re-stores onboarding with the silent socket as base URL and the stub's seed
                // token, so the next backend request goes to that socket.
                SettingsRepository.get(a).completeOnboarding(
                    "http://127.0.0.1:${silent.localPort}", backend.stub.seedToken(), "pixel-alex",
                    "Alex Rivera", "alex@callforge.example", "{}",
                )
            }
            f.list().getChildAt(0).findViewById<View>(R.id.deleteNote).performClick()
            shownDialog()!!.press()
            // The activity is torn down while the delete is still waiting for an answer.
            screen.pause().stop().destroy()
        }
        var crash: Throwable? = null
        // Collects anything that reaches this thread's uncaught handler while the leftover work
        // runs out.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        try {
            // Gives the pending request time to end, since the server socket was closed when use
            // returned, before queued main-thread work is run.
            Thread.sleep(500)
            ShadowLooper.idleMainLooper()
        } finally {
            // Cleared even if idling throws, so the handler does not carry into later tests.
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertNull(crash)
    }
}
