/*
 * Exercises the History tab against the stub's three seeded calls: search by name and by number,
 * opening a call, multi-select deletion through the action mode, and the error view when the stub
 * is stopped. historyTab signs in, builds MainActivity, selects the tab and waits for the fragment
 * tagged tab_history to resume before returning it with the activity.
 */
package com.evvolia.callforge.ui

import android.view.View
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 4: the History tab against the stub's three seeded calls. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule val backend = TestBackend()

    private fun historyTab(): Pair<MainActivity, Fragment> {
        backend.signIn(ApplicationProvider.getApplicationContext())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.selectTab(R.id.nav_history)
        // The fragment is fetched by tag only once it is resumed, so its view exists for the
        // helpers below.
        waitUntil { a.supportFragmentManager.findFragmentByTag("tab_history")?.isResumed == true }
        return a to a.supportFragmentManager.findFragmentByTag("tab_history")!!
    }

    /**
     * requireView throws if the fragment has no view yet.
     */
    private fun Fragment.view(id: Int): View = requireView().findViewById(id)
    private fun Fragment.list() = view(R.id.historyList) as RecyclerView
    /**
     * Reads HistoryFragment's private actionMode field by reflection; null means no selection mode
     * is active.
     */
    private fun Fragment.actionMode() =
        HistoryFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(this) as ActionMode?

    @Test
    fun listSearchOpenAndMultiDelete() {
        val (a, f) = historyTab()
        // childCount > 1 makes sure rows are laid out, not only counted, since later steps click
        // children 0 and 1.
        waitUntil { f.list().adapter!!.itemCount == 3 && f.list().childCount > 1 }

        val search = f.view(R.id.searchInput) as EditText
        // Each of the first two queries leaves one match, the first by name text and the second by
        // part of a number.
        search.setText("priya")
        waitUntil { f.list().adapter!!.itemCount == 1 }
        search.setText("+91912")
        waitUntil { f.list().adapter!!.itemCount == 1 }
        search.setText("nobody")
        waitUntil { f.list().adapter!!.itemCount == 0 }
        // A query with no match sets the helper text; clearing the query removes it again.
        assertEquals(a.getString(R.string.search_no_results), (f.view(R.id.searchLayout) as TextInputLayout).helperText)
        search.setText("")
        waitUntil { f.list().adapter!!.itemCount == 3 && f.list().childCount > 1 }
        assertNull((f.view(R.id.searchLayout) as TextInputLayout).helperText)

        // Before any selection, a tap opens the detail activity.
        f.list().getChildAt(0).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(CallDetailActivity::class.java.name, detail.component?.className)

        // Long-press starts selection; a tap then toggles instead of opening.
        f.list().getChildAt(0).performLongClick()
        val mode = f.actionMode()!!
        assertEquals(a.getString(R.string.selected_count, 1), mode.title)
        f.list().getChildAt(1).performClick()
        waitUntil { mode.title == a.getString(R.string.selected_count, 2) }
        // No started activity shows the second tap toggled selection instead of opening a call.
        assertNull(shadowOf(a).nextStartedActivity)
        // Select all raises the count from 2 to 3.
        mode.menu.performIdentifierAction(R.id.action_select_all, 0)
        assertEquals(a.getString(R.string.selected_count, 3), mode.title)
        mode.menu.performIdentifierAction(R.id.action_delete_selected, 0)
        // Confirming deletes all three calls, which leaves only the empty view.
        shownDialog()!!.press()
        waitUntil { f.view(R.id.emptyView).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.calls_deleted), ShadowToast.getTextOfLatestToast())
        // The action mode is expected to end once the deletion finishes.
        assertNull(f.actionMode())
        assertEquals(0, f.list().adapter!!.itemCount)
    }

    @Test
    fun unreachableBackendShowsTheErrorWithRetry() {
        // Stopping the stub before the tab loads sends the first request to an address that no
        // longer answers.
        backend.stub.stop()
        val (a, f) = historyTab()
        waitUntil { f.view(R.id.errorView).visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.history_load_failed), (f.view(R.id.errorText) as android.widget.TextView).text.toString())
        assertEquals(View.GONE, f.view(R.id.emptyView).visibility)
        // Retrying against the still-stopped stub is expected to land on the error view again.
        f.view(R.id.retryButton).performClick()
        waitUntil { f.view(R.id.errorView).visibility == View.VISIBLE }
    }
}
