/*
 * Robolectric tests of the in-app update flow: SettingsActivity finding and installing a newer
 * version, AppUpdater's download and install calls, the install-conflict path into
 * UpdateMigrationActivity, and UpdatePromptStore's home-banner rule. Tests that install register
 * RecordingSession, a shadow of PackageInstaller.Session that keeps the bytes written and the
 * status IntentSender in companion fields. report() then plays the system installer by sending a
 * status intent to that sender, so it can only run after a session has been committed. Those
 * fields are static and outlive a single test, so each test that reads them commits first.
 */
package com.evvolia.callforge.update

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evvolia.callforge.R
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.testing.TestBackend
import com.evvolia.callforge.testing.waitUntil
import com.evvolia.callforge.ui.SettingsActivity
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    @get:Rule val backend = TestBackend()

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** A phone's shared storage (all-files access is allowed by default here). */
    @Before fun storage() {
        ShadowEnvironment.addExternalDir("emulated/0")
    }


    /** The installer's session as Robolectric runs it, keeping what was written and committed. */
    @Implements(PackageInstaller.Session::class)
    class RecordingSession : ShadowPackageInstaller.ShadowSession() {
        private val written = ByteArrayOutputStream()

        /**
         * Every write goes into the one buffer, whatever its name or offset, so several writes
         * would be concatenated in call order.
         */
        @Implementation
        override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = written

        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            // The buffer is copied at commit time, and the first test compares this copy with the
            // bytes the server serves.
            committed = written.toByteArray()
            status = statusReceiver
            super.commit(statusReceiver)
        }

        companion object {
            /**
             * Shared by every session instance and kept across tests. status is lateinit, so
             * calling report() before any commit throws instead of sending.
             */
            var committed: ByteArray? = null
            lateinit var status: IntentSender
        }
    }

    /** What the system installer reports through the session's status receiver. */
    private fun report(status: Int, extras: Intent = Intent()) {
        // EXTRA_STATUS is added to the given extras (an empty Intent by default) and sent with
        // result code 0. The main looper is then drained so the app has handled the status before
        // the next assertion.
        RecordingSession.status.sendIntent(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        ShadowLooper.idleMainLooper()
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun settingsFindsTheNewerVersionDownloadsItIntoAnInstallSessionAndShowsItsOutcome() {
        backend.signIn(app)
        // With install permission granted, the install goes to the session rather than to the
        // unknown-sources screen that the second test checks.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(SettingsActivity::class.java).use { sc ->
            lateinit var a: SettingsActivity
            sc.onActivity { a = it }
            val b = a.binding
            // The backend offers 1.1.0, so the button switches to the update-to label once the
            // check completes.
            waitUntil("update offered") { b.updateButton.text.toString() == a.getString(R.string.setting_update_to, "1.1.0") }
            val shown = mutableListOf<String>()
            // Each new status overwrites the last, so a watcher records every value; that is how
            // the 100 percent message is still found after the installing message replaces it.
            b.updateStatus.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, bf: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) { shown += s.toString() }
            })
            b.updateButton.performClick()
            waitUntil("installer") { b.updateStatus.text.toString() == a.getString(R.string.update_ready_installing) }
            assertTrue(shown.toString(), a.getString(R.string.update_progress, 100) in shown)

            // The committed session holds what the server serves.
            val url = runBlocking { AppUpdater.downloadUrl(app) }
            // The same URL, fetched directly through the app's HTTP client, gives the reference
            // bytes. The non-empty check keeps two empty arrays from passing as equal.
            val served = BackendApi.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
            assertTrue(served.isNotEmpty() && RecordingSession.committed!!.contentEquals(served))

            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // This status carries the confirmation intent in EXTRA_INTENT, and the app must start
            // it; only its action is compared.
            report(PackageInstaller.STATUS_PENDING_USER_ACTION, Intent().putExtra(Intent.EXTRA_INTENT, confirm))
            assertEquals(confirm.action, shadowOf(app as android.app.Application).nextStartedActivity.action)
            report(PackageInstaller.STATUS_SUCCESS)
            assertEquals(a.getString(R.string.update_install_success), ShadowToast.getTextOfLatestToast())
            report(PackageInstaller.STATUS_FAILURE_STORAGE)
            assertEquals(a.getString(R.string.update_install_failed), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun installWithoutPermissionOpensUnknownSourcesAndAFailedDownloadThrows() {
        backend.signIn(app)
        val url = runBlocking { AppUpdater.downloadUrl(app) }
        val progress = mutableListOf<Int>()
        val apk = runBlocking { AppUpdater.download(app, url) { progress += it } }
        assertEquals(100, progress.last())
        // Being equal to its sorted copy means the percentages never went down; the last one is
        // 100.
        assertEquals(progress.sorted(), progress)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without permission to request installs, install returns false and opens the
        // unknown-sources screen for this package, addressed as package:<name>.
        assertFalse(AppUpdater.install(app, apk))
        val settings = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // The appended suffix names a file the server does not have, and download reports this as
        // BackendApi.ApiException.
        val failed = runCatching { runBlocking { AppUpdater.download(app, "$url-missing") {} } }
        assertTrue(failed.exceptionOrNull() is BackendApi.ApiException)
    }

    @Test
    @Config(shadows = [RecordingSession::class])
    fun aConflictingInstallOpensTheMigrationDialogWhoseButtonsDownloadOrUninstall() {
        backend.signIn(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Three arbitrary bytes are enough, since only the session commit and its reported status
        // are exercised.
        val apk = java.io.File(app.cacheDir, "update.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        assertTrue(AppUpdater.install(app, apk))
        report(PackageInstaller.STATUS_FAILURE_CONFLICT)
        val migration = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(UpdateMigrationActivity::class.java.name, migration.component?.className)

        fun pressInDialog(button: Int): Intent {
            // Each press builds a fresh UpdateMigrationActivity from the same intent, so both
            // buttons are tried on a newly shown dialog.
            val screen = Robolectric.buildActivity(UpdateMigrationActivity::class.java, migration).setup()
            val a = screen.get()
            waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            // A finishing activity is soon destroyed, which ends what it still has running.
            ShadowLooper.idleMainLooper()
            if (a.isFinishing) screen.pause().stop().destroy()
            // The wait also covers a finish that comes only after the looper has been idled.
            waitUntil("finished") { a.isFinishing }
            return shadowOf(a).nextStartedActivity
        }
        val open = pressInDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The positive button opens the download URL for viewing; the blank check keeps an empty
        // URL from matching on both sides.
        assertEquals(runBlocking { AppUpdater.downloadUrl(app) }, open.dataString)
        assertTrue(open.dataString!!.isNotBlank())
        val uninstall = pressInDialog(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:${app.packageName}", uninstall.dataString)
    }

    @Test
    fun homeBannerOnlyForADeferredNewerVersionNotAnAcceptedOne() {
        // Traced: false before any mark. After markSkipped(2) it is true for (2, 1) but false for
        // (2, 2) and for (3, 1), whose version was never skipped. markAccepted(2) turns (2, 1)
        // false again.
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
        UpdatePromptStore.markSkipped(app, 2)
        assertTrue(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 2))
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 3, 1))
        UpdatePromptStore.markAccepted(app, 2)
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
    }
}
