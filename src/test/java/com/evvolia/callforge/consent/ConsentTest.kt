/*
 * Exercises the consent flow: the send screen, the prompt's Yes and No buttons, the skip
 * broadcast, the scheduled timeout and the processing dialog. A consented call with no audio
 * anywhere should reach acquisition and end at the share prompt. A refused, skipped or timed-out
 * call should disappear from the store. Each flow test calls reset first, then waits on results
 * that appear only after the button, broadcast or work has been handled.
 */
package com.evvolia.callforge.consent

import android.app.NotificationManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvolia.callforge.R
import com.evvolia.callforge.call.CallFixtures.add
import com.evvolia.callforge.call.CallFixtures.context
import com.evvolia.callforge.call.CallFixtures.get
import com.evvolia.callforge.call.CallFixtures.notificationTitled
import com.evvolia.callforge.call.CallFixtures.pendingCall
import com.evvolia.callforge.call.CallFixtures.reset
import com.evvolia.callforge.call.CallFixtures.workState
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.testing.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * A getter, so each use reads the current test's notification manager shadow.
     */
    private val nm get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** A consented call ends in acquisition; with no audio anywhere that is the share prompt. */
    private fun assertAcquisitionRan(call: PendingCall) {
        // The share prompt appears only when acquisition finds no audio; reset leaves strategyA
        // off and these calls carry no recording.
        waitUntil { notificationTitled(context.getString(R.string.share_fallback_title, call.displayName)) != null }
        assertEquals(PendingCallState.CONSENTED_AWAITING_AUDIO, get(call.id)?.state)
        // Giving consent must also remove the consent notification.
        assertNull(nm.getNotification(Notifications.consentNotificationId(call.id)))
    }

    @Test
    fun sendGrantsConsentAndStartsAcquisition() {
        reset()
        val call = add(pendingCall())
        // Posted first so assertAcquisitionRan can check that sending consent removes it.
        Notifications.showConsentNotification(context, call)
        ActivityScenario.launch<ConsentSendActivity>(ConsentSendActivity.intent(context, call.id)).use {
            // The activity's dialog must be up before acquisition is checked.
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertAcquisitionRan(call)
        }
    }

    @Test
    fun promptShowsTimeLeftAndYesGrantsNoDiscards() {
        reset()
        val yes = add(pendingCall())
        ActivityScenario.launch<ConsentPromptActivity>(ConsentPromptActivity.intent(context, yes.id)).use { s ->
            s.onActivity { a ->
                waitUntil { a.findViewById<TextView>(R.id.consentTimer).text.startsWith("29:") }
                a.findViewById<View>(R.id.btnYes).performClick()
            }
            waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
            assertAcquisitionRan(yes)
        }

        // A recording that refusing consent is expected to delete along with the call.
        val rec = File(context.filesDir, "no.m4a").apply { writeBytes(ByteArray(8)) }
        val no = add(pendingCall(recorderAudioPath = rec.path))
        ActivityScenario.launch<ConsentPromptActivity>(ConsentPromptActivity.intent(context, no.id)).use { s ->
            s.onActivity { it.findViewById<View>(R.id.btnNo).performClick() }
            // Null once No has removed the call from the store.
            waitUntil { get(no.id) == null }
            assertFalse(rec.exists())
        }
    }

    @Test
    fun skipAndTimeoutDiscardOnlyUnansweredCalls() {
        reset()
        val skipped = add(pendingCall())
        // The skip action arrives as a broadcast to ConsentActionReceiver.
        context.sendBroadcast(ConsentActionReceiver.skipIntent(context, skipped.id))
        waitUntil { get(skipped.id) == null }

        // The scheduled timeout discards a call still awaiting consent, and leaves a consented one.
        val unanswered = add(pendingCall())
        val consented = add(pendingCall(state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        // Available because TestCallForgeApp installed the test WorkManager.
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        for (call in listOf(unanswered, consented)) {
            // Schedules unique work named "consent-timeout-" plus the call id; setInitialDelayMet
            // then lets it run without waiting out its delay.
            ConsentTimeoutWorker.schedule(context, call.id, 30)
            val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("consent-timeout-${call.id}").get().single()
            driver.setInitialDelayMet(work.id)
        }
        // Waiting until the consented call's timeout work has finished shows the worker ran and
        // still kept that call.
        waitUntil { get(unanswered.id) == null && workState("consent-timeout-${consented.id}")!!.isFinished }
        assertNotNull(get(consented.id))
    }

    @Test
    fun theProcessingDialogHandsBackOnceWhenCancelledEarly() {
        // A plain activity is enough to host the dialog.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        var handedBack = 0
        ProcessingDialog.show(activity) { handedBack++ }
        // Lets the dialog show before it is cancelled.
        ShadowLooper.idleMainLooper()
        ShadowDialog.getLatestDialog().cancel()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) // past the auto-dismiss delay
        // Exactly one: cancelling hands back, and the later auto-dismiss does not hand back a
        // second time.
        assertEquals(1, handedBack)
    }
}
