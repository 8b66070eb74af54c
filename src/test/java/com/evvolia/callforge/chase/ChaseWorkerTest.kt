/*
 * Runs ChaseWorker against a StubBackend, with the device zone shifted so the local hour is the
 * one each test needs. startAt sets the zone, starts the stub, onboards the app with the stub's
 * URL and seed token, and grants notifications; tearDown stops the stub and restores the saved
 * zone. The tests cover the once-a-day nudge and its actions, Done closing the task on the stub,
 * the quiet hours, and API 32 needing no notification grant.
 */
package com.evvolia.callforge.chase

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Build
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import callforge.stub.StubBackend
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * The worker reads the hour and "today" from the device zone, so each test picks a zone where
 * it is now [hour] o'clock before the stub (whose seed dates use the same zone) starts.
 */
@RunWith(RobolectricTestRunner::class)
class ChaseWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test instance is created, before any startAt changes it.
     */
    private val savedZone: TimeZone = TimeZone.getDefault()
    /**
     * Null until startAt runs, so tearDown stops a stub only if one was started.
     */
    private var stub: StubBackend? = null
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun startAt(hour: Int) {
        // Picks the whole-hour offset, kept in -12..11, that makes the local hour equal hour. At
        // 20:00 UTC, startAt(12) gives floorMod(12 - 20 + 12, 24) - 12 = -8, so UTC-8, where it is
        // 12:00.
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        // Must come before the stub starts, because the stub's seed dates use the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        val s = StubBackend.start(0).also { stub = it }
        runBlocking {
            // Points BackendApi at the stub with its seed token, so the worker's task queries
            // reach it.
            SettingsRepository.get(app).completeOnboarding(
                baseUrl = s.baseUrl(), deviceToken = s.seedToken(), deviceId = "pixel-alex",
                userName = "Alex Rivera", userEmail = "alex@callforge.example", consentFlagsJson = "{}",
            )
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        stub?.stop()
        TimeZone.setDefault(savedZone)
    }

    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<ChaseWorker>(app).build().doWork() }

    @Test
    fun nudgesOnceADayForWhatTheOtherPartyOwesTodayAndDoneCompletesIt() {
        startAt(12)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // Of the seed's open tasks only Priya's "confirm the quantity" is theirs and due today.
        val nudge = notifications.allNotifications.single()
        assertEquals(ChaseWorker.CHANNEL, nudge.channelId)
        assertEquals(app.getString(R.string.chase_title, "Priya Sharma"), nudge.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Priya confirms the order quantity", nudge.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Call then Done, in this order; the Done action is taken by index 1 below.
        assertEquals(
            listOf(app.getString(R.string.notif_call), app.getString(R.string.notif_done)),
            nudge.actions.map { it.title.toString() },
        )

        // A later run the same day leaves it alone.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runWorker()
        // Nothing is posted again on the second run, even though the earlier notification was
        // cancelled.
        assertTrue(notifications.allNotifications.isEmpty())

        // Fires the Done action's PendingIntent as a tap would.
        nudge.actions[1].actionIntent.send()
        val end = System.currentTimeMillis() + 5_000
        // Polls the stub's task list for up to 5 s until task t2 is gone, idling the main looper
        // between polls so the action's handling can run.
        while (runBlocking { BackendApi.myTasks(app) }.items.any { it.id == "t2" }) {
            check(System.currentTimeMillis() < end) { "t2 still open" }
            ShadowLooper.idleMainLooper(); Thread.sleep(20)
        }
    }

    @Test
    fun staysQuietOutsideEightToEight() {
        // 20:00 falls outside the window, so the run posts nothing.
        startAt(20)
        runWorker()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun belowAndroid13TheNudgeNeedsNoNotificationGrant() {
        startAt(12)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val sdk = Build.VERSION.SDK_INT
        // Makes the worker see API 32, below Android 13; restored in finally so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            runWorker()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // Posted even though the grant is denied.
        assertEquals(1, notifications.allNotifications.size)
    }
}
