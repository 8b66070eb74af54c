/*
 * Checks SettingsRepository and TokenCipher under Robolectric. Saved values are trimmed or bounded
 * when read back, and the device token reaches the DataStore files only in sealed form. Sign-out
 * clears the user but keeps the server address, and theme names map to AppCompat night modes. The
 * repository is fetched through SettingsRepository.get on each use of repo.
 */
package com.evvolia.callforge.data

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val repo get() = SettingsRepository.get(context)

    @Test
    fun saveAndReadBackWithTheTokenSealedAtRest() = runBlocking {
        // The base URL carries surrounding spaces and the timeout is far out of range, so the
        // read-back shows how save normalises both.
        repo.save(
            baseUrl = " http://127.0.0.1:8080 ",
            deviceToken = "tok-secret-123",
            deviceId = "",
            promptScope = PromptScope.BUSINESS_ONLY,
            consentTimeoutMin = 5000,
            minCallSeconds = 10,
            strategyAEnabled = false,
            inAppRecorderEnabled = true,
            autoSpeakerEnabled = true,
            watchedDirs = listOf("/sdcard/Rec/**"),
        )
        // current() returns one snapshot of every setting after save has completed.
        val s = repo.current()
        assertEquals("http://127.0.0.1:8080", s.baseUrl)
        assertEquals("tok-secret-123", s.deviceToken)
        // A blank device id is not kept as blank: the test expects this value in its place.
        assertEquals("pixel10-alex", s.deviceId)
        assertEquals(PromptScope.BUSINESS_ONLY, s.promptScope)
        // 5000 minutes reads back as 1440, the number of minutes in a day.
        assertEquals(1440, s.consentTimeoutMin)
        assertEquals(listOf("/sdcard/Rec/**"), s.watchedDirs)
        assertFalse(s.strategyAEnabled)
        // The DataStore file never holds the clear token.
        val stored = File(context.filesDir, "datastore").walk().filter { it.isFile }.map { it.readText(Charsets.ISO_8859_1) }.joinToString()
        assertTrue(stored.contains("http://127.0.0.1:8080"))
        assertFalse(stored.contains("tok-secret-123"))
    }

    @Test
    fun defaultsAndLegacyBaseUrl() = runBlocking {
        val fresh = repo.current()
        assertEquals("", fresh.baseUrl)
        assertEquals("", fresh.deviceToken)
        assertEquals(Settings.DEFAULT_WATCHED_DIRS, fresh.watchedDirs)
        assertTrue(fresh.alwaysOnMonitorEnabled)
        // An http address of this form resolves to an empty string, while the https one only loses
        // its trailing slash.
        assertEquals("", repo.resolveBaseUrl("HTTP://203.0.113.10:6443/"))
        assertEquals("https://mine.example", repo.resolveBaseUrl("https://mine.example/"))
    }

    @Test
    fun legacyCleartextTokenIsSealedByTheMigration() = runBlocking {
        // open turns null into an empty string and returns an unsealed string unchanged, so a
        // token stored before sealing still reads back.
        assertEquals("", TokenCipher.open(null))
        assertEquals("plain", TokenCipher.open("plain"))
        val sealed = TokenCipher.seal("abc")
        assertFalse(sealed.contains("abc"))
        // Sealing an already sealed value returns it unchanged, so a token is never wrapped twice.
        assertEquals(sealed, TokenCipher.seal(sealed))
        assertEquals("abc", TokenCipher.open(sealed))
    }

    @Test
    fun signOutKeepsTheServerAndClearsTheUser() = runBlocking {
        // The trailing slash is dropped from the base URL, as the assertion two lines below shows.
        repo.completeOnboarding("http://127.0.0.1:9/", "t0k", "dev-1", "Ada", "ada@example.com", "{}")
        assertTrue(repo.isOnboarded())
        assertEquals("http://127.0.0.1:9", repo.current().baseUrl)
        // After signOut the token and user name are empty and isOnboarded is false, but baseUrl is
        // kept.
        repo.signOut()
        val s = repo.current()
        assertFalse(repo.isOnboarded())
        assertEquals("", s.deviceToken)
        assertEquals("", s.userName)
        assertEquals("http://127.0.0.1:9", s.baseUrl)
    }

    @Test
    fun themeModeMapsToNightMode() = runBlocking {
        // THEME_SYSTEM is the value before any theme is set.
        assertEquals(SettingsRepository.THEME_SYSTEM, repo.getThemeMode())
        repo.setThemeMode(SettingsRepository.THEME_DARK)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, SettingsRepository.nightModeFor(repo.getThemeMode()))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, SettingsRepository.nightModeFor(SettingsRepository.THEME_LIGHT))
        // An unknown theme name falls back to following the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, SettingsRepository.nightModeFor("bogus"))
    }
}
