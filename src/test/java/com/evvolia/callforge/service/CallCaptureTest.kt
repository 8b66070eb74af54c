/*
 * Tests call capture from phone-state changes to a stored pending call, using CallFixtures for the
 * context, store and repository, with a stub backend. One test follows an ended call through
 * CallMonitorService into the store, then checks the consent notification, the prompt activity and
 * the timeout work. Another checks that a paused setup starts no in-app recording. A third checks
 * the ringing brief for a known contact and that pausing suppresses it. Phone state is driven both
 * by ACTION_PHONE_STATE_CHANGED broadcasts and by ShadowTelephonyManager call states, with the
 * main looper idled so queued work runs.
 */
package com.evvolia.callforge.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.provider.CallLog
import android.telephony.TelephonyManager
import androidx.work.WorkInfo
import com.evvolia.callforge.R
import com.evvolia.callforge.call.CallFixtures.callLog
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.repo
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.call.CallFixtures.store
import com.evvolia.callforge.call.CallFixtures.workState
import com.evvolia.callforge.consent.ConsentPromptActivity
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class CallCaptureTest {
    @get:Rule val backend = TestBackend()

    /**
     * A getter over the shadow of the system notification manager.
     */
    private val nm get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /**
     * The number extra may be null, as in the OFFHOOK broadcast below.
     */
    private fun phoneState(state: String, number: String? = null) = context.sendBroadcast(
        Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number),
    )

    @Test
    fun endedCallBecomesPendingCallWithConsentPrompts() {
        reset()
        // With overlay drawing allowed, the consent prompt activity is expected to start directly,
        // as checked at the end.
        ShadowSettings.setCanDrawOverlays(true)
        // This call-log row supplies the contact name and the 95 s duration read back from the
        // stored call.
        callLog("+919800000011", "Asha", CallLog.Calls.INCOMING_TYPE, 95)

        // OFFHOOK starts the monitor service in the foreground.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK)
        ShadowLooper.idleMainLooper()
        // Robolectric records the service start instead of running it, so the service is built and
        // started by hand next.
        assertEquals(CallMonitorService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        val service = Robolectric.buildService(CallMonitorService::class.java).create().startCommand(0, 1).get()
        assertEquals(Notifications.NOTIF_ID_SERVICE, shadowOf(service).lastForegroundNotificationId)

        // The service follows the call to its end and hands it to CallEndHandler.
        val tm = shadowOf(context.getSystemService(TelephonyManager::class.java))
        // OFFHOOK on the shadow telephony manager reaches the running service and starts exactly
        // one in-app recording.
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        ShadowLooper.idleMainLooper()
        waitUntil("in-app recording") { recordingsStarted() == 1 }
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // IDLE ends the call, and the store fills off the main thread, so the test polls for it.
        waitUntil { runBlocking { store.all() }.isNotEmpty() }

        val call = runBlocking { store.all() }.single()
        assertEquals("Asha", call.contactName)
        assertEquals(95L, call.durationSeconds)
        assertEquals(PendingCallState.AWAITING_CONSENT, call.state)
        // The consent notification id is derived from the call id.
        waitUntil { nm.getNotification(Notifications.consentNotificationId(call.id)) != null }
        assertEquals(ConsentPromptActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        // Consent timeout work is queued under a unique name per call.
        assertEquals(WorkInfo.State.ENQUEUED, workState("consent-timeout-${call.id}"))
    }

    /**
     * Counts CallRecorder log lines that begin with "recording started".
     */
    private fun recordingsStarted() = ShadowLog.getLogsForTag("CallRecorder").count { it.msg.startsWith("recording started") }

    @Test
    fun pausedCallStartsNoRecording() {
        reset(paused = true) // with the in-app recorder on
        // The service is started directly, without the OFFHOOK broadcast.
        Robolectric.buildService(CallMonitorService::class.java).create().startCommand(0, 1)
        val tm = shadowOf(context.getSystemService(TelephonyManager::class.java))
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // The sleep and idle give any recording a chance to start before the call ends.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Waiting for CallEndHandler's log shows the call was processed, so the zero count below
        // is not just an early check.
        waitUntil("the call handed on") { ShadowLog.getLogsForTag("CallEndHandler").isNotEmpty() }
        assertEquals(0, recordingsStarted())
    }

    @Test
    fun ringingKnownContactWithOpenItemsGetsTheBrief() {
        reset()
        // Signed in before the call rings, since the brief's content comes from the backend.
        backend.signIn(context)
        // A spaced number for a seed contact with open items. The brief title names that contact.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+91 98765 43210")
        waitUntil { nm.getNotification(Notifications.BRIEF_NOTIFICATION_ID) != null }
        val brief = nm.getNotification(Notifications.BRIEF_NOTIFICATION_ID)
        assertEquals(context.getString(R.string.brief_title, "Priya Sharma"), brief.extras.getCharSequence(Notification.EXTRA_TITLE))
        // It pops up: no group alert rule holds it back (its channel has no sound).
        assertEquals(Notification.GROUP_ALERT_ALL, brief.groupAlertBehavior)

        // Paused: no brief.
        context.getSystemService(NotificationManager::class.java).cancelAll()
        runBlocking { repo.setPaused(true) }
        // The compact form of the same number. With pause on, no brief is posted within the fixed
        // wait.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210")
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        assertNull(nm.getNotification(Notifications.BRIEF_NOTIFICATION_ID))
    }
}
