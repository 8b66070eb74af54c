/*
 * Polls the backend for a processed call, then lets the user approve or reject each extracted
 * task, edit its due time or owner, add a note, and send it back. onCreate starts poll(), which
 * calls renderHeader on every successful fetch and either shows the analysing box or hands off
 * once to renderBody. renderBody builds one card per task and a matching TaskRow, and each row's
 * Yes/No toggle group stays the record of whether it is approved. save() reads rows, hasTasks and
 * currentStatus to choose which backend calls to make. openItemSheet is a separate path that
 * creates a standalone reminder or schedule item.
 */
package com.evvolia.callforge.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.evvolia.callforge.databinding.ActivityTaskApprovalBinding
import com.evvolia.callforge.databinding.DialogNewItemBinding
import com.evvolia.callforge.databinding.ItemTaskApproveBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.util.TimeFmt
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import com.evvolia.callforge.R

/**
 * Shows a processed call's summary and extracted tasks so the human can approve,
 * re-time or reassign them, add a note, or add a reminder/schedule of their own.
 */
class TaskApprovalActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityTaskApprovalBinding
    internal lateinit var callId: String
    /**
     * One entry per rendered task card, in the same order; cleared and refilled by renderBody and
     * read by updateSaveLabel and save.
     */
    private val rows = mutableListOf<TaskRow>()
    /**
     * Status from the latest successful poll; save() sends approvals only while this is
     * AWAITING_APPROVAL.
     */
    private var currentStatus = ""
    /**
     * Set in renderBody from the commitment count; until then updateSaveLabel shows the plain save
     * label and save() skips approval.
     */
    private var hasTasks = false
    private var headerAnimated = false
    /**
     * Guards renderBody so a second call cannot clear rows and throw away the user's Yes/No
     * choices and edits.
     */
    private var bodyRendered = false
    /**
     * Start of polling, used by showAnalysing to show elapsed seconds.
     */
    private var pollStartMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing call id finishes and returns before binding is inflated, so nothing later
        // touches the uninitialised lateinit fields.
        callId = intent.getStringExtra(EXTRA_CALL_ID) ?: run { finish(); return }
        binding = ActivityTaskApprovalBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Touching outside the window does not close the screen, so a stray tap cannot discard
        // unsaved choices.
        setFinishOnTouchOutside(false)

        binding.dismissButton.setOnClickListener { finish() }
        binding.saveButton.setOnClickListener { save() }
        binding.addReminderButton.setOnClickListener { openItemSheet("reminder") }
        binding.addScheduleButton.setOnClickListener { openItemSheet("schedule") }

        // Polling starts only after every listener is attached.
        poll()
    }

    /**
     * Hides or shows the reminder, summary and notes groups together, so the analysing state and
     * the rendered body never appear at once.
     */
    private fun setGroupsVisible(visible: Boolean) {
        binding.groupReminder.visibility = if (visible) View.VISIBLE else View.GONE
        binding.groupSummary.visibility = if (visible) View.VISIBLE else View.GONE
        binding.groupNotes.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Poll the call until extraction lands, giving up after MAX_POLLS attempts. */
    private fun poll() {
        pollStartMs = System.currentTimeMillis()
        // lifecycleScope cancels this loop when the activity is destroyed; the isActive check
        // stops a pending iteration from touching views afterwards.
        lifecycleScope.launch {
            var shown = false
            repeat(MAX_POLLS) {
                if (!isActive) return@launch
                // runCatching turns any exception from getCall into null, so network errors and
                // failed parsing take the same path.
                val detail = runCatching { BackendApi.getCall(this@TaskApprovalActivity, callId) }.getOrNull()
                if (detail == null) {
                    // Only a failure before anything was shown closes the screen.
                    if (!shown) {
                        Toast.makeText(this@TaskApprovalActivity,
                            getString(R.string.detail_load_failed, "network"),
                            Toast.LENGTH_LONG).show()
                        finish()
                        return@launch
                    }
                } else {
                    // The header is redrawn on every successful fetch, even FAILED or
                    // still-processing ones, so name and timing show while extraction runs.
                    renderHeader(detail)
                    currentStatus = detail.status
                    if (detail.status == "FAILED") {
                        // Extraction gave up: stop the spinner and say so.
                        binding.analysingBox.visibility = View.GONE
                        binding.groupSummary.visibility = View.VISIBLE
                        binding.summaryText.text = getString(R.string.error_processing_failed)
                        return@launch
                    }
                    when {
                        // Returning ends the polling loop, so renderBody runs once from here.
                        isReady(detail) -> { renderBody(detail); return@launch }
                        else -> { showAnalysing(detail.status); shown = true }
                    }
                }
                // The first fetch runs at once; each later one waits POLL_MS, so MAX_POLLS
                // attempts cover about MAX_POLLS × POLL_MS.
                delay(POLL_MS)
            }
        }
    }

    /**
     * Ready needs all three: the processing flag off, a status outside PROCESSING, and a non-null
     * extraction. A status of "ROUTING" with an extraction present still counts as not ready.
     */
    private fun isReady(d: BackendApi.CallDetail): Boolean =
        !d.isProcessing && d.status !in PROCESSING && d.extraction != null

    /** Shows the analysing box with the current stage and elapsed seconds. */
    private fun showAnalysing(status: String? = null) {
        binding.analysingBox.visibility = View.VISIBLE
        setGroupsVisible(false)
        // Whole seconds since polling began, e.g. 7,400 ms gives 7; coerceAtLeast keeps a clock
        // change from showing a negative value.
        val elapsed = ((System.currentTimeMillis() - pollStartMs) / 1000).coerceAtLeast(0)
        // Unknown statuses, ROUTING included, fall back to the preparing label.
        val stage = when (status) {
            "UPLOADED" -> getString(R.string.approve_stage_upload)
            "TRANSCRIBING" -> getString(R.string.approve_stage_transcribe)
            "EXTRACTING" -> getString(R.string.approve_stage_extract)
            else -> getString(R.string.approve_stage_prep)
        }
        binding.analysingStage.text = getString(R.string.approve_stage_fmt, stage, elapsed)
    }

    /** Name + direction + time + length, available before the extraction body. */
    private fun renderHeader(d: BackendApi.CallDetail) {
        binding.callName.text = d.displayName
        binding.avatarText.text = initials(d.displayName)
        // headerAnimated makes the avatar pop only on the first header render, not on every poll.
        if (!headerAnimated) { headerAnimated = true; binding.avatarText.pop(80L) }
        // Only present parts are added, so the " · " separator never doubles. For example, a blank
        // direction with a time and a 0-second duration gives just the time.
        val sub = buildList {
            // The first letter is capitalised, e.g. "incoming" becomes "Incoming".
            d.direction?.takeIf { it.isNotBlank() }?.let { dir ->
                add(dir.replaceFirstChar { it.uppercase() })
            }
            d.callEndedAt?.let { add(TimeFmt.listTime(it)) }
            d.durationSeconds?.takeIf { it > 0 }?.let { add(TimeFmt.mmss(it)) }
        }
        binding.callSub.text = sub.joinToString(" · ")
    }

    private fun renderBody(d: BackendApi.CallDetail) {
        if (bodyRendered) return
        bodyRendered = true
        binding.analysingBox.visibility = View.GONE
        setGroupsVisible(true)
        val ext = d.extraction

        // Sentiment chip, hidden when there is no known label.
        val senti = sentimentLabel(ext?.sentiment)
        binding.sentimentChip.visibility = if (senti != null) View.VISIBLE else View.GONE
        if (senti != null) binding.sentimentChip.text = senti

        // Languages heard in the call, shown as chips.
        val langs = ext?.languagesDetected.orEmpty()
        // Chips are removed before adding, so the language list cannot pile up duplicates.
        binding.langChips.removeAllViews()
        binding.langChips.visibility = if (langs.isNotEmpty()) View.VISIBLE else View.GONE
        langs.forEach { code -> binding.langChips.addView(langChip(code)) }

        // Notes: the headline summary plus, if present, the key details the call surfaced.
        binding.summaryLabel.visibility = View.VISIBLE
        binding.summaryText.visibility = View.VISIBLE
        binding.summaryText.text = ext?.callSummary ?: getString(R.string.approve_no_summary)

        val keyPoints = ext?.keyPoints.orEmpty()
        binding.keyPointsCard.visibility = if (keyPoints.isNotEmpty()) View.VISIBLE else View.GONE
        binding.keyPointsLabel.visibility = if (keyPoints.isNotEmpty()) View.VISIBLE else View.GONE
        binding.keyPointsContainer.removeAllViews()
        keyPoints.forEach { binding.keyPointsContainer.addView(bulletView(it)) }

        binding.tasksContainer.removeAllViews()
        rows.clear()
        val taskCards = mutableListOf<View>()
        val inflater = LayoutInflater.from(this)
        // Each card is inflated straight into tasksContainer (attach = true) and also collected in
        // taskCards for the reveal animation.
        d.commitments.forEach { task ->
            val tb = ItemTaskApproveBinding.inflate(inflater, binding.tasksContainer, true)
            taskCards += tb.root
            tb.taskType.text = typeLabel(task.type)
            tb.ownerBadge.text = ownerLabel(task.owner, task.assigneeTeam)
            tb.taskDescription.text = task.description.orEmpty()

            // Where the task is routed; the calendar note only shows when the task has a due time.
            val recipients = routesLabel(task.routes, task.assigneeTeam)
            val calNote = getString(R.string.approve_calendar_note)
            // Pieces join with " · ". For example, routes ["reminder", "crm_log"] with a due time
            // give the routes label, then the calendar note; no routes and no due time hide the
            // line.
            val routingLine = listOf(
                recipients.takeIf { it.isNotEmpty() },
                calNote.takeIf { !task.dueTime.isNullOrBlank() },
            ).filterNotNull().joinToString(" · ")
            tb.routesText.visibility = if (routingLine.isNotEmpty()) View.VISIBLE else View.GONE
            tb.routesText.text = routingLine

            // The moment in the call this task came from.
            val verbatim = task.verbatim?.trim().orEmpty()
            tb.taskVerbatim.visibility = if (verbatim.isNotEmpty()) View.VISIBLE else View.GONE
            if (verbatim.isNotEmpty()) tb.taskVerbatim.text = "🗣  “$verbatim”"

            // Review cue: low confidence or missing due date → double-check.
            val needsReview = (task.confidence != null && task.confidence < 0.7) || task.dueDate == null
            tb.reviewFlag.visibility = if (needsReview) View.VISIBLE else View.GONE
            if (needsReview) tb.reviewFlag.text = getString(R.string.approve_double_check)

            // Message the person, prefilled with the task; the human sends.
            tb.msgButton.visibility = if (!d.phoneNumber.isNullOrBlank()) View.VISIBLE else View.GONE
            // The click is bound to the task text as extracted; owner or due edits do not change
            // the prefilled message.
            tb.msgButton.setOnClickListener { openPrefilledMessage(d.phoneNumber, task.description.orEmpty()) }

            // Per-item Yes/No decides whether the task is approved.
            val row = TaskRow(task.id, task.dueDate, task.dueTime, false, task.owner, task.assigneeTeam, tb.taskDecision)
            tb.dueChip.text = dueChipText(row.dueDate, row.dueTime)
            tb.dueChip.setOnClickListener { pickDueFor(row, tb.dueChip) }
            tb.ownerBadge.setOnClickListener {
                // Cycles me → other_party → team → me; a null or unknown owner moves to "me". It
                // marks the row changed so save() sends the new owner.
                row.owner = when (row.owner?.lowercase()) {"me" -> "other_party"; "other_party" -> "team"; else -> "me"}
                row.changed = true; tb.ownerBadge.text = ownerLabel(row.owner, row.team)
            }
            // Any Yes/No toggle recomputes the save button's count label.
            tb.taskDecision.addOnButtonCheckedListener { _, _, _ -> updateSaveLabel() }
            rows += row
        }
        updateSaveLabel()

        // hasTasks is set only after updateSaveLabel has run above, so that first call shows the
        // plain save label.
        hasTasks = d.commitments.isNotEmpty()
        binding.tasksHeader.visibility = if (hasTasks) View.VISIBLE else View.GONE
        binding.tasksHint.visibility = if (hasTasks) View.VISIBLE else View.GONE
        binding.emptyText.visibility = if (hasTasks) View.GONE else View.VISIBLE

        // Cascade the newly-shown content in.
        val cascade = buildList<View> {
            if (binding.sentimentChip.visibility == View.VISIBLE) add(binding.sentimentChip)
            add(binding.summaryText)
            if (binding.keyPointsContainer.childCount > 0) add(binding.keyPointsContainer)
            if (hasTasks) add(binding.tasksHeader)
            addAll(taskCards)
            if (!hasTasks) add(binding.emptyText)
        }
        cascade.staggerReveal()
        // The confirm haptic fires 120 ms after the reveal starts.
        binding.root.postDelayed({ binding.root.confirmHaptic() }, 120)
    }

    /** Open the person's WhatsApp chat prefilled with the task text; the human sends.
     *  Sanitizes the phone for wa.me and falls back to the built-in SMS app. */
    private fun openPrefilledMessage(phoneNumber: String?, text: String) {
        // Only digits are kept, e.g. "+12 (34) 56" becomes "123456"; a number with no digits does
        // nothing.
        val to = phoneNumber.orEmpty().filter { it.isDigit() }
        if (to.isEmpty()) return
        // The task text is percent-encoded so spaces and symbols survive in the link's query.
        val enc = Uri.encode(text)
        try {
            // The wa.me link is tried first; if no app can handle it, the SMS fallback opens with
            // the text in the sms_body extra.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$to?text=$enc")))
        } catch (_: ActivityNotFoundException) {
            try {
                startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:$to"))
                    .putExtra("sms_body", text))
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "No messaging app found", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun bulletView(point: String) = TextView(this).apply {
        val bullet = "•"
        // The span colours only the bullet character (0 until bullet.length) with the primary
        // colour; the point text keeps the body colour.
        text = android.text.SpannableString("$bullet  $point").apply {
            setSpan(android.text.style.ForegroundColorSpan(
                colorAttr(com.google.android.material.R.attr.colorPrimary)), 0, bullet.length,
                android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setTextAppearance(com.google.android.material.R.style.TextAppearance_Material3_BodyMedium)
        setTextColor(colorAttr(com.google.android.material.R.attr.colorOnSurface))
        setLineSpacing(0f, 1.2f)
        // 5 dp is converted to pixels for top and bottom padding between bullets.
        val dp = (5 * resources.displayMetrics.density).toInt()
        setPadding(0, dp, 0, dp)
    }

    /** A read-only chip for one detected language (uppercased code, e.g. "HI"). */
    private fun langChip(code: String) = Chip(this).apply {
        text = code.uppercase(java.util.Locale.US)
        isClickable = false
        isCheckable = false
        // 30 dp minimum height in pixels; turning off the minimum touch target keeps the chips
        // compact, since they are not clickable.
        chipMinHeight = 30 * resources.displayMetrics.density
        setEnsureMinTouchTargetSize(false)
    }

    /**
     * The match ignores case; any other value returns null, which hides the sentiment chip.
     */
    private fun sentimentLabel(sentiment: String?): String? = when (sentiment?.lowercase()) {
        "positive" -> getString(R.string.sentiment_positive)
        "neutral" -> getString(R.string.sentiment_neutral)
        "tense" -> getString(R.string.sentiment_tense)
        "negative" -> getString(R.string.sentiment_negative)
        else -> null
    }

    /**
     * Splits on runs of whitespace. "Asha Rao" gives "AR", a one-word name gives its first two
     * letters uppercased, and a blank name gives "?".
     */
    private fun initials(name: String): String {
        val parts = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        return when {
            parts.isEmpty() -> "?"
            parts.size == 1 -> parts[0].take(2).uppercase(Locale.US)
            else -> (parts[0].take(1) + parts[1].take(1)).uppercase(Locale.US)
        }
    }

    /**
     * resolveAttribute follows references (true), so data holds the resolved colour value.
     */
    private fun colorAttr(attr: Int): Int = TypedValue().also {
        theme.resolveAttribute(attr, it, true)
    }.data

    /**
     * Case-insensitive match on the task type; null or unknown types get the generic task label.
     */
    private fun typeLabel(type: String?): String = when (type?.uppercase()) {
        "CALLBACK" -> "📞  Callback"
        "QUOTE_REQUEST" -> "📝  Quote"
        "MEETING_VISIT" -> "🧭  Visit"
        "SEND_DOCUMENT" -> "📄  Send document"
        "ORDER_STATUS" -> "📦  Order status"
        "PAYMENT_FOLLOWUP" -> "💰  Payment"
        "INTERNAL_HANDOFF" -> "👥  Team handoff"
        else -> "✅  Task"
    }

    /** Translate the extractor's owner code (me / other_party / team) to plain labels. */
    private fun ownerLabel(owner: String?, team: String?): String = when (owner?.lowercase()) {
        "me" -> getString(R.string.approve_owner_you)
        "team" -> team?.replaceFirstChar { it.uppercase() } ?: getString(R.string.approve_owner_team)
        "other_party" -> getString(R.string.approve_owner_them)
        else -> "—"
    }

    /** Plain-English "→ …" line for a task's routing. */
    private fun routesLabel(routes: List<String>, team: String?): String {
        // Unknown route codes are dropped; team_notify adds the capitalised team name after a
        // colon when one is known.
        val parts = routes.mapNotNull {
            when (it) {
                "reminder" -> getString(R.string.route_reminder)
                "team_notify" -> getString(R.string.route_team) +
                    (team?.let { t -> ": ${t.replaceFirstChar { c -> c.uppercase() }}" } ?: "")
                "crm_log" -> getString(R.string.route_crm)
                else -> null
            }
        }
        // An empty string tells the caller to leave out the routing part.
        return if (parts.isNotEmpty()) "→ " + parts.joinToString(" · ") else ""
    }

    private fun dueChipText(date: String?, time: String?): String {
        // A null or blank date shows the set-date prompt, and any time is then ignored.
        if (date.isNullOrBlank()) return getString(R.string.approve_set_date)
        val pretty = runCatching {
            // An unparseable date falls back to the raw string, not an error.
            LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd MMM", Locale.US))
        }.getOrElse { date }
        val t = time?.let { formatTime12(it) }
        return if (t != null) "$pretty · $t" else pretty
    }

    private fun formatTime12(hm: String): String = runCatching {
        // take(5) drops seconds, so "14:30:00" shows as "2:30 PM"; an unparseable value is shown
        // unchanged.
        LocalTime.parse(hm.take(5)).format(DateTimeFormatter.ofPattern("h:mm a", Locale.US))
    }.getOrElse { hm }

    /** Date first, then time — a real calendar day picker. */
    private fun pickDueFor(row: TaskRow, chip: Chip) {
        // The stored date is turned into UTC-midnight millis, the form MaterialDatePicker uses;
        // the picker result is read back in UTC too, so the calendar day round-trips unchanged.
        val initial = row.dueDate?.let {
            runCatching { LocalDate.parse(it).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
        } ?: MaterialDatePicker.todayInUtcMilliseconds()
        val datePicker = MaterialDatePicker.Builder.datePicker().setSelection(initial).build()
        datePicker.addOnPositiveButtonClickListener { millis ->
            row.dueDate = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
            row.changed = true
            chip.text = dueChipText(row.dueDate, row.dueTime)
            // Prefills the time picker from the stored time, e.g. "09:45" gives 9 and 45; with no
            // time it starts at 10:00.
            val hour = row.dueTime?.substringBefore(':')?.toIntOrNull() ?: 10
            val minute = row.dueTime?.substringAfter(':')?.take(2)?.toIntOrNull() ?: 0
            val timePicker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H).setHour(hour).setMinute(minute)
                .setTitleText(getString(R.string.approve_pick_time)).build()
            timePicker.addOnPositiveButtonClickListener {
                // Stored as zero-padded 24-hour "HH:mm" whatever the 12-hour display, e.g. 2:05 PM
                // gives "14:05".
                row.dueTime = String.format(Locale.US, "%02d:%02d", timePicker.hour, timePicker.minute)
                chip.text = dueChipText(row.dueDate, row.dueTime)
            }
            // The time picker opens only after a date is confirmed. Cancelling the date leaves the
            // row untouched; cancelling the time keeps the new date and the old time.
            timePicker.show(supportFragmentManager, "duetime")
        }
        datePicker.show(supportFragmentManager, "duedate")
    }

    private fun updateSaveLabel() {
        if (!hasTasks) { binding.saveButton.text = getString(R.string.approve_save); return }
        val total = rows.size
        val chosen = rows.count { it.isApproved() }
        // For example, with 3 rows: 0 Yes gives the ignore-all label, 3 gives add-all(3), and 2
        // gives partial(2, 3).
        binding.saveButton.text = when (chosen) {
            0 -> getString(R.string.approve_ignore_all)
            total -> getString(R.string.approve_add_all, total)
            else -> getString(R.string.approve_add_partial, chosen, total)
        }
    }

    private fun save() {
        // Approved ids come from the toggle groups, and edits are collected separately, so an
        // edited row is sent as an edit whether or not it was approved.
        val approved = rows.filter { it.isApproved() }.map { it.id }
        // Only rows the human edited (due date or owner) are sent as edits.
        val edits = rows.filter { it.changed }.map {
            BackendApi.DueEdit(it.id, it.dueDate, it.dueTime, it.owner)
        }
        val notes = binding.noteInput.text?.toString()?.trim().orEmpty()
        // Approval is sent only when tasks exist and the last polled status was AWAITING_APPROVAL.
        val willSchedule = hasTasks && currentStatus == "AWAITING_APPROVAL"
        // With nothing to approve and no note, the screen just closes with no network call.
        if (!willSchedule && notes.isBlank()) { finish(); return }
        binding.saveButton.isEnabled = false
        binding.statusText.visibility = View.VISIBLE
        binding.statusText.text = getString(R.string.approve_saving)
        lifecycleScope.launch { saveApproval(willSchedule, approved, edits, notes) }
    }

    /** Add a reminder or schedule straight to the backend. */
    private fun openItemSheet(defaultKind: String) {
        val b = DialogNewItemBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(b.root)
        // Pre-selects the toggle from the button that opened the sheet; the user may switch kinds
        // before saving.
        b.kindToggle.check(if (defaultKind == "schedule") R.id.kindSchedule else R.id.kindReminder)
        // The title starts prefilled from the caller name shown in the header.
        b.inputTitle.setText(getString(R.string.approve_add_title_prefix, binding.callName.text))

        // due stays null until a date or time is confirmed, so an untouched sheet creates an item
        // with no due time.
        var due: Long? = null
        fun refreshDue() {
            b.dueLabel.text = due?.let { TimeFmt.listTime(it) } ?: ""
        }
        // cal starts at the current moment; picking only a time gives today at that time.
        val cal = java.util.Calendar.getInstance()
        // Copies the calendar into due and refreshes the label; both pickers call this after
        // changing cal.
        fun refreshCal() { due = cal.timeInMillis; refreshDue() }
        b.pickDate.setOnClickListener {
            // The picker works in UTC, so the local day is handed over as the same day in UTC.
            val picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(cal.timeInMillis + cal.timeZone.getOffset(cal.timeInMillis)).build()
            picker.addOnPositiveButtonClickListener { sel ->
                // The picker hands back midnight UTC of the chosen day, so the day is read in UTC.
                val picked = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = sel }
                // Only year, month and day are copied, so a time chosen earlier is kept.
                cal.set(picked.get(java.util.Calendar.YEAR), picked.get(java.util.Calendar.MONTH),
                    picked.get(java.util.Calendar.DAY_OF_MONTH))
                refreshCal()
            }
            picker.show(supportFragmentManager, "date")
        }
        b.pickTime.setOnClickListener {
            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(cal.get(java.util.Calendar.HOUR_OF_DAY))
                .setMinute(cal.get(java.util.Calendar.MINUTE))
                .build()
            picker.addOnPositiveButtonClickListener {
                cal.set(java.util.Calendar.HOUR_OF_DAY, picker.hour)
                cal.set(java.util.Calendar.MINUTE, picker.minute)
                // Seconds are zeroed, so due lands exactly on the chosen minute.
                cal.set(java.util.Calendar.SECOND, 0)
                refreshCal()
            }
            picker.show(supportFragmentManager, "time")
        }

        b.saveItem.setOnClickListener {
            val title = b.inputTitle.text?.toString()?.trim().orEmpty()
            if (title.isBlank()) {
                Toast.makeText(this, R.string.item_needs_title, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Any selection other than schedule, including none, saves as a reminder.
            val kind = if (b.kindToggle.checkedButtonId == R.id.kindSchedule) "schedule" else "reminder"
            // A blank note is sent as null, not an empty string.
            val desc = b.inputNote.text?.toString()?.trim()?.ifBlank { null }
            // due is read once here, so later picker changes do not alter the request in flight.
            val dueAt = due
            // The button stays disabled while the request runs to prevent double submits; it is
            // re-enabled only on failure, and success dismisses the sheet.
            b.saveItem.isEnabled = false
            lifecycleScope.launch { createItemFromSheet(kind, title, desc, dueAt, dialog, b) }
        }
        dialog.show()
    }

    /**
     * Per-task state that the user can edit, paired with its card's toggle group; save() reads id,
     * due fields, owner and changed from here.
     */
    private class TaskRow(
        val id: String,
        var dueDate: String?,
        var dueTime: String?,
        /** True once the human edited this task's due date or owner. */
        var changed: Boolean,
        var owner: String?,
        val team: String?,
        val decision: MaterialButtonToggleGroup,
    ) { fun isApproved() = decision.checkedButtonId == R.id.taskYesButton }

    companion object {
        /**
         * The intent extra key that onCreate reads the call id from.
         */
        private const val EXTRA_CALL_ID = "server_call_id"
        // Pipeline stages that mean extraction hasn't produced results yet.
        private val PROCESSING = setOf("UPLOADED", "TRANSCRIBING", "EXTRACTING", "ROUTING")
        private const val POLL_MS = 3_000L
        private const val MAX_POLLS = 40   // ~2 minutes of polling

        /**
         * NEW_TASK lets a non-activity context start this screen, and EXCLUDE_FROM_RECENTS keeps
         * it out of the recents list.
         */
        fun intent(context: Context, serverCallId: String): Intent =
            Intent(context, TaskApprovalActivity::class.java)
                .putExtra(EXTRA_CALL_ID, serverCallId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    }
}
