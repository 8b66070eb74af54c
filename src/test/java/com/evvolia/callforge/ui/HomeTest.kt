/*
 * Covers the signed-in main screen against the stub: Home's recent calls, greeting, promises and
 * insight card, the update offer and its banner, tab switching, the account menu, pending calls
 * with send and skip, the pause switch, and the offline state once the stub is stopped. Each test
 * signs in to a fresh stub before building MainActivity. Pending calls are added to the store
 * before the build so Home lists them when it first loads.
 */
package com.evvolia.callforge.ui

import android.app.Application
import android.content.DialogInterface
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.consent.ConsentActionReceiver
import com.evvolia.callforge.consent.ConsentSendActivity
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.materialswitch.MaterialSwitch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowPopupMenu

/** Jobs 1 and 3: the signed-in start (tabs, update offer, account menu) and the Home screen. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Sign-in comes before the build so the activity starts with the stub's URL and token in the
     * settings.
     */
    private fun main(): MainActivity {
        backend.signIn(app)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun signedInStartShowsHomeFromTheStubTabsAndTheUpdateOffer() {
        val a = main()
        val recent = a.findViewById<RecyclerView>(R.id.recentList)
        // Waits for the three recent calls and the online text together, since both depend on
        // replies from the stub.
        waitUntil { recent.adapter!!.itemCount == 3 && a.text(R.id.connText) == a.getString(R.string.home_conn_online) }
        // Only the first word and the ending name are compared, so the rest of the greeting may
        // vary.
        assertEquals("Good", a.text(R.id.greetingText).substringBefore(' '))
        assertTrue(a.text(R.id.greetingText).endsWith("Alex"))
        // The promises list only has to hold between one and five items.
        assertTrue(a.findViewById<RecyclerView>(R.id.promisesList).adapter!!.itemCount in 1..5)
        assertTrue(a.visible(R.id.insightCard))

        // The stub offers 1.1.0 (versionCode 2): "Later" leaves the offer as Home's banner.
        waitUntil { shownDialog() != null }
        // The negative button is the one that leaves the offer as a banner.
        shownDialog()!!.press(DialogInterface.BUTTON_NEGATIVE)
        waitUntil { a.visible(R.id.updateBanner) }
        // The banner's subtitle is the update string formatted with the offered version name.
        assertEquals(a.getString(R.string.home_update_sub, "1.1.0"), a.text(R.id.updateBannerSub))

        // "See all" is hidden with three calls; the tabs swap fragments, Ask opens the assistant.
        assertTrue(!a.visible(R.id.seeAll))
        a.selectTab(R.id.nav_history)
        waitUntil { a.supportFragmentManager.findFragmentByTag("tab_history")?.isVisible == true }
        // Selecting Ask starts the assistant instead of swapping fragments, so the bottom bar's
        // selection stays on History.
        a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav)
            .selectedItemId = R.id.nav_ask
        assertEquals(AssistantActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(R.id.nav_history, a.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNav).selectedItemId)

        // Account menu → Profile opens Settings focused on the profile.
        a.onOptionsItemSelected(RoboMenuItem(R.id.action_account_menu))
        // The account menu item opens a popup; its Profile item is clicked through the shadow's
        // click listener.
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_profile))
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component?.className)
        // The focus extra tells Settings to show the profile part.
        assertEquals("profile", settings.getStringExtra("focus"))
    }

    @Test
    fun pendingCallsOfferSendAndSkipAndTheSwitchPauses() {
        // The second call copies the first but is put in CONSENTED_AWAITING_AUDIO, so the two rows
        // are expected to differ in which controls show.
        val call = PendingCall("p1", "+919876543210", "Priya Sharma", "incoming", 0L, 60_000L, 60L)
        runBlocking {
            PendingCallStore.get(app).add(call)
            PendingCallStore.get(app).add(call.copy(id = "p2", state = PendingCallState.CONSENTED_AWAITING_AUDIO))
        }
        val a = main()
        val pending = a.findViewById<RecyclerView>(R.id.pendingList)
        // Two laid-out rows means both pending calls have been rendered.
        waitUntil { pending.childCount == 2 }
        assertTrue(a.visible(R.id.pendingHeader))
        val rows = (0 until 2).map { pending.getChildAt(it) }
        // single throws unless exactly one row shows its send button; that row is the first call,
        // which is not yet consented.
        val waiting = rows.single { it.findViewById<View>(R.id.sendButton).visibility == View.VISIBLE }
        assertTrue(rows.any { it.findViewById<View>(R.id.awaitingAudioHint).visibility == View.VISIBLE })

        waiting.findViewById<Button>(R.id.skipButton).performClick()
        // Skip is sent as a broadcast with ACTION_SKIP and the id of the first call in its call_id
        // extra.
        val skip = shadowOf(app).broadcastIntents.last()
        assertEquals(ConsentActionReceiver.ACTION_SKIP, skip.action)
        assertEquals("p1", skip.getStringExtra("call_id"))
        waiting.findViewById<Button>(R.id.sendButton).performClick()
        // Send starts ConsentSendActivity instead of broadcasting.
        assertEquals(ConsentSendActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Switch on = capturing; a user press pauses.
        val switch = a.findViewById<MaterialSwitch>(R.id.masterSwitch)
        assertTrue(switch.isChecked)
        // Marking the switch pressed before performClick is what makes this click count as a user
        // press.
        switch.isPressed = true
        switch.performClick()
        waitUntil { a.text(R.id.statusTitle) == a.getString(R.string.home_status_paused) }
        // Pausing must reach the stored settings as well as the status title.
        assertTrue(runBlocking { SettingsRepository.get(app).current().paused })
    }

    @Test
    fun unreachableBackendShowsOffline() {
        // With the stub stopped before the build, Home shows the offline text and leaves the
        // recent list empty.
        backend.stub.stop()
        val a = main()
        waitUntil { a.text(R.id.connText) == a.getString(R.string.home_conn_offline) }
        assertEquals(0, a.findViewById<RecyclerView>(R.id.recentList).adapter!!.itemCount)
    }
}
