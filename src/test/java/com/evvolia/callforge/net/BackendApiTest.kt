/*
 * Drives BackendApi against the stub server that the TestBackend rule provides for each test,
 * covering call listing, upload and processing, task scheduling, tasks and items, notes, profile
 * and password, the ask endpoint, Google linking, contact briefs, version lookup and failure
 * cases. Most tests call connect first so the settings point at the stub. The tests without it, or
 * with a rejected token, check how requests fail. Where no BackendApi method is shown for a step,
 * such as the multipart upload or reading the raw profile name, the test uses BackendApi.client
 * with the stub's seed token directly. Expected values come from the stub's seed data.
 */
package com.evvolia.callforge.net

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import callforge.stub.StubBackend
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.testing.TestBackend
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * BackendApi against the stub backend (stubs/backend), started in-process on a free port with
 * its seed, and reached only through the base-URL and device-token settings.
 */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @get:Rule
    val backend = TestBackend()
    /**
     * A getter, so each read goes through the rule's current stub.
     */
    private val stub: StubBackend get() = backend.stub

    /**
     * Every BackendApi call below depends on what this sign-in leaves in the settings.
     * anUnconfiguredAppMakesNoRequests shows what happens without it.
     */
    private fun connect() = backend.signIn(context)

    /** Inline, so [block] may call suspend functions of the test's coroutine. */
    private inline fun <reified T : Throwable> assertThrows(block: () -> Unit): T {
        try {
            block()
        } catch (t: Throwable) {
            // A throwable of any other type is rethrown unchanged, so the test fails with the real
            // cause.
            if (t is T) return t
            throw t
        }
        // Reached only when block returned without throwing.
        fail("expected ${T::class.java.simpleName}")
        // fail always throws. This line only gives the function an end that needs no return value.
        throw IllegalStateException()
    }

    @Test
    fun listsCallsNewestFirstWithTheirSummaries() = runBlocking {
        connect()
        // The three seed calls come back newest first, each with its display name.
        val page = BackendApi.listCalls(context, page = 1)
        assertEquals(3, page.total)
        assertEquals(listOf("Rahul Mehta", "Priya Sharma", "Sunita Verma"), page.items.map { it.displayName })
        // Index 1 is the middle call. The commitment count, teams pinged and languages are summary
        // fields carried in the list itself.
        val priya = page.items[1]
        assertEquals(3, priya.commitmentCount)
        assertEquals(listOf("sales"), priya.teamsPinged)
        assertEquals(listOf("en", "hi"), priya.languages)
        assertFalse(priya.isProcessing)
    }

    @Test
    fun getsACallWithItsExtractionThenDeletesIt() = runBlocking {
        connect()
        val call = BackendApi.getCall(context, "c1001")
        assertEquals("DONE", call.status)
        assertTrue(call.extraction!!.callSummary!!.contains("LED panels"))
        // single fails unless exactly one commitment has the team as owner.
        val handoff = call.commitments.single { it.owner == "team" }
        assertEquals("sales", handoff.assigneeTeam)
        assertEquals(listOf("team_notify"), handoff.routes)

        // After deletion the total drops from 3 to 2, and a fetch of the deleted id fails with an
        // ApiException whose message carries the HTTP status.
        BackendApi.deleteCall(context, "c1001")
        assertEquals(2, BackendApi.listCalls(context, page = 1).total)
        val e = assertThrows<BackendApi.ApiException> { BackendApi.getCall(context, "c1001") }
        assertTrue(e.message!!.contains("HTTP 404"))
    }

    @Test
    fun anUploadedCallIsProcessedOverSuccessivePolls() = runBlocking {
        connect()
        // The multipart form UploadWorker sends, for a number the seed has an extraction for.
        val meta = """{"device_id":"pixel-alex","contact_name":null,"phone_number":"+91 90000 11122",
            "direction":"incoming","call_started_at":"2025-03-05T10:00:00+05:30","call_ended_at":"2025-03-05T10:04:00+05:30",
            "duration_seconds":240,"consent":{"granted":true,"granted_at":"2025-03-05T10:05:00+05:30"},"client_dedupe_key":"k1"}"""
        // The audio part is 512 zero bytes typed audio/mp4. The metadata part has no filename, so
        // it is sent as a plain JSON form field.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("audio", "call.m4a", ByteArray(512).toRequestBody("audio/mp4".toMediaType()))
            .addFormDataPart("metadata", null, meta.toRequestBody("application/json".toMediaType()))
            .build()
        val upload = Request.Builder().url("${stub.baseUrl()}/api/v1/calls")
            .header("Authorization", "Bearer ${stub.seedToken()}").post(form).build()
        // use closes the response. A 201 body carries the new call_id as a JSON string.
        val callId = BackendApi.client.newCall(upload).execute().use { r ->
            assertEquals(201, r.code)
            BackendApi.json.parseToJsonElement(r.body!!.string()).jsonObject["call_id"]!!.jsonPrimitive.content
        }

        // Three fetches in a row return three successive stages, so processing advances between
        // polls in the order asserted below.
        val polls = List(3) { BackendApi.getCall(context, callId) }
        assertEquals(listOf("TRANSCRIBING", "EXTRACTING", "AWAITING_APPROVAL"), polls.map { it.status })
        // While the call is processing, no extraction is returned.
        assertTrue(polls[0].isProcessing && polls[0].extraction == null)
        assertEquals("Karan Patel", polls[2].displayName)
        assertEquals(2, polls[2].commitments.size)
    }

    @Test
    fun schedulingApprovesTheChosenTasksWithTheirEdits() = runBlocking {
        connect()
        val call = BackendApi.getCall(context, "c1002")
        assertEquals("AWAITING_APPROVAL", call.status)
        // Destructuring takes the first two commitments. Only keep is scheduled, with an edited
        // date, time and owner.
        val (keep, drop) = call.commitments
        val edit = BackendApi.DueEdit(keep.id, "2030-01-15", "09:30", "team")

        // Ids left out of the list are not scheduled: drop never appears among the tasks, and the
        // call still moves to DONE.
        val result = BackendApi.scheduleTasks(context, "c1002", listOf(keep.id), listOf(edit))
        assertEquals(1, result.scheduled)
        // The seed user has no Google link to deliver to.
        assertNotNull(result.deliveryError)

        // The scheduled task carries all three edited fields.
        val task = BackendApi.myTasks(context).items.single { it.id == keep.id }
        assertEquals(listOf("2030-01-15", "09:30", "team"), listOf(task.dueDate, task.dueTime, task.owner))
        assertTrue(BackendApi.myTasks(context).items.none { it.id == drop.id })
        assertEquals("DONE", BackendApi.getCall(context, "c1002").status)
    }

    @Test
    fun tasksAndPersonalItemsAreListedAndMarkedDone() = runBlocking {
        connect()
        val tasks = BackendApi.myTasks(context).items
        assertEquals(setOf("t1", "t2", "t3"), tasks.map { it.id }.toSet())
        assertEquals("+919876543210", tasks.first().phoneNumber)
        // The stats pair is (tasksOpen, needsAction) = (3, 1). Completing t1 lowers tasksOpen to
        // 2.
        assertEquals(Pair(3, 1), BackendApi.myStats(context).let { it.tasksOpen to it.needsAction })

        BackendApi.completeTask(context, "t1")
        assertEquals(2, BackendApi.myStats(context).tasksOpen)

        // The new item is listed after the two seed reminders, with r2 before r1.
        val created = BackendApi.createItem(context, "schedule", "Site visit", null, "2030-01-15T10:00:00+05:30")
        assertEquals(listOf("r2", "r1", created.id), BackendApi.listItems(context).items.map { it.id })
        // A reminder the server refuses to mark done is not taken as done.
        assertThrows<BackendApi.ApiException> { BackendApi.completeItem(context, "r404") }
        // A completed item drops out of the list.
        BackendApi.completeItem(context, created.id)
        assertTrue(BackendApi.listItems(context).items.none { it.id == created.id })
    }

    @Test
    fun notesAreCreatedListedAndDeleted() = runBlocking {
        connect()
        assertEquals(2, BackendApi.listNotes(context).items.size)
        // The returned note equals the first listed note, so notes list newest first.
        val note = BackendApi.saveNote(context, "Quote sent on WhatsApp", "Priya Sharma", "c1001")
        assertEquals(note, BackendApi.listNotes(context).items.first())

        BackendApi.deleteNote(context, note.id)
        // Deleting n1 succeeds once. The second attempt on the same id fails.
        BackendApi.deleteNote(context, "n1")
        // A note the server cannot delete is not taken as deleted.
        assertThrows<BackendApi.ApiException> { BackendApi.deleteNote(context, "n1") }
        assertEquals(listOf("n2"), BackendApi.listNotes(context).items.map { it.id })
    }

    @Test
    fun profileNameAndPasswordAreUpdated() = runBlocking {
        connect()
        assertEquals("alex.rivera", BackendApi.getProfile(context)!!.slackUserId)
        // The Slack id is stored without the surrounding spaces and the leading @.
        BackendApi.updateProfile(context, " @alex2 ")
        assertEquals("alex2", BackendApi.getProfile(context)!!.slackUserId)

        BackendApi.updateName(context, "Alexandra Rivera")
        // Reads the raw profile JSON to check the name field that updateName changed.
        val profile = Request.Builder().url("${stub.baseUrl()}/api/v1/my/profile")
            .header("Authorization", "Bearer ${stub.seedToken()}").build()
        val name = BackendApi.client.newCall(profile).execute().use {
            BackendApi.json.parseToJsonElement(it.body!!.string()).jsonObject["name"]!!.jsonPrimitive.content
        }
        assertEquals("Alexandra Rivera", name)

        // A wrong current password gives HTTP 403. After the change, checkPassword accepts only
        // the new password.
        val wrong = assertThrows<BackendApi.ApiException> { BackendApi.setPassword(context, "nope", "new-secret-1") }
        assertTrue(wrong.message!!.contains("HTTP 403"))
        BackendApi.setPassword(context, "callforge123", "new-secret-1")
        assertFalse(BackendApi.checkPassword(context, "alex@callforge.example", "callforge123"))
        assertTrue(BackendApi.checkPassword(context, "alex@callforge.example", "new-secret-1"))
    }

    @Test
    fun askAnswersFromStoredItemsMatchingTheQuestion() = runBlocking {
        connect()
        // The first argument of assertTrue is the failure message, so a failure prints the whole
        // answer.
        val answer = BackendApi.ask(context, "What does Priya owe me on the order quantity?")
        assertTrue(answer, answer.contains("Priya confirms the order quantity"))
        assertTrue(BackendApi.ask(context, "zebra migration").startsWith("I found nothing"))
    }

    @Test
    fun googleIsConnectedAndDisconnected() = runBlocking {
        connect()
        assertFalse(BackendApi.googleStatus(context)!!.connected)
        // Linking with an auth code makes the status report connected with the linked account.
        // Disconnecting returns it to not connected.
        BackendApi.connectGoogle(context, "4/auth-code")
        assertEquals(BackendApi.GoogleStatus(true, "alex.rivera@gmail.example"), BackendApi.googleStatus(context))
        BackendApi.disconnectGoogle(context)
        assertFalse(BackendApi.googleStatus(context)!!.connected)
    }

    @Test
    fun contactBriefSplitsOpenTasksByOwner() = runBlocking {
        connect()
        // The spaced number matches a seed contact. Open tasks are split by owner into mine (t1,
        // t3) and theirs (t2).
        val brief = BackendApi.contactBrief(context, "+91 98765 43210")
        assertTrue(brief.known)
        assertEquals("Priya Sharma", brief.contactName)
        assertEquals(setOf("t1", "t3"), brief.myOpen.map { it.id }.toSet())
        assertEquals(listOf("t2"), brief.theirOpen.map { it.id })
        // An unknown number gives known = false rather than an error.
        assertFalse(BackendApi.contactBrief(context, "+1 555 0100").known)
    }

    @Test
    fun latestVersionPointsAtADownloadableApk() = runBlocking {
        connect()
        val v = BackendApi.getLatestVersion(context)!!
        assertEquals(2L, v.versionCode)
        assertEquals("1.1.0", v.versionName)
        // The download URL is on the stub's own host, so the same client fetches it.
        assertTrue(v.url.startsWith(stub.baseUrl()))
        val apk = BackendApi.client.newCall(Request.Builder().url(v.url).build()).execute().use { it.body!!.bytes() }
        // An APK is a zip archive.
        assertEquals("PK", String(apk, 0, 2, Charsets.ISO_8859_1))
    }

    @Test
    fun anUnconfiguredAppMakesNoRequests() = runBlocking {
        // With nothing configured, listCalls and myTasks throw ApiException, while getProfile,
        // googleStatus and getLatestVersion return null and isBackendUp is false.
        assertThrows<BackendApi.ApiException> { BackendApi.listCalls(context, page = 1) }
        assertThrows<BackendApi.ApiException> { BackendApi.myTasks(context) }
        assertNull(BackendApi.getProfile(context))
        assertNull(BackendApi.googleStatus(context))
        assertNull(BackendApi.getLatestVersion(context))
        assertFalse(BackendApi.isBackendUp(context))
    }

    @Test
    fun aRejectedTokenGivesHttp401() = runBlocking {
        // Onboarding is otherwise complete, but with a token the stub does not accept.
        SettingsRepository.get(context).completeOnboarding(stub.baseUrl(), "not-a-device-token", "pixel-alex", "Alex Rivera", "alex@callforge.example", "{}")
        val e = assertThrows<BackendApi.ApiException> { BackendApi.myStats(context) }
        // The doctor's sign-in check looks for exactly this.
        assertTrue(e.message!!.contains("HTTP 401"))
        // getProfile turns the rejection into null rather than throwing.
        assertNull(BackendApi.getProfile(context))
    }

    @Test
    fun anUnreachableBackendIsDown() = runBlocking {
        connect()
        assertTrue(BackendApi.isBackendUp(context))
        // With the stub stopped, isBackendUp turns false, listCalls throws IOException rather than
        // ApiException, and getLatestVersion returns null.
        stub.stop()
        assertFalse(BackendApi.isBackendUp(context))
        assertThrows<IOException> { BackendApi.listCalls(context, page = 1) }
        assertNull(BackendApi.getLatestVersion(context))
    }
}
