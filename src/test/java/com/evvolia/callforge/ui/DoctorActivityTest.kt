/*
 * Runs the diagnostics screen against the stub and reads its seven check rows. The first test
 * expects the server and sign-in checks to pass and the permission rows to follow in a fixed
 * order, with the ungranted microphone row offering a fix that opens the app's details settings.
 * The second saves an unreachable base URL, then the stub's URL with an empty token, rerunning the
 * checks in between, and checks the icon, detail and fix button each state yields.
 */
package com.evvolia.callforge.ui

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class DoctorActivityTest {

    @get:Rule val backend = TestBackend()

    private val app = ApplicationProvider.getApplicationContext<Context>()


    /** Runs the checks and returns each row as (icon, name, detail, fix button). */
    private fun rows(a: DoctorActivity): List<List<Any>> {
        // Seven rows and a hidden progress view together mark a finished run, so rows are not read
        // while results are still arriving.
        waitUntil("checks") { a.findViewById<LinearLayout>(R.id.checksContainer).childCount == 7 && a.findViewById<View>(R.id.progress).visibility == View.GONE }
        val c = a.findViewById<LinearLayout>(R.id.checksContainer)
        // Each row becomes a list: index 0 icon, 1 name, 2 detail, 3 fix button; the list type is
        // Any, so callers cast index 3.
        return (0 until c.childCount).map { i ->
            val r = c.getChildAt(i)
            listOf(
                r.findViewById<TextView>(R.id.checkIcon).text.toString(),
                r.findViewById<TextView>(R.id.checkName).text.toString(),
                r.findViewById<TextView>(R.id.checkDetail).text.toString(),
                r.findViewById<MaterialButton>(R.id.checkFix),
            )
        }
    }

    @Test
    fun listsTheChecksWithTheServerReachableAndSignedIn() {
        backend.signIn(app)
        // The host is parsed from the stored base URL because the server row's success detail is
        // formatted with it.
        val host = android.net.Uri.parse(runBlocking { SettingsRepository.get(app).current() }.baseUrl).host
        ActivityScenario.launch(DoctorActivity::class.java).use { sc ->
            lateinit var a: DoctorActivity
            sc.onActivity { a = it }
            val rows = rows(a)
            // Row 0 is the server check and row 1 the sign-in check; take(3) leaves out the
            // button.
            assertEquals(listOf("✅", a.getString(R.string.doctor_server), a.getString(R.string.doctor_server_ok, host)), rows[0].take(3))
            assertEquals(listOf("✅", a.getString(R.string.doctor_signin), a.getString(R.string.doctor_signin_ok)), rows[1].take(3))
            // A passing check keeps its fix button hidden.
            assertEquals(View.GONE, (rows[0][3] as View).visibility)
            // Rows 2 to 6 are named overlay, notifications, mic, phone, battery in that order,
            // which puts the mic at index 4.
            assertEquals(
                listOf(R.string.doctor_overlay, R.string.doctor_notifications, R.string.doctor_mic, R.string.doctor_phone, R.string.doctor_battery)
                    .map { a.getString(it) },
                rows.drop(2).map { it[1] },
            )
            // The mic is not granted here: its row offers the fix, which opens the app's details.
            val mic = rows[4]
            assertEquals("❌", mic[0])
            (mic[3] as MaterialButton).performClick()
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
        }
    }

    @Test
    fun serverDownLeavesSignInUnknownAndSignedOutOffersOnboarding() {
        backend.signIn(app)
        val repo = SettingsRepository.get(app)
        val s = runBlocking { repo.current() }
        // Rewrites the whole settings record, keeping every field from the signed-in snapshot
        // except the base URL and token.
        fun save(baseUrl: String, token: String) = runBlocking {
            repo.save(baseUrl, token, s.deviceId, s.promptScope, s.consentTimeoutMin, s.minCallSeconds,
                s.strategyAEnabled, s.inAppRecorderEnabled, s.autoSpeakerEnabled, s.watchedDirs)
        }
        // Port 1 on the loopback address serves as the unreachable server, while the token stays
        // valid.
        save("http://127.0.0.1:1", s.deviceToken)
        ActivityScenario.launch(DoctorActivity::class.java).use { sc ->
            lateinit var a: DoctorActivity
            sc.onActivity { a = it }
            var rows = rows(a)
            assertEquals("❌", rows[0][0])
            assertEquals(View.VISIBLE, (rows[0][3] as View).visibility)
            // With the server down, sign-in cannot be checked, so it shows the warning icon and
            // unknown text with no fix button.
            assertEquals(listOf("⚠️", a.getString(R.string.doctor_signin_unknown)), listOf(rows[1][0], rows[1][2]))
            assertEquals(View.GONE, (rows[1][3] as View).visibility)

            // Restores the stub's URL but clears the token, then reruns the checks.
            save(s.baseUrl, "")
            a.findViewById<View>(R.id.runAgainButton).performClick()
            // rows(a) alone would accept the seven rows left from the first run, so this first
            // waits for the server row to turn green.
            waitUntil("rerun") { a.findViewById<LinearLayout>(R.id.checksContainer).getChildAt(0)?.findViewById<TextView>(R.id.checkIcon)?.text == "✅" }
            rows = rows(a)
            // An empty token fails sign-in, and its fix button starts onboarding.
            assertEquals("❌", rows[1][0])
            (rows[1][3] as MaterialButton).performClick()
            assertEquals(OnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        }
    }
}
