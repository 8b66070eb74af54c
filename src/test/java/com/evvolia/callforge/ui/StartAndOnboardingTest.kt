package com.evvolia.callforge.ui

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.TestBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Jobs 1 and 2: the launcher's gate, then each way through onboarding against the stub. */
@RunWith(RobolectricTestRunner::class)
class StartAndOnboardingTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val repo get() = SettingsRepository.get(app)

    @Before
    fun allowEverything() {
        // With every grant in place the wizard has only its consent step.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_AUDIO,
        )
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** A base URL stored before onboarding, as a run on this machine sets it. */
    private fun onboarding(): OnboardingActivity {
        runBlocking {
            repo.save(backend.baseUrl, "", "", PromptScope.ALL_CALLS, 5, 0, true, false, false, emptyList())
        }
        return Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    }

    private fun OnboardingActivity.status() = text(R.id.loginStatus)

    /** Agrees to the consent step and waits for the main screen to be opened. */
    private fun OnboardingActivity.consentAndLandOnMain() {
        waitUntil { shownDialog() != null }
        shownDialog()!!.press()
        waitUntil { isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
        assertTrue(runBlocking { repo.isOnboarded() })
    }

    @Test
    fun firstStartLandsOnOnboarding() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun passwordLoginChecksCredentialsThenWizardThenHomeFromTheStub() {
        val a = onboarding()
        a.type(R.id.inputEmail, "alex@callforge.example")
        a.type(R.id.inputPassword, "wrong-password")
        a.click(R.id.btnContinue)
        waitUntil { a.status() == a.getString(R.string.onboarding_login_failed) }
        assertNull("no wizard after a wrong password", shownDialog())

        a.type(R.id.inputPassword, "callforge123")
        a.click(R.id.btnContinue)
        a.consentAndLandOnMain()
        val s = runBlocking { repo.current() }
        assertEquals(backend.baseUrl, s.baseUrl)
        assertEquals("Alex Rivera", s.userName)
        assertTrue(s.deviceToken.isNotBlank())

        // The new device token works: Home fills from the stub.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recent = main.findViewById<RecyclerView>(R.id.recentList)
        waitUntil { recent.adapter!!.itemCount == 3 }
        assertTrue(main.text(R.id.greetingText).contains("Alex"))
    }

    @Test
    fun signUpNeedsAKnownEnrolmentCode() {
        val a = onboarding()
        a.click(R.id.btnSwitchMode)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.codeLayout).visibility)
        a.type(R.id.inputName, "Maya Iyer")
        a.type(R.id.inputEmail, "maya@callforge.example")
        a.type(R.id.inputPassword, "short")
        a.click(R.id.btnContinue)
        assertEquals(a.getString(R.string.onboarding_fill_fields), a.status())

        a.type(R.id.inputPassword, "maya-password")
        a.type(R.id.inputEnrollCode, "NOPE99")
        a.click(R.id.btnContinue)
        waitUntil { shownDialog() != null }
        shownDialog()!!.press()
        waitUntil { a.status().contains("HTTP 403") }
        assertFalse(a.isFinishing)

        a.type(R.id.inputEnrollCode, "EVV2024")
        a.click(R.id.btnContinue)
        a.consentAndLandOnMain()
        assertEquals("maya@callforge.example", runBlocking { repo.current() }.userEmail)
    }

    @Test
    fun otpLoginSendsACodeThenVerifiesIt() {
        val a = onboarding()
        a.click(R.id.btnSendOtp)
        assertEquals(a.getString(R.string.onboarding_forgot_need_email), a.status())

        a.type(R.id.inputEmail, "nobody@callforge.example")
        a.click(R.id.btnSendOtp)
        waitUntil { a.status().startsWith(a.getString(R.string.onboarding_error, "HTTP 404")) }

        a.type(R.id.inputEmail, "alex@callforge.example")
        a.click(R.id.btnSendOtp)
        waitUntil { a.status().startsWith("We sent a 6-digit sign-in code") }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.otpLayout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.passwordLayout).visibility)
        val code = backend.stub.outbox("alex@callforge.example").last().takeLast(6)
        a.type(R.id.inputOtp, code)
        a.click(R.id.btnContinue)
        a.consentAndLandOnMain()
    }

    @Test
    fun forgotPasswordShowsTheServersAnswerOrTheFailure() {
        val a = onboarding()
        a.type(R.id.inputEmail, "alex@callforge.example")
        a.click(R.id.btnForgotPassword)
        shownDialog()!!.press()
        waitUntil { a.status().startsWith("If alex@callforge.example has an account") }
        assertTrue(backend.stub.outbox("alex@callforge.example").last().contains("/reset/"))

        backend.stub.stop()
        a.click(R.id.btnForgotPassword)
        shownDialog()!!.press()
        waitUntil { a.status() == a.getString(R.string.onboarding_error, "unknown") }
    }

    @Test
    fun wizardAsksEachMissingGrantInTurnBeforeConsent() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(false)
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java)
        runBlocking {
            repo.save(backend.baseUrl, "", "", PromptScope.ALL_CALLS, 5, 0, true, false, false, emptyList())
        }
        val a = controller.setup().get()
        fun step() = shownDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        a.type(R.id.inputEmail, "alex@callforge.example")
        a.type(R.id.inputPassword, "callforge123")
        a.click(R.id.btnContinue)

        waitUntil { shownDialog() != null }
        assertTrue(step().startsWith("Step 1 of 3"))
        shownDialog()!!.press()
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { step().startsWith("Step 2 of 3") }

        // The overlay step sends the user to system settings and asks again until it is allowed.
        shownDialog()!!.press()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        controller.pause().resume()
        waitUntil { step().startsWith("Step 2 of 3") }
        shownDialog()!!.press()
        ShadowSettings.setCanDrawOverlays(true)
        controller.pause().resume()
        waitUntil { step().startsWith("Step 3 of 3") }
        a.consentAndLandOnMain()
    }
}
