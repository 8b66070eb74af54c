/*
 * Exercises SettingsActivity under Robolectric with the TestBackend stub signed in. Each test
 * opens the screen through open, waits until the form is filled from stored settings, then drives
 * the binding's views and checks the results in SettingsRepository and, through BackendApi, in the
 * stub. Dialogs are read with latestDialog after idling the main looper, and toasts with toast.
 * Night mode is global to AppCompatDelegate, so it is reset after each test.
 */
package com.evvolia.callforge.ui

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.service.CallMonitorService
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @get:Rule val backend = TestBackend()

    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter rather than a stored value, so each use calls SettingsRepository.get with the app
     * context.
     */
    private val repo get() = SettingsRepository.get(app)

    /** A phone's shared storage (all-files access is allowed by default here). */
    @Before fun storage() {
        // Registers a shared storage root in the shadow Environment before any test opens the
        // screen.
        ShadowEnvironment.addExternalDir("emulated/0")
    }

    /**
     * setDefaultNightMode is process-wide, so without this reset the theme test would leave dark
     * mode on for later tests.
     */
    @After fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)


    private fun open(): Pair<ActivityScenario<SettingsActivity>, SettingsActivity> {
        backend.signIn(app)
        // Strategy A is saved on (the default) without all-files access.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED,
        )
        // Launched after all-files access is set to ignored, so the screen starts without that
        // grant.
        val sc = ActivityScenario.launch(SettingsActivity::class.java)
        lateinit var a: SettingsActivity
        // onActivity hands out the instance so the binding can be used outside the callback.
        sc.onActivity { a = it }
        // A non-empty device token field shows that stored settings have reached the form.
        waitUntil("form filled") { a.binding.deviceTokenInput.text.toString().isNotEmpty() }
        // Filling the form asks for no grant by itself.
        assertNull(shadowOf(a).nextStartedActivity)
        return sc to a
    }

    private fun latestDialog(): AlertDialog {
        ShadowLooper.idleMainLooper() // runs the dialog's show listeners
        return ShadowDialog.getLatestDialog() as AlertDialog
    }
    /**
     * Null when no toast has been shown since the last reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    @Test
    fun settingsLoadIntoTheFormAndSaveStoresThemWithTheSlackId() {
        val (sc, a) = open()
        sc.use {
            val b = a.binding
            // Read before any edit, so later checks can compare against the values the form was
            // filled from.
            val s = runBlocking { repo.current() }
            assertEquals(s.baseUrl, b.baseUrlInput.text.toString())
            assertEquals(s.consentTimeoutMin.toString(), b.consentTimeoutInput.text.toString())
            // Watched directories are shown one per line.
            assertEquals(s.watchedDirs.joinToString("\n"), b.watchedDirsInput.text.toString())
            // Strategy A shows on, as its saved default, even though all-files access is denied.
            assertTrue(b.strategyASwitch.isChecked && b.inAppRecorderSwitch.isChecked == s.inAppRecorderEnabled)
            // The user id field fills later than the rest, from the stub's profile, so it is
            // waited for on its own.
            waitUntil("profile slack id") { b.slackUserInput.text.toString() == "alex.rivera" }

            // Turning Strategy A on without all-files access sends the user to grant it.
            b.strategyASwitch.isChecked = false
            // It is turned off first so that this set to true is a real change for the switch's
            // listener.
            b.strategyASwitch.isChecked = true
            assertEquals(
                android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(a).nextStartedActivity.action,
            )

            // The always-on switch is saved at once and stops the monitor.
            b.alwaysOnSwitch.isChecked = true
            // Set on and then off so the listener sees both changes; the final saved value is off,
            // and the stop request is read from the application shadow.
            b.alwaysOnSwitch.isChecked = false
            waitUntil("always-on off") { !runBlocking { repo.current() }.alwaysOnMonitorEnabled }
            assertEquals(CallMonitorService::class.java.name, shadowOf(app as android.app.Application).nextStoppedService.component?.className)

            b.scopeSpinner.setSelection(PromptScope.BUSINESS_ONLY.ordinal)
            b.consentTimeoutInput.setText("12")
            // A blank field must fall back to the default, 25 as checked below.
            b.minCallSecondsInput.setText("")
            b.watchedDirsInput.setText(" /a/** \n\n/b/*")
            b.teamWhatsappInput.setText(" +911234 ")
            // Leading @ and spaces are removed before the id reaches the profile, giving
            // new.slack.
            b.slackUserInput.setText(" @new.slack ")
            b.saveButton.performClick()
            // Save finishes the activity once the values are stored.
            waitUntil("saved and closed") { a.isFinishing }

            val saved = runBlocking { repo.current() }
            assertEquals(PromptScope.BUSINESS_ONLY, saved.promptScope)
            assertEquals(12, saved.consentTimeoutMin)
            assertEquals(25, saved.minCallSeconds) // blank falls back to the default
            assertEquals(listOf("/a/**", "/b/*"), saved.watchedDirs)
            assertEquals("+911234", saved.teamWhatsapp)
            // The base URL was not edited, so it keeps the loaded value.
            assertEquals(s.baseUrl, saved.baseUrl)
            // The id is checked on the stub's profile, so it must have been sent to the backend,
            // not only stored locally.
            assertEquals("new.slack", runBlocking { BackendApi.getProfile(app) }?.slackUserId)
        }
    }

    @Test
    fun editNameUpdatesTheProfileCard() {
        val (sc, a) = open()
        sc.use {
            a.binding.editNameButton.performClick()
            val d = latestDialog()
            // The padding spaces check that the name is trimmed before it is shown and stored.
            d.findViewById<EditText>(R.id.nameInput)!!.setText("  Maya Lin ")
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("name shown") { a.binding.profileName.text.toString() == "Maya Lin" }
            // The avatar shows the first letters of the two words of the trimmed name.
            assertEquals("ML", a.binding.profileAvatar.text.toString())
            assertEquals("Maya Lin", runBlocking { repo.current() }.userName)
        }
    }

    @Test
    fun changePasswordChecksTheCurrentOneAndTheLength() {
        val (sc, a) = open()
        sc.use {
            a.binding.changePasswordButton.performClick()
            val d = latestDialog()
            // Fills all three fields and presses the positive button; toasts are reset first so
            // each check reads only the toast from this press.
            fun submit(current: String, pw: String, confirm: String = pw) {
                d.findViewById<EditText>(R.id.currentPassword)!!.setText(current)
                d.findViewById<EditText>(R.id.newPassword)!!.setText(pw)
                d.findViewById<EditText>(R.id.confirmPassword)!!.setText(confirm)
                ShadowToast.reset()
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // A too-short password is refused at once, so its toast is read without waiting.
            submit("callforge123", "short")
            assertEquals(a.getString(R.string.setting_password_short), toast())
            // A mismatched confirmation is also refused at once.
            submit("callforge123", "newpass-1", "newpass-2")
            assertEquals(a.getString(R.string.setting_password_mismatch), toast())
            submit("wrong-one", "newpass-123")
            // A wrong current password needs a server round trip, so its toast is waited for.
            waitUntil("wrong password toast") { toast() != null }
            assertEquals(a.getString(R.string.setting_password_wrong), toast())
            // A failed change keeps the dialog open for another try.
            assertTrue(d.isShowing)

            submit("callforge123", "newpass-123")
            // The dialog closes only after the change succeeded.
            waitUntil("changed") { !d.isShowing }
            assertEquals(a.getString(R.string.setting_password_changed), toast())
            val email = runBlocking { repo.current() }.userEmail
            // Both checks go to the stub: the new password works and the old one no longer does.
            assertTrue(runBlocking { BackendApi.checkPassword(app, email, "newpass-123") })
            assertFalse(runBlocking { BackendApi.checkPassword(app, email, "callforge123") })
        }
    }

    @Test
    fun signOutClearsTheTokenAndReturnsToOnboarding() {
        val (sc, a) = open()
        sc.use {
            a.binding.signOutButton.performClick()
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("finished") { a.isFinishing }
            val next = shadowOf(a).nextStartedActivity
            assertEquals(OnboardingActivity::class.java.name, next.component?.className)
            // The onboarding intent carries CLEAR_TASK, so the existing task is cleared when it
            // starts.
            assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
            val s = runBlocking { repo.current() }
            // Sign-out stores an empty token, and the repository no longer reports onboarded.
            assertEquals("", s.deviceToken)
            assertFalse(runBlocking { repo.isOnboarded() })
        }
    }

    @Test
    fun themeChoicePersistsAndApplies() {
        val (sc, a) = open()
        sc.use {
            // The saved theme starts as system, so that button is checked once loading ends.
            waitUntil("saved theme checked") { a.binding.themeToggle.checkedButtonId == R.id.themeSystem }
            a.binding.themeDark.performClick()
            waitUntil("dark saved") { runBlocking { repo.getThemeMode() } == "dark" }
            // Picking dark both saves the mode and applies it through AppCompatDelegate.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun googleConnectsFromTheSignInResultAndDisconnects() {
        val (sc, a) = open()
        sc.use {
            val b = a.binding
            // The stub starts with no Google link for this user.
            waitUntil("not connected") {
                b.googleStatus.text.toString() == a.getString(R.string.setting_google_not_connected)
            }
            // What Google sign-in hands back: an account carrying a server auth code.
            b.googleButton.performClick()
            // The sign-in intent is started asynchronously, so the test waits before taking it.
            waitUntil("sign-in intent") { shadowOf(a).peekNextStartedActivityForResult() != null }
            val signIn = shadowOf(a).nextStartedActivityForResult
            val account = GoogleSignInAccount.zab(
                """{"expirationTime":"9999999999","grantedScopes":[],"obfuscatedIdentifier":"x",""" +
                    """"email":"alex.rivera@gmail.example","serverAuthCode":"auth-code-1"}"""
            )
            // Delivers the result to the request that was started, with the account under the
            // extra googleSignInAccount.
            shadowOf(a).receiveResult(
                signIn.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account),
            )
            // The button turns to disconnect once the stub has accepted the code; the email from
            // the JSON above is then shown in the status.
            waitUntil("connected") { b.googleButton.text.toString() == a.getString(R.string.setting_google_disconnect) }
            assertEquals(a.getString(R.string.setting_google_connected, "alex.rivera@gmail.example"), b.googleStatus.text.toString())

            // A second press, now that the account is connected, disconnects it.
            b.googleButton.performClick()
            waitUntil("disconnected") { b.googleButton.text.toString() == a.getString(R.string.setting_google_connect) }
            assertEquals(a.getString(R.string.setting_google_not_connected), b.googleStatus.text.toString())
            // The stub confirms the link is gone, not only the UI.
            assertFalse(runBlocking { BackendApi.googleStatus(app) }!!.connected)
        }
    }
}
