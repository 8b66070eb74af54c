/*
 * Robolectric tests of the Tasks tab. Each test signs the app in against a TestBackend rule, hosts
 * a TasksFragment in a plain AppCompatActivity through launch(), and waits for the list adapter to
 * fill before acting on it. rows() flattens the adapter's current list into strings, with headers
 * carrying their counts, so a whole grouped list is checked with one assertEquals. Items are
 * created either straight through BackendApi or through the new-item bottom sheet, using
 * createFromSheet with the shared pickTimeTwoHoursAhead and saveWithDate helpers. Results are then
 * read back from the backend, WorkManager, the notification manager shadow or the activities
 * started.
 */
package com.evvolia.callforge.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.evvolia.callforge.util.TimeFmt
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.time.LocalDate
import java.time.ZoneId

/** The Tasks tab against the stub backend, hosted the way MainActivity hosts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class TasksFragmentTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        backend.signIn(app)
        // Granted before each test so that posting the reminder notification, which the second
        // test waits for, is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    private fun launch(): Pair<AppCompatActivity, TasksFragment> {
        // setup() takes the activity through create, start and resume, so the fragment added below
        // attaches to a live host.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = TasksFragment()
        // commitNow adds the fragment synchronously into the activity's content view, so
        // requireView() works as soon as launch returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return activity to fragment
    }

    private val TasksFragment.list get() = requireView().findViewById<RecyclerView>(R.id.tasksList)

    /** Headers as "title (count)", items as their description. */
    private fun rows(f: TasksFragment) = (f.list.adapter as TasksAdapter).currentList.map {
        when (it) {
            is TaskRow.Header -> "${it.title} (${it.count})"
            is TaskRow.Item -> it.task.description
        }
    }

    /**
     * Places the wall time in the device's default zone, turns it into epoch millis and formats it
     * with TimeFmt.iso; yesterday at 11:00 serves below as an overdue time.
     */
    private fun isoOn(day: LocalDate, hour: Int) =
        TimeFmt.iso(day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())

    @Test
    fun listsCallTasksAndItemsGroupedByDueDateAndDoneMarksOneDone() {
        runBlocking {
            BackendApi.createItem(app, "reminder", "File the GST return", null, isoOn(LocalDate.now().minusDays(1), 11))
            // With no due time this item lands in the No date group, the last one in the expected
            // list.
            BackendApi.createItem(app, "reminder", "Buy printer paper", null, null)
        }
        val (_, f) = launch()
        // The list fills asynchronously, so it stays empty until the first load lands.
        waitUntil("tasks") { rows(f).isNotEmpty() }
        // The two items created above mix with the backend's own tasks; each header count equals
        // the rows that follow it, e.g. Today (3) before three items.
        assertEquals(
            listOf(
                "${app.getString(R.string.tasks_group_overdue)} (1)", "File the GST return",
                // Same day: a task without a time first, then by time.
                "${app.getString(R.string.tasks_group_today)} (3)",
                "Priya confirms the order quantity", "Share the price list for 40W LED panels", "Team stand-up",
                "${app.getString(R.string.tasks_group_upcoming)} (2)",
                "Sales checks stock of 40W panels", "Renew the trade licence",
                "${app.getString(R.string.tasks_group_no_date)} (1)", "Buy printer paper",
            ),
            rows(f),
        )

        // Done on the call task "Share the price list" (row 4) completes the task and reloads.
        f.list.findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.actionDone).performClick()
        // Position 4 counts headers too: 0 is the Overdue header, 1 the return filing, 2 the Today
        // header, 3 the order quantity task and 4 the price list task. Completing it reloads
        // asynchronously, hence the wait for the row to vanish.
        waitUntil("reload") { "Share the price list for 40W LED panels" !in rows(f) }
        // The backend no longer returns the completed task, whose id this test expects to be t1.
        assertTrue(runBlocking { BackendApi.myTasks(app) }.items.none { it.id == "t1" })
        assertTrue("${app.getString(R.string.tasks_group_today)} (2)" in rows(f))
    }

    /** Opens the new-item sheet, fills it and picks a time two hours ahead; returns after save. */
    private fun createFromSheet(f: TasksFragment, title: String, schedule: Boolean) {
        f.requireView().findViewById<View>(R.id.addFab).performClick()
        // Runs the click's posted work so the bottom sheet exists before it is fetched as the
        // latest dialog.
        ShadowLooper.idleMainLooper()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Without the schedule toggle the sheet saves its default kind, which the second test
        // expects to be reminder.
        if (schedule) sheet.findViewById<View>(R.id.kindSchedule)!!.performClick()
        sheet.findViewById<android.widget.EditText>(R.id.inputTitle)!!.setText(title)
        pickTimeTwoHoursAhead(sheet, f.childFragmentManager)
        sheet.findViewById<View>(R.id.saveItem)!!.performClick()
        // Saving dismisses the sheet, so its closing marks the end of the save.
        waitUntil("sheet closes") { !sheet.isShowing }
    }

    @Test
    fun aReminderWithADueTimeSchedulesItsNotificationAndAScheduleOpensTheCalendar() {
        val (activity, f) = launch()
        waitUntil("tasks") { rows(f).isNotEmpty() }

        createFromSheet(f, "Call the bank", schedule = false)
        // single() fails unless exactly one item has this title, so a double save would also fail
        // here.
        val item = runBlocking { BackendApi.listItems(app) }.items.single { it.title == "Call the bank" }
        assertEquals("reminder", item.kind)
        // The reminder's work is unique per item id; single() requires exactly one WorkInfo under
        // that name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("item-reminder-${item.id}").get().single()
        // The reminder waits for its due time (unless two hours ahead wrapped past midnight).
        if (work.state == WorkInfo.State.ENQUEUED) {
            // The test driver treats the initial delay as elapsed, so the work runs now.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil("reminder posted") { posted.allNotifications.isNotEmpty() }
        val n = posted.allNotifications.single()
        assertEquals("Call the bank", n.extras.getString(Notification.EXTRA_TITLE))
        // Two actions in this order: Done, then Snooze 1h.
        assertEquals(
            listOf(app.getString(R.string.notif_done), app.getString(R.string.notif_snooze_1h)),
            n.actions.map { it.title.toString() },
        )
        waitUntil("list shows it") { "Call the bank" in rows(f) }

        createFromSheet(f, "Site visit", schedule = true)
        // A schedule item hands off to the calendar as an insert intent on the events URI, with
        // the title filled in.
        val started: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, started.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, started.data)
        assertEquals("Site visit", started.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("schedule", runBlocking { BackendApi.listItems(app) }.items.single { it.title == "Site visit" }.kind)
    }

    @Test
    fun aDatePickedWestOfUtcIsTheDaySaved() = westOfUtc {
        // westOfUtc makes America/Los_Angeles the default zone for this block and restores the
        // previous zone afterwards, even on failure.
        val (_, f) = launch()
        f.requireView().findViewById<View>(R.id.addFab).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<android.widget.EditText>(R.id.inputTitle)!!.setText("Pay the rent")
        // saveWithDate types the day as MM/dd/yyyy, confirms and saves, then reads the stored
        // due_at back in the local zone. Behind UTC, a UTC midnight for that day falls on the
        // previous local evening, so equality shows that no such shift reached the saved item.
        val day = LocalDate.now().plusDays(3)
        assertEquals(day, saveWithDate(sheet, f.childFragmentManager, "Pay the rent", day))
    }
}
