package com.evvolia.callforge

import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.common.sdkinternal.MlKitContext

/**
 * The app as Robolectric runs it (robolectric.properties), a fresh install for every test.
 * - The DataStores and repositories are process-wide singletons bound to the first context that
 *   used them; they outlive one test, so they are dropped before the app starts.
 * - On a device the androidx.startup provider initialises WorkManager before [CallForgeApp.onCreate]
 *   schedules work; Robolectric creates the application first, so the test WorkManager takes the
 *   provider's place, and ML Kit is initialised as its MlKitInitProvider would (once a process:
 *   ML Kit's context outlives one test).
 */
class TestCallForgeApp : CallForgeApp() {
    override fun onCreate() {
        for ((file, delegate) in listOf(
            "SettingsRepositoryKt" to "settingsDataStore\$delegate",
            "PendingCallStoreKt" to "pendingCallsDataStore\$delegate",
        )) {
            val d = Class.forName("com.evvolia.callforge.data.$file").getDeclaredField(delegate).apply { isAccessible = true }.get(null)
            d.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(d, null)
        }
        for (repo in listOf("SettingsRepository", "PendingCallStore")) {
            Class.forName("com.evvolia.callforge.data.$repo").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setMinimumLoggingLevel(Log.DEBUG).setExecutor(SynchronousExecutor()).build(),
        )
        MlKitContext.initializeIfNeeded(this)
        super.onCreate()
    }
}
