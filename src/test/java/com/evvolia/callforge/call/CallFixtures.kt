/*
 * Puts the app into a known state for the call tests and builds their data. reset grants
 * permissions, empties the pending-call store and rewrites the capture settings. pendingCall and
 * add build and store calls, and callLog feeds the one-row fake call log that CallEndHandler
 * reads. The lookups get, workState and notificationTitled return null when nothing matches, and
 * tests use that null as their signal.
 */
package com.evvolia.callforge.call

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.PromptScope
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Shared set-up for the capture/consent/acquisition/upload/share tests. */
internal object CallFixtures {
    /**
     * Getters, not stored values: each access asks for the current application and its instances
     * rather than keeping ones from an earlier test.
     */
    val context: Application get() = ApplicationProvider.getApplicationContext()
    val store: PendingCallStore get() = PendingCallStore.get(context)
    val repo: SettingsRepository get() = SettingsRepository.get(context)

    /**
     * The runtime permissions, no pending calls, no overlay grant and the given
     * capture settings (connection settings are kept).
     */
    fun reset(
        scope: PromptScope = PromptScope.ALL_CALLS,
        minCallSeconds: Int = 25,
        strategyA: Boolean = false,
        watchedDirs: List<String> = emptyList(),
        paused: Boolean = false,
    ) = runBlocking {
        // Runtime grants go through the application's Robolectric shadow; drawing over other apps
        // stays refused.
        shadowOf(context).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
        )
        ShadowSettings.setCanDrawOverlays(false)
        // Empties the store so counts such as store.all().size start at zero.
        store.all().forEach { store.remove(it.id) }
        // Reads the current settings first so that baseUrl, deviceToken and deviceId survive the
        // save; the other arguments are positional and must keep the order save declares.
        val s = repo.current()
        repo.save(
            s.baseUrl, s.deviceToken, s.deviceId, scope, 30, minCallSeconds, strategyA,
            true, false, watchedDirs,
        )
        repo.setBusinessContacts(emptyList())
        // With paused true, CallEndHandler records nothing, as CallEndHandlerTest checks.
        repo.setPaused(paused)
    }

    /**
     * Builds a call without storing it. The start is endedAt minus the duration, so the default 60
     * s puts it 60_000 ms before the end. A consent time is set for every state except
     * AWAITING_CONSENT.
     */
    fun pendingCall(
        number: String = "+919800000001",
        endedAt: Long = System.currentTimeMillis(),
        durationSeconds: Long = 60,
        state: PendingCallState = PendingCallState.AWAITING_CONSENT,
        recorderAudioPath: String? = null,
    ) = PendingCall(
        id = UUID.randomUUID().toString(),
        phoneNumber = number,
        contactName = "Asha",
        direction = "incoming",
        callStartedAtMillis = endedAt - durationSeconds * 1000,
        callEndedAtMillis = endedAt,
        durationSeconds = durationSeconds,
        state = state,
        consentGrantedAtMillis = if (state == PendingCallState.AWAITING_CONSENT) null else endedAt,
        recorderAudioPath = recorderAudioPath,
    )

    /**
     * Returns the same call so a test can store it and keep its id in one step.
     */
    fun add(call: PendingCall): PendingCall = call.also { runBlocking { store.add(it) } }

    /**
     * Null once the call has been removed, which the consent tests use to detect a discard.
     */
    fun get(id: String): PendingCall? = runBlocking { store.get(id) }

    /** Makes [number] the newest call-log entry (start = now - duration). */
    fun callLog(number: String, name: String?, type: Int, durationSeconds: Long) {
        // Values follow the provider's column order: number, name, type, duration, then the start
        // time as the date.
        CallLogProvider.row = arrayOf(
            number, name, type, durationSeconds, System.currentTimeMillis() - durationSeconds * 1000,
        )
        // The row lives in the shared companion field, so whichever callLog ran last decides what
        // the provider returns.
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
    }

    /**
     * Null when no work has that unique name; only the first entry is read.
     */
    fun workState(uniqueName: String): WorkInfo.State? =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get().firstOrNull()?.state

    fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    fun notificationTitled(title: String): Notification? = notifications().firstOrNull {
        it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title
    }

    /** The call log as CallEndHandler reads it: one row, newest first. */
    class CallLogProvider : ContentProvider() {
        /**
         * One row shared by every provider instance, set by callLog and empty until then.
         */
        companion object { var row: Array<Any?> = emptyArray() }

        /**
         * Ignores projection, selection and sort order and returns the one row, so the row array
         * must hold exactly these five values in this order.
         */
        override fun query(
            uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?,
        ): Cursor = MatrixCursor(
            arrayOf(
                CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE,
                CallLog.Calls.DURATION, CallLog.Calls.DATE,
            ),
        ).apply { addRow(row) }

        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
