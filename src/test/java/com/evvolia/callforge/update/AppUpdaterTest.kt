package com.evvolia.callforge.update

import android.content.Context
import android.content.Intent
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {

    @get:Rule val backend = TestBackend()

    private val app = ApplicationProvider.getApplicationContext<Context>()

    /** A phone's shared storage (all-files access is allowed by default here). */
    @Before fun storage() {
        ShadowEnvironment.addExternalDir("emulated/0")
    }


    @Test
    fun settingsFindsTheNewerVersionDownloadsItAndHandsItToTheInstaller() {
        backend.signIn(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ActivityScenario.launch(SettingsActivity::class.java).use { sc ->
            lateinit var a: SettingsActivity
            sc.onActivity { a = it }
            val b = a.binding
            waitUntil("update offered") { b.updateButton.text.toString() == a.getString(R.string.setting_update_to, "1.1.0") }
            val shown = mutableListOf<String>()
            b.updateStatus.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, bf: Int, c: Int) {}
                override fun afterTextChanged(s: Editable?) { shown += s.toString() }
            })
            b.updateButton.performClick()
            waitUntil("installer") { b.updateStatus.text.toString() == a.getString(R.string.update_ready_installing) }
            assertTrue(shown.toString(), a.getString(R.string.update_progress, 100) in shown)

            val install = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, install.action)
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("com.evvolia.callforge.fileprovider", install.data!!.authority)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The URI resolves to the downloaded APK, whose bytes are what the server serves.
            val url = runBlocking { AppUpdater.downloadUrl(app) }
            val served = BackendApi.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
            assertTrue(install.data!!.path!!.endsWith("/updates/callforge-update.apk"))
            val got = java.io.File(app.cacheDir, "updates/callforge-update.apk").readBytes()
            assertTrue(got.isNotEmpty() && got.contentEquals(served))
        }
    }

    @Test
    fun installWithoutPermissionOpensUnknownSourcesAndAFailedDownloadThrows() {
        backend.signIn(app)
        val url = runBlocking { AppUpdater.downloadUrl(app) }
        val progress = mutableListOf<Int>()
        val apk = runBlocking { AppUpdater.download(app, url) { progress += it } }
        assertEquals(100, progress.last())
        assertEquals(progress.sorted(), progress)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(AppUpdater.install(app, apk))
        val settings = shadowOf(app as android.app.Application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        val failed = runCatching { runBlocking { AppUpdater.download(app, "$url-missing") {} } }
        assertTrue(failed.exceptionOrNull() is BackendApi.ApiException)
    }

    @Test
    fun migrationDialogDownloadOpensTheLatestUrl() {
        backend.signIn(app)
        ActivityScenario.launch(UpdateMigrationActivity::class.java).use { sc ->
            lateinit var a: UpdateMigrationActivity
            sc.onActivity { a = it }
            waitUntil("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
            val d = ShadowDialog.getLatestDialog() as AlertDialog
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitUntil("finished") { a.isFinishing }
            val open = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(runBlocking { AppUpdater.downloadUrl(app) }, open.dataString)
            assertTrue(open.dataString!!.isNotBlank())
        }
    }

    @Test
    fun homeBannerOnlyForADeferredNewerVersionNotAnAcceptedOne() {
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
        UpdatePromptStore.markSkipped(app, 2)
        assertTrue(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 2))
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 3, 1))
        UpdatePromptStore.markAccepted(app, 2)
        assertFalse(UpdatePromptStore.shouldShowHomeBanner(app, 2, 1))
    }
}
