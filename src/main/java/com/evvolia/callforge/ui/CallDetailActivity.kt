/*
 * Shows one call fetched from the backend by the server call id in the launching intent, and lets
 * the user delete it, save its summary as a note, share it to WhatsApp, and add dated commitments
 * to the calendar. onCreate wires the toolbar, swipe-to-refresh and retry button to load(), which
 * fetches the call through BackendApi and passes it to render() to fill the header, status chip,
 * summary and one inflated row per commitment. The stillProcessing flag is written by load() and
 * read by the polling loop in onCreate, which reloads every five seconds while the call is still
 * processing and the activity is started. Delete, save-note and share each run in their own
 * coroutine and report back by Toast or by starting another activity.
 */
package com.evvolia.callforge.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.databinding.ActivityCallDetailBinding
import com.evvolia.callforge.databinding.ItemCommitmentBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.reminder.CalendarIntent
import com.evvolia.callforge.util.TimeFmt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCallDetailBinding
    private lateinit var callId: String
    /**
     * Starts true so polling continues until a successful load says otherwise; a failed load
     * leaves the value unchanged, so errors do not stop polling.
     */
    private var stillProcessing = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an id there is nothing to fetch, so the activity closes and returns before
        // binding is inflated or any listener is set.
        callId = intent.getStringExtra(EXTRA_CALL_ID) ?: run {
            finish(); return
        }

        binding = ActivityCallDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.menu_call_detail)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_delete_call) {
                confirmDeleteCall(); true
            } else false
        }
        binding.swipeRefresh.setOnRefreshListener { load() }
        binding.retryButton.setOnClickListener { load() }

        // Load once, then keep polling while the call is still processing.
        lifecycleScope.launch {
            // The block is cancelled when the activity stops and restarted when it starts again,
            // so each return to the foreground triggers a fresh load and a new poll loop.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                load()
                delay(POLL_INTERVAL_MS)
                // load() returns as soon as it launches its coroutine, so the delay is what gives
                // the fetch time to update stillProcessing before the loop checks it again.
                while (stillProcessing) { load(); delay(POLL_INTERVAL_MS) }
            }
        }
    }

    private fun confirmDeleteCall() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.call_delete)
            .setMessage(R.string.call_delete_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                lifecycleScope.launch {
                    // Any exception counts as failure; only on success does the activity finish,
                    // since the call it shows no longer exists.
                    val ok = runCatching { BackendApi.deleteCall(this@CallDetailActivity, callId) }.isSuccess
                    Toast.makeText(this@CallDetailActivity,
                        if (ok) R.string.call_deleted else R.string.call_delete_failed,
                        Toast.LENGTH_SHORT).show()
                    if (ok) finish()
                }
            }.show()
    }

    /**
     * Polling, swipe and retry can each call this, and every call launches an independent
     * coroutine, so overlapping fetches render in whatever order they complete.
     */
    private fun load() {
        binding.swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                val call = BackendApi.getCall(this@CallDetailActivity, callId)
                stillProcessing = call.isProcessing
                binding.errorView.visibility = View.GONE
                render(call)
            } catch (t: Throwable) {
                binding.errorView.visibility = View.VISIBLE
                binding.loadErrorText.text = getString(R.string.detail_load_failed,
                    t.message ?: "unknown error")
            } finally {
                binding.swipeRefresh.isRefreshing = false
            }
        }
    }

    private fun render(call: BackendApi.CallDetail) {
        // Header
        binding.avatarText.text = call.displayName.firstOrNull { it.isLetter() }
            ?.uppercase() ?: "#"
        binding.callTitle.text = call.displayName
        // Any direction other than exactly "incoming", including an unknown value, is labelled
        // outgoing.
        val direction = if (call.direction == "incoming") getString(R.string.direction_incoming)
        else getString(R.string.direction_outgoing)
        // A missing duration is formatted as zero seconds.
        binding.callSubtitle.text = getString(R.string.pending_item_subtitle,
            direction, TimeFmt.mmss(call.durationSeconds ?: 0L), TimeFmt.listTime(call.callEndedAt))

        // Status chip, processing row and error text
        bindStatusChip(call)
        binding.processingRow.visibility = if (call.isProcessing) View.VISIBLE else View.GONE
        // Shown only for FAILED calls with a non-blank error message.
        binding.errorText.visibility =
            if (call.status == "FAILED" && !call.error.isNullOrBlank()) View.VISIBLE else View.GONE
        binding.errorText.text = call.error ?: ""

        // Summary
        val summary = call.extraction?.callSummary
        val hasSummary = !summary.isNullOrBlank()
        binding.summaryHeader.visibility = if (hasSummary) View.VISIBLE else View.GONE
        binding.summaryCard.visibility = if (hasSummary) View.VISIBLE else View.GONE
        binding.summaryText.text = summary ?: ""
        binding.saveNoteButton.visibility = if (hasSummary) View.VISIBLE else View.GONE
        // Listeners are rebound on every render so they capture the latest call and summary.
        binding.saveNoteButton.setOnClickListener { saveSummaryAsNote(call.displayName, summary.orEmpty()) }
        binding.shareButton.visibility = if (hasSummary) View.VISIBLE else View.GONE
        binding.shareButton.setOnClickListener { shareToWhatsApp(call) }

        // Commitments
        binding.commitmentsContainer.removeAllViews()
        binding.commitmentsHeader.visibility =
            if (call.commitments.isEmpty()) View.GONE else View.VISIBLE
        val inflater = LayoutInflater.from(this)
        for (c in call.commitments) {
            val row = ItemCommitmentBinding.inflate(inflater, binding.commitmentsContainer, true)
            // Underscores become spaces, so "follow_up" shows as "follow up"; a missing type shows
            // "OTHER".
            row.typeChip.text = c.type?.replace('_', ' ') ?: "OTHER"
            row.typeChip.backgroundTintList =
                android.content.res.ColorStateList.valueOf(getColor(R.color.status_processing_bg))
            row.typeChip.setTextColor(getColor(R.color.status_processing_text))
            row.descriptionText.text = c.description ?: ""
            row.verbatimText.visibility =
                if (c.verbatim.isNullOrBlank()) View.GONE else View.VISIBLE
            row.verbatimText.text = "“" + c.verbatim + "”"

            // Joins whichever of date and time are present with a space; both missing gives an
            // empty string, which hides the due line.
            val dueParts = listOfNotNull(c.dueDate, c.dueTime).joinToString(" ")
            row.dueText.visibility = if (dueParts.isNotBlank()) View.VISIBLE else View.GONE
            row.dueText.text = if (dueParts.isBlank()) "" else getString(R.string.detail_due, dueParts)

            val metaParts = mutableListOf<String>()
            // Known owner codes map to localized labels; any other value is shown as it arrives.
            c.owner?.let { metaParts += when (it) {
                "other_party" -> getString(R.string.commitment_owner_other)
                "me" -> getString(R.string.commitment_owner_me)
                "team" -> getString(R.string.commitment_owner_team)
                else -> it
            } }
            // Blank values and the literal text "null" are skipped; otherwise the first character
            // is uppercased, so "sales" becomes "Sales".
            c.assigneeTeam?.takeIf { it.isNotBlank() && it != "null" }?.let {
                metaParts += it.replaceFirstChar { ch -> ch.uppercase() }
            }
            if (c.routes.isNotEmpty()) metaParts += c.routes.joinToString(", ") { r -> r.replace('_', ' ') }
            row.metaText.visibility = if (metaParts.isNotEmpty()) View.VISIBLE else View.GONE
            row.metaText.text = metaParts.joinToString(" · ")

            // Calendar event time: due date in Asia/Kolkata, 10:00 when no time is given.
            val dueMillis = c.dueDate?.let { date ->
                runCatching {
                    // Expects an ISO date and an HH:mm time, appending ":00" for seconds; a time
                    // already carrying seconds or any malformed value throws, runCatching turns
                    // that into null, and the calendar button is hidden.
                    java.time.LocalDateTime.parse(date + "T" + (c.dueTime ?: "10:00") + ":00")
                        .atZone(java.time.ZoneId.of("Asia/Kolkata"))
                        .toInstant().toEpochMilli()
                }.getOrNull()
            }
            row.addCalendarButton.visibility = if (dueMillis != null) View.VISIBLE else View.GONE
            row.addCalendarButton.setOnClickListener {
                if (dueMillis != null) CalendarIntent.addEvent(
                    this, c.description ?: "", c.verbatim, dueMillis)
            }
        }
    }

    /** Share a call's summary + commitments to the team's WhatsApp. */
    private fun shareToWhatsApp(call: BackendApi.CallDetail) {
        val extraction = call.extraction
        val body = buildString {
            appendLine("📞 ${getString(R.string.note_from_call, call.displayName)}")
            appendLine()
            extraction?.callSummary?.let { appendLine(it) }
            // Cancelled commitments are left out of the shared text.
            val commitments = call.commitments.filter { it.state != "cancelled" }
            if (commitments.isNotEmpty()) {
                appendLine()
                appendLine(getString(R.string.detail_section_commitments) + ":")
                commitments.forEach { c ->
                    append("• ").append(c.description.orEmpty())
                    val due = listOfNotNull(c.dueDate, c.dueTime).joinToString(" ")
                    if (due.isNotBlank()) append(" (").append(due).append(")")
                    appendLine()
                }
            }
        }.trim()
        lifecycleScope.launch {
            val phone = SettingsRepository.get(this@CallDetailActivity).current().teamWhatsapp
                .filter { it.isDigit() }
            if (phone.isNotBlank()) {
                // The message body is URI-encoded so it survives as the text query parameter.
                val url = "https://wa.me/$phone?text=" + android.net.Uri.encode(body)
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                    // Stops here on success; if no app can open the link, control falls through to
                    // the plain-text send intent.
                    return@launch
                } catch (_: ActivityNotFoundException) { /* fall through to share sheet */ }
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, body)
            }
            try {
                // Intent(send) copies the send intent, so setting a package on the copy leaves
                // send unchanged for the next attempt; the consumer app is tried first, then the
                // business app.
                startActivity(Intent(send).setPackage("com.whatsapp"))
            } catch (_: ActivityNotFoundException) {
                try {
                    startActivity(Intent(send).setPackage("com.whatsapp.w4b"))
                } catch (_: ActivityNotFoundException) {
                    // Last resort when neither WhatsApp package is installed: a chooser of any app
                    // that accepts plain text.
                    startActivity(Intent.createChooser(send, getString(R.string.share_whatsapp)))
                }
            }
        }
    }

    private fun saveSummaryAsNote(contact: String, summary: String) {
        // Disabled while the request is in flight to prevent duplicate notes, and re-enabled
        // afterwards whether the save succeeded or not.
        binding.saveNoteButton.isEnabled = false
        lifecycleScope.launch {
            val ok = runCatching {
                BackendApi.saveNote(this@CallDetailActivity, summary,
                    getString(R.string.note_from_call, contact), callId)
            }.isSuccess
            Toast.makeText(this@CallDetailActivity,
                if (ok) R.string.note_saved else R.string.note_save_failed,
                Toast.LENGTH_SHORT).show()
            binding.saveNoteButton.isEnabled = true
        }
    }

    private fun bindStatusChip(call: BackendApi.CallDetail) {
        // isProcessing is checked first, so it overrides any status value; unrecognized statuses
        // fall back to the processing label and colors.
        val (label, bg, fg) = when {
            call.isProcessing -> Triple(R.string.status_processing, R.color.status_processing_bg, R.color.status_processing_text)
            call.status == "DONE" -> Triple(R.string.status_done, R.color.status_done_bg, R.color.status_done_text)
            call.status == "NEEDS_REVIEW" -> Triple(R.string.status_needs_review, R.color.status_review_bg, R.color.status_review_text)
            call.status == "FAILED" -> Triple(R.string.status_failed, R.color.status_failed_bg, R.color.status_failed_text)
            else -> Triple(R.string.status_processing, R.color.status_processing_bg, R.color.status_processing_text)
        }
        binding.statusChip.text = getString(label)
        binding.statusChip.backgroundTintList =
            android.content.res.ColorStateList.valueOf(getColor(bg))
        binding.statusChip.setTextColor(getColor(fg))
    }

    companion object {
        private const val EXTRA_CALL_ID = "server_call_id"
        private const val POLL_INTERVAL_MS = 5_000L
        /**
         * EXTRA_CALL_ID is private, so callers build the launch intent through this factory to get
         * the key right.
         */
        fun intent(context: Context, serverCallId: String): Intent =
            Intent(context, CallDetailActivity::class.java)
                .putExtra(EXTRA_CALL_ID, serverCallId)
    }
}
