package com.evvolia.callforge.testing

import android.content.Context
import callforge.stub.StubBackend
import com.evvolia.callforge.data.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * JUnit rule: a fresh stub backend (stubs/backend, seeded from seed.json) on a free loopback port
 * for each test. [signIn] points the app at it the way onboarding does.
 */
class TestBackend : ExternalResource() {
    lateinit var stub: StubBackend
        private set

    val baseUrl: String get() = stub.baseUrl()

    override fun before() {
        stub = StubBackend.start(0)
    }

    override fun after() = stub.stop()

    /** Stores the stub's URL and the seeded device's token, and marks onboarding done. */
    fun signIn(context: Context) = runBlocking {
        SettingsRepository.get(context).completeOnboarding(
            baseUrl = baseUrl,
            deviceToken = stub.seedToken(),
            deviceId = "pixel-alex",
            userName = "Alex Rivera",
            userEmail = "alex@callforge.example",
            consentFlagsJson = "{}",
        )
    }
}
