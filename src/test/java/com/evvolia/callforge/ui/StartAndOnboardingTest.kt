/*
 * Covers the launcher's redirect and each onboarding route under Robolectric against the
 * TestBackend stub: password login, sign-up with an enrolment code, one-time code login, forgot
 * password, the grant wizard, Google sign-in and the code scanner. Most tests store the stub's
 * base URL through onboarding, type into OnboardingActivity and wait on its status text. They then
 * finish through consentAndLandOnMain, which agrees to the last dialog and checks that
 * MainActivity started and the repository reports onboarded. Google and scanner results are
 * injected, through the activity's ActivityResultRegistry and through a Robolectric shadow.
 */
package com.evvolia.callforge.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.lang.reflect.Method
import java.lang.reflect.Proxy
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

/** Jobs 1 and 2: the launcher's gate, then each way through onboarding against the stub. */
@RunWith(RobolectricTestRunner::class)
class StartAndOnboardingTest {
    @get:Rule val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls SettingsRepository.get with the application.
     */
    private val repo get() = SettingsRepository.get(app)

    @Before
    fun allowEverything() {
        // With every grant in place the wizard has only its consent step.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_MEDIA_AUDIO,
        )
        // Overlay access is one of the grants; with it off the wizard adds a step, as
        // wizardAsksEachMissingGrantInTurnBeforeConsent shows.
        ShadowSettings.setCanDrawOverlays(true)
    }

    /** A base URL stored before onboarding, as a run on this machine sets it. */
    private fun onboarding(): OnboardingActivity {
        runBlocking {
            // Only the stub's base URL matters here; the other arguments are fixed values for the
            // remaining settings.
            repo.save(backend.baseUrl, "", "", PromptScope.ALL_CALLS, 5, 0, true, false, false, emptyList())
        }
        // setup runs the activity through resume, so its fields are ready for typing.
        return Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    }

    private fun OnboardingActivity.status() = text(R.id.loginStatus)

    /** Agrees to the consent step and waits for the main screen to be opened. */
    private fun OnboardingActivity.consentAndLandOnMain() {
        // With every grant in place, consent is the only wizard dialog.
        waitUntil { shownDialog() != null }
        shownDialog()!!.press()
        waitUntil { isFinishing }
        // The next started activity must be MainActivity, and the repository must now report
        // onboarded.
        assertEquals(MainActivity::class.java.name, shadowOf(this).nextStartedActivity.component?.className)
        assertTrue(runBlocking { repo.isOnboarded() })
    }

    @Test
    fun firstStartLandsOnOnboarding() {
        // Nothing is stored yet, so MainActivity finishes itself at once and starts onboarding.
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
        // After a wrong password, only the failure status shows and no wizard dialog opens.
        assertNull("no wizard after a wrong password", shownDialog())

        a.type(R.id.inputPassword, "callforge123")
        a.click(R.id.btnContinue)
        a.consentAndLandOnMain()
        val s = runBlocking { repo.current() }
        // Login keeps the stored base URL and stores the stub's user name and a non-blank device
        // token.
        assertEquals(backend.baseUrl, s.baseUrl)
        assertEquals("Alex Rivera", s.userName)
        assertTrue(s.deviceToken.isNotBlank())

        // The new device token works: Home fills from the stub.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val recent = main.findViewById<RecyclerView>(R.id.recentList)
        // Three recent items are what the stub returns for this user.
        waitUntil { recent.adapter!!.itemCount == 3 }
        assertTrue(main.text(R.id.greetingText).contains("Alex"))
    }

    @Test
    fun signUpNeedsAKnownEnrolmentCode() {
        val a = onboarding()
        a.click(R.id.btnSwitchMode)
        // Sign-up mode shows the enrolment code field.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.codeLayout).visibility)
        a.type(R.id.inputName, "Maya Iyer")
        a.type(R.id.inputEmail, "maya@callforge.example")
        a.type(R.id.inputPassword, "short")
        a.click(R.id.btnContinue)
        // A five-letter password is refused at once with the fill-fields status, so no waiting is
        // needed.
        assertEquals(a.getString(R.string.onboarding_fill_fields), a.status())

        a.type(R.id.inputPassword, "maya-password")
        a.type(R.id.inputEnrollCode, "NOPE99")
        a.click(R.id.btnContinue)
        // The wizard comes before the sign-up call, so consent is given before the 403 for the
        // unknown code arrives.
        waitUntil { shownDialog() != null }
        shownDialog()!!.press()
        waitUntil { a.status().contains("HTTP 403") }
        // A refused code keeps the user on onboarding.
        assertFalse(a.isFinishing)

        a.type(R.id.inputEnrollCode, "EVV2024")
        a.click(R.id.btnContinue)
        // The second try runs the wizard again before landing on the main screen.
        a.consentAndLandOnMain()
        assertEquals("maya@callforge.example", runBlocking { repo.current() }.userEmail)
    }

    @Test
    fun otpLoginSendsACodeThenVerifiesIt() {
        val a = onboarding()
        a.click(R.id.btnSendOtp)
        // Sending a code without an email is refused at once.
        assertEquals(a.getString(R.string.onboarding_forgot_need_email), a.status())

        a.type(R.id.inputEmail, "nobody@callforge.example")
        a.click(R.id.btnSendOtp)
        // For an unknown address the stub answers 404, which is shown through the onboarding_error
        // format.
        waitUntil { a.status().startsWith(a.getString(R.string.onboarding_error, "HTTP 404")) }

        a.type(R.id.inputEmail, "alex@callforge.example")
        a.click(R.id.btnSendOtp)
        waitUntil { a.status().startsWith("We sent a 6-digit sign-in code") }
        // After a successful send, the form swaps the password field for the code field.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.otpLayout).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.passwordLayout).visibility)
        // The code is the last six characters of the newest message the stub queued for this
        // address.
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
        // Forgot password asks for confirmation before it calls the server.
        shownDialog()!!.press()
        waitUntil { a.status().startsWith("If alex@callforge.example has an account") }
        // The newest queued message for the address carries a /reset/ link.
        assertTrue(backend.stub.outbox("alex@callforge.example").last().contains("/reset/"))

        backend.stub.stop()
        a.click(R.id.btnForgotPassword)
        shownDialog()!!.press()
        // With the stub down, the failure is shown as onboarding_error with unknown.
        waitUntil { a.status() == a.getString(R.string.onboarding_error, "unknown") }
    }

    @Test
    fun wizardAsksEachMissingGrantInTurnBeforeConsent() {
        // One denied permission plus overlay access off gives three steps: audio, overlay,
        // consent.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(false)
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java)
        // Stored after the controller is built but before setup, so the base URL is already saved
        // when the activity is created.
        runBlocking {
            repo.save(backend.baseUrl, "", "", PromptScope.ALL_CALLS, 5, 0, true, false, false, emptyList())
        }
        val a = controller.setup().get()
        // Reads the wizard dialog's message, whose Step n of 3 prefix tells which step is showing.
        fun step() = shownDialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
        a.type(R.id.inputEmail, "alex@callforge.example")
        a.type(R.id.inputPassword, "callforge123")
        a.click(R.id.btnContinue)

        waitUntil { shownDialog() != null }
        assertTrue(step().startsWith("Step 1 of 3"))
        shownDialog()!!.press()
        val request = shadowOf(a).lastRequestedPermission
        // Pressing step 1 requested only RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        @Suppress("DEPRECATION")
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { step().startsWith("Step 2 of 3") }

        // The overlay step sends the user to system settings and asks again until it is allowed.
        shownDialog()!!.press()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivity.action)
        // Pausing and resuming stands in for coming back from settings; overlays are still off, so
        // step 2 shows again.
        controller.pause().resume()
        waitUntil { step().startsWith("Step 2 of 3") }
        shownDialog()!!.press()
        ShadowSettings.setCanDrawOverlays(true)
        // With overlays now allowed, the next resume moves on to step 3.
        controller.pause().resume()
        waitUntil { step().startsWith("Step 3 of 3") }
        a.consentAndLandOnMain()
    }

    /** What the Google account picker hands back: the account with its server auth code. */
    private fun OnboardingActivity.returnFromGoogle() {
        val account = GoogleSignInAccount.zab(
            """{"email":"alex.rivera@gmail.example","serverAuthCode":"4/stub-code","expirationTime":"4102444800",""" +
                """"obfuscatedIdentifier":"g1","grantedScopes":[]}""",
        )
        // The picker's result carries the account under the extra googleSignInAccount.
        val data = Intent().putExtra("googleSignInAccount", account)
        val registry = activityResultRegistry
        // Reads a private ActivityResultRegistry field by name, so a rename inside the library
        // breaks this helper.
        fun <T> field(name: String) = ActivityResultRegistry::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(registry) as T
        // The activity's own launchers are "activity_rq#<n>"; the fragment manager has its own.
        val key = field<Map<String, Any>>("keyToCallback").entries.single { (k, cc) ->
            k.startsWith("activity_rq#") && cc.javaClass.getDeclaredField("contract").apply { isAccessible = true }.get(cc) is
                ActivityResultContracts.StartActivityForResult
        }.key
        // As if the picker had been launched (signOut, which precedes it, needs Play services).
        field<MutableList<String>>("launchedKeys").add(key)
        // keyToRc gives the request code for the key; dispatching with it runs the launcher's
        // callback as a real result would.
        registry.dispatchResult(field<Map<String, Int>>("keyToRc")[key]!!, Activity.RESULT_OK, data)
        // Runs the callback's main-thread work before the caller starts waiting.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun googleSignInAsksForAnEnrolmentCodeWhenTheServerKnowsNoAccount() {
        val a = onboarding()
        // Each call walks the Google route again, up to the enrolment code dialog.
        fun codeDialogAfterGoogle(): AlertDialog {
            a.returnFromGoogle()
            // Wizard first, then the server call: no account and no code → the code dialog.
            waitUntil { shownDialog() != null }
            shownDialog()!!.press()
            // The message text tells the code dialog apart from the wizard dialog.
            waitUntil { shownDialog()?.findViewById<TextView>(android.R.id.message)?.text == a.getString(R.string.onboarding_enroll_dialog_message) }
            return shownDialog()!!
        }
        // Cancelled, the failed sign-in leaves Google ready to be tried again.
        codeDialogAfterGoogle().press(DialogInterface.BUTTON_NEGATIVE)
        // The Google button is enabled again after the cancel.
        assertTrue(a.findViewById<View>(R.id.btnContinueGoogle).isEnabled)

        val dialog = codeDialogAfterGoogle()
        // The input is found by walking the dialog's views and taking the first EditText.
        findInput(dialog.window!!.decorView)!!.setText("TEAM42")
        dialog.press()
        // A code accepted by the stub lets sign-in finish with the Google email stored.
        waitUntil { a.isFinishing }
        assertEquals("alex.rivera@gmail.example", runBlocking { repo.current() }.userEmail)
    }

    /** Play services' code scanner as if it had read [raw] from a QR code. */
    @Implements(GmsBarcodeScanning::class)
    class ScannedQr {
        companion object {
            var raw = ""

            /**
             * Builds a dynamic proxy of interface T that answers every call through answer,
             * ignoring the arguments.
             */
            private inline fun <reified T> fake(crossinline answer: (Method) -> Any?): T =
                Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer(m) } as T

            @JvmStatic @Implementation
            fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = fake {
                // The barcode source answers getRawValue with raw, any method returning Int with
                // 0, and all others with null.
                Tasks.forResult(Barcode(fake<BarcodeSource> { m -> if (m.name == "getRawValue") raw else if (m.returnType == Int::class.java) 0 else null }))
            }
        }
    }

    private fun OnboardingActivity.tapScanIcon() {
        // Switches to sign-up mode so the code field and its end icon are shown.
        click(R.id.btnSwitchMode)
        // The scan icon is the Material end icon of the code field's layout.
        findViewById<View>(R.id.codeLayout).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun scanIconWithoutPlayServicesShowsTheScannersMessage() {
        val a = onboarding()
        a.tapScanIcon()
        // With no Play services the scan fails and its message is toasted, leaving the code field
        // empty.
        waitUntil("the scanner's failure") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("", a.text(R.id.inputEnrollCode))
    }

    @Test
    @Config(shadows = [ScannedQr::class], instrumentedPackages = ["com.google.mlkit.vision.codescanner"])
    fun scannedEnrolmentLinkFillsTheCode() {
        // The enroll query value is put into the code field in upper case: team42 becomes TEAM42.
        ScannedQr.raw = "https://callforge.example/join?enroll=team42"
        val a = onboarding()
        a.tapScanIcon()
        waitUntil { a.text(R.id.inputEnrollCode) == "TEAM42" }
    }

    /**
     * Depth-first search that returns the first EditText under v, or null.
     */
    private fun findInput(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findInput(v.getChildAt(it)) }
        else -> null
    }
}
