/*
 * Tests ReminderWorker and CalendarIntent with WorkManager's test driver, Robolectric's
 * notification shadow and the stub backend. Each reminder is unique work named item-reminder-<id>.
 * The test driver marks its initial delay as met to fire it, the worker posts a notification with
 * Done and Snooze actions, and the tests send those actions' PendingIntents and wait for the
 * effect on the backend and on the posted notifications. setUp signs in and grants notification
 * permission before every test.
 */
package com.evvolia.callforge.reminder

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each read returns the shadow's current notifications.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        backend.signIn(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }


    /** The item's reminder, waiting for its due time. */
    private fun pendingReminder(itemId: String): WorkInfo =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("item-reminder-$itemId").get()
            .single { it.state == WorkInfo.State.ENQUEUED }

    /**
     * Marks the initial delay as met, so the worker runs now instead of at the due time.
     */
    private fun fire(work: WorkInfo) = WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(work.id)

    /**
     * Finds the action by its displayed title, so the test does not depend on action order.
     */
    private fun Notification.action(res: Int) = actions.single { it.title.toString() == app.getString(res) }.actionIntent

    /** The posted reminder titled [title]; the worker posts from a coroutine, so it is awaited. */
    private fun fired(title: String): Notification {
        val match = { n: Notification -> n.extras.getString(Notification.EXTRA_TITLE) == title }
        // Polls until a matching notification is posted, and names the reminder if the wait fails.
        waitUntil("reminder \"$title\"") { notifications.allNotifications.any(match) }
        return notifications.allNotifications.single(match)
    }

    /**
     * Wrapped in runBlocking because the tests themselves are not coroutines.
     */
    private fun openItems() = runBlocking { BackendApi.listItems(app) }.items.map { it.id }

    @Test
    fun reminderFiresAtItsDueTimeAndDoneCompletesTheItemOnTheBackend() {
        // Due an hour from now, so the work waits on its initial delay until fire is called.
        ReminderWorker.schedule(app, "r1", "Renew the trade licence", "Municipal office", System.currentTimeMillis() + 3_600_000)
        // Not before the due time.
        val work = pendingReminder("r1")
        assertTrue(notifications.allNotifications.isEmpty())

        fire(work)
        val n = fired("Renew the trade licence")
        assertEquals(ReminderWorker.CHANNEL, n.channelId)
        // The channel is registered under its string-resource name.
        assertEquals(app.getString(R.string.item_reminder_channel), app.getSystemService(NotificationManager::class.java).getNotificationChannel(ReminderWorker.CHANNEL).name)
        assertEquals("Municipal office", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        n.action(R.string.notif_done).send()
        // Done completes r1 on the backend and clears the notification, leaving only r2 open.
        waitUntil("item done and notification cleared") { "r1" !in openItems() && notifications.allNotifications.isEmpty() }
        assertEquals(listOf("r2"), openItems())
    }

    @Test
    fun snoozeRepostsAnHourLaterAndAFailedDoneKeepsTheNotification() {
        // Due now with no body text, so the worker fires at once and uses the default fired text.
        ReminderWorker.schedule(app, "r2", "Team stand-up", null, System.currentTimeMillis())
        val n = fired("Team stand-up")
        assertEquals(app.getString(R.string.reminder_fired_default), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // Snooze clears the notification and enqueues the same unique work again with about an
        // hour's delay. The range allows for time passing after the action.
        n.action(R.string.notif_snooze_1h).send()
        ShadowLooper.idleMainLooper()
        assertTrue(notifications.allNotifications.isEmpty())
        val again = pendingReminder("r2")
        assertTrue(again.initialDelayMillis in 3_500_000..3_600_000)
        fire(again)

        // Backend unreachable: Done leaves the reminder in place for another try.
        backend.stub.stop()
        // Done is sent while the stub is down.
        fired("Team stand-up").action(R.string.notif_done).send()
        // Gives the failed attempt time to finish before the check.
        Thread.sleep(500); ShadowLooper.idleMainLooper()
        // fired still finds exactly one matching notification, so the failed Done left it posted.
        fired("Team stand-up")
    }

    @Test
    fun calendarIntentSaysSoWhenNoCalendarAppCanAdd() {
        // With checkActivities on, starting an activity that nothing resolves throws, so addEvent
        // takes its no-calendar path and shows a toast.
        shadowOf(app).checkActivities(true)
        CalendarIntent.addEvent(app, "Site visit", null, System.currentTimeMillis())
        assertEquals(app.getString(R.string.no_calendar_app), ShadowToast.getTextOfLatestToast())
    }
}
