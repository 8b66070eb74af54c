/*
 * Checks TaskApprovalActivity under Robolectric with the stub signed in and notifications granted.
 * launch opens the screen for a call id and waits until the extraction summary is shown. The tests
 * approve one task and cancel another, check at a phone's width that each yes and no button lies
 * inside the window, and add schedule items from the bottom sheet. Results are read back from the
 * stub through BackendApi.
 */
package com.evvolia.callforge.ui

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class TaskApprovalActivityTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        backend.signIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    private fun launch(callId: String): TaskApprovalActivity {
        // TaskApprovalActivity.intent builds the intent for the call id, and setup runs the
        // activity through resume.
        val activity = Robolectric.buildActivity(TaskApprovalActivity::class.java, TaskApprovalActivity.intent(app, callId)).setup().get()
        // The summary group becomes visible once the call's extraction has loaded.
        waitUntil("extraction shown") { activity.findViewById<View>(R.id.groupSummary).visibility == View.VISIBLE }
        return activity
    }

    /**
     * Generic so the caller names the view type at the call site.
     */
    private fun <T : View> View.find(id: Int): T = findViewById(id)

    @Test
    fun showsTheCallsTasksAndSavesTheApprovedOnesWithAnEditedDueDateAndANote() {
        val a = launch("c1002")
        assertEquals("Rahul Mehta", a.findViewById<TextView>(R.id.callName).text.toString())
        assertEquals(
            "Rahul wants the catalogue and a visit to his Andheri showroom to plan the lighting.",
            a.findViewById<TextView>(R.id.summaryText).text.toString(),
        )
        // The task cards are the container's direct children, in the order they were added.
        val cards = a.findViewById<LinearLayout>(R.id.tasksContainer).let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        assertEquals(
            listOf("Email the product catalogue to Rahul", "Visit the Andheri showroom"),
            cards.map { it.find<TextView>(R.id.taskDescription).text.toString() },
        )

        // The catalogue task has no date: pick one (today) and keep the suggested 10:00.
        cards[0].find<View>(R.id.dueChip).performClick()
        // Idling shows the date picker, tagged duedate.
        ShadowLooper.idleMainLooper()
        (a.supportFragmentManager.findFragmentByTag("duedate") as MaterialDatePicker<*>)
            .requireDialog().findViewById<View>(com.google.android.material.R.id.confirm_button).performClick()
        // Confirming the date opens the time picker, tagged duetime, whose suggested time is kept.
        ShadowLooper.idleMainLooper()
        (a.supportFragmentManager.findFragmentByTag("duetime") as MaterialTimePicker)
            .requireDialog().findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button).performClick()
        ShadowLooper.idleMainLooper()
        // Approve the first task and reject the second; the save label then reads 1 of 2.
        cards[0].find<View>(R.id.taskYesButton).performClick()
        cards[1].find<View>(R.id.taskNoButton).performClick()
        assertEquals(app.getString(R.string.approve_add_partial, 1, 2), a.findViewById<TextView>(R.id.saveButton).text.toString())
        a.findViewById<EditText>(R.id.noteInput).setText("Rahul prefers email")

        a.findViewById<View>(R.id.saveButton).performClick()
        // Save closes the screen once the backend calls are done.
        waitUntil("saved and closed") { a.isFinishing }
        // The stub has no Google link, so the scheduled task is not delivered to the calendar.
        assertEquals(app.getString(R.string.approve_scheduled_no_delivery, 1), ShadowToast.getTextOfLatestToast())
        val call = runBlocking { BackendApi.getCall(app, "c1002") }
        assertEquals("DONE", call.status)
        val (t4, t5) = call.commitments
        // Today is taken in UTC; the approved task is open, with that date and the suggested
        // 10:00.
        assertEquals(listOf("open", LocalDate.now(ZoneOffset.UTC).toString(), "10:00"), listOf(t4.state, t4.dueDate, t4.dueTime))
        // The rejected task is stored as cancelled, and the call is DONE.
        assertEquals("cancelled", t5.state)
        // The new note is the first in the stub's list.
        assertEquals("Rahul prefers email", runBlocking { BackendApi.listNotes(app) }.items.first().text)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyYesAndNoButtonIsFullyOnScreenAtAPhonesWidth() {
        val a = launch("c1002")
        val screen = a.window.decorView.width
        val c = a.findViewById<LinearLayout>(R.id.tasksContainer)
        for (card in (0 until c.childCount).map { c.getChildAt(it) }) {
            for (id in listOf(R.id.taskYesButton, R.id.taskNoButton)) {
                val b = card.find<View>(id)
                val at = IntArray(2).also { b.getLocationOnScreen(it) }
                // A button passes if it has width and both its left and right edges lie within the
                // window width.
                assertTrue("${b.width} px at x=${at[0]} of $screen", b.width > 0 && at[0] >= 0 && at[0] + b.width <= screen)
            }
        }
    }

    @Test
    fun addsAScheduleItemFromItsSheetWithAReminderAndACalendarEvent() {
        val a = launch("c1001")
        a.findViewById<View>(R.id.addScheduleButton).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val title = sheet.findViewById<EditText>(R.id.inputTitle)!!.text.toString()
        // The sheet's title is prefilled from the call's contact name.
        assertEquals(a.getString(R.string.approve_add_title_prefix, "Priya Sharma"), title)
        pickTimeTwoHoursAhead(sheet, a.supportFragmentManager)

        sheet.findViewById<View>(R.id.saveItem)!!.performClick()
        waitUntil("sheet closes") { !sheet.isShowing }
        assertEquals(app.getString(R.string.approve_schedule_added), ShadowToast.getTextOfLatestToast())
        // Finds the new item by its prefilled title; single fails if there is none or more than
        // one.
        val item = runBlocking { BackendApi.listItems(app) }.items.single { it.title == title }
        assertEquals("schedule", item.kind)
        val event: Intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, event.action)
        // The backend got the same moment as an ISO time with an offset.
        assertEquals(
            event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) / 1000,
            OffsetDateTime.parse(item.dueAt).toEpochSecond(),
        )
    }

    @Test
    fun aDatePickedInTheSheetWestOfUtcIsTheDaySaved() = westOfUtc {
        val a = launch("c1001")
        a.findViewById<View>(R.id.addScheduleButton).performClick()
        ShadowLooper.idleMainLooper()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val title = sheet.findViewById<EditText>(R.id.inputTitle)!!.text.toString()
        val day = LocalDate.now().plusDays(3)
        // The saved date must be the local day picked, three days ahead, with no shift from the
        // zone offset.
        assertEquals(day, saveWithDate(sheet, a.supportFragmentManager, title, day))
    }
}
