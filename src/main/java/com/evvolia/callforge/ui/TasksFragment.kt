/*
 * Loads personal reminder or schedule items and call follow-up tasks from the backend, merges them
 * into one list of TaskItem, buckets them by due date and hands the rows to TasksAdapter. A load
 * runs on resume, on pull-to-refresh, on retry, after an item is marked done and after a new item
 * is saved. Row actions dial, open WhatsApp, add a calendar event or complete the entry on the
 * backend, and each action picks its path by whether the entry carries a call id. A bottom sheet
 * collects a new item and schedules a local reminder when it has a due time. The view binding is
 * nulled when the view is destroyed, so async code checks it before touching views.
 */
package com.evvolia.callforge.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.DialogNewItemBinding
import com.evvolia.callforge.databinding.FragmentTasksBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.reminder.CalendarIntent
import com.evvolia.callforge.reminder.ReminderWorker
import com.evvolia.callforge.util.TimeFmt
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone

/** Tasks, grouped Overdue / Today / Upcoming / No date. Tapping a call item opens
 *  its call detail; tapping a personal schedule item adds it to the calendar.
 *  Personal reminder/schedule items are listed alongside call follow-ups, with
 *  call / WhatsApp / calendar / done actions. A FAB creates a reminder or schedule.
 *  Pull to refresh. */
class TasksFragment : Fragment() {
    /**
     * Set only between onCreateView and onDestroyView; the binding getter throws if it is used
     * outside that window.
     */
    private var _binding: FragmentTasksBinding? = null
    private val binding get() = _binding!!
    private lateinit var adapter: TasksAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTasksBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A tap opens call detail when callId is set; personal items have an empty callId, and
        // only those typed SCHEDULE open the calendar, so a tapped reminder does nothing.
        adapter = TasksAdapter(
            onClick = { t -> if (t.callId.isNotBlank()) startActivity(CallDetailActivity.intent(requireContext(), t.callId)) else if (t.type == "SCHEDULE") addScheduleToCalendar(t) },
            onCall = { dial(it.phoneNumber) },
            onWhatsapp = { openWhatsapp(it) },
            onCalendar = { addScheduleToCalendar(it) },
            onDone = { markDone(it) },
        )
        binding.tasksList.layoutManager = LinearLayoutManager(requireContext())
        binding.tasksList.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { load() }
        binding.addFab.setOnClickListener { showCreateSheet() }
        binding.retryButton.setOnClickListener { load() }
    }

    /**
     * Reloading on each resume makes changes made in other screens show up on return.
     */
    override fun onResume() { super.onResume(); load() }

    private fun load() {
        binding.swipeRefresh.isRefreshing = true
        binding.errorView.isVisible = false
        viewLifecycleOwner.lifecycleScope.launch {
            val all = ArrayList<BackendApi.TaskItem>()
            // The two requests run one after the other, and each is wrapped in runCatching so that
            // a failure in one still lets the other's results be listed.
            val itemsResult = runCatching { BackendApi.listItems(requireContext()) }
            val tasksResult = runCatching { BackendApi.myTasks(requireContext()) }

            // Personal items are added before call tasks, and that order survives in the unsorted
            // No date group.
            itemsResult.getOrNull()?.items?.forEach { all += it.asTaskItem() }
            tasksResult.getOrNull()?.items?.let { all += it }
            // The view may have been destroyed while the requests were pending; returning here
            // keeps the binding getter from throwing.
            if (_binding == null) return@launch

            val failed = itemsResult.isFailure && tasksResult.isFailure
            if (failed && all.isEmpty()) {
                // Only a *total* failure shows the error; a single failed leg still lists the rest.
                binding.errorView.isVisible = true
                binding.emptyView.isVisible = false
                // The message comes from the items request first and then the tasks request, and
                // "offline" is used when the exception has no message.
                binding.errorText.text = getString(R.string.load_failed, (itemsResult.exceptionOrNull() ?: tasksResult.exceptionOrNull())?.message ?: "offline")
                adapter.submitList(emptyList())
            } else {
                binding.errorView.isVisible = false
                adapter.submitList(groupByDue(all))
                // When one request fails and the other returns nothing, the empty view shows
                // instead of the error view.
                binding.emptyView.isVisible = all.isEmpty()
            }
            binding.swipeRefresh.isRefreshing = false
        }
    }

    /** Mark a tap-action item done — call follow-ups as tasks, personal items as
     *  items. On success refresh the list. */
    private fun markDone(t: BackendApi.TaskItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Follow-ups carry a call id and complete as tasks; entries built by asTaskItem
                // have an empty callId and complete as items.
                if (t.callId.isNotBlank()) BackendApi.completeTask(requireContext(), t.id)
                else BackendApi.completeItem(requireContext(), t.id)
                Toast.makeText(requireContext(), R.string.task_marked_done, Toast.LENGTH_SHORT).show()
                // The list is refetched rather than the row being removed locally.
                load()
            } catch (e: Throwable) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.task_done_failed, e.message ?: "error"),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /** Bucket open items by due date into Overdue / Today / Upcoming / No date
     *  sections; the dated ones are sorted by due date then time. Empty sections are dropped. */
    private fun groupByDue(tasks: List<BackendApi.TaskItem>): List<TaskRow> {
        // This uses the device's default zone. The checks below compare strings, so dueDate must
        // be in the same yyyy-MM-dd form to bucket correctly.
        val today = LocalDate.now().toString() // yyyy-MM-dd
        val overdue = ArrayList<BackendApi.TaskItem>()
        val todayList = ArrayList<BackendApi.TaskItem>()
        val upcoming = ArrayList<BackendApi.TaskItem>()
        val noDate = ArrayList<BackendApi.TaskItem>()
        for (t in tasks) {
            val d = t.dueDate
            when {
                d.isNullOrBlank() -> noDate += t
                // A due date that is lexically before today's string counts as overdue, an equal
                // one as today, and a later one as upcoming.
                d < today -> overdue += t
                d == today -> todayList += t
                else -> upcoming += t
            }
        }
        // ISO yyyy-MM-dd sorts lexicographically = chronologically; tie-break by time.
        val byDate = compareBy<BackendApi.TaskItem>({ it.dueDate ?: "" }, { it.dueTime ?: "" })
        // Within a day, an entry with no time sorts first because "" is less than any time string.
        // The noDate list is left in arrival order.
        overdue.sortWith(byDate); todayList.sortWith(byDate); upcoming.sortWith(byDate)

        val out = ArrayList<TaskRow>()
        fun add(titleRes: Int, group: List<BackendApi.TaskItem>) {
            if (group.isEmpty()) return
            // Each non-empty group adds one header carrying its size, then its rows; three overdue
            // entries give one header with count 3 and three Item rows.
            out += TaskRow.Header(getString(titleRes), group.size)
            group.forEach { out += TaskRow.Item(it) }
        }
        add(R.string.tasks_group_overdue, overdue)
        add(R.string.tasks_group_today, todayList)
        add(R.string.tasks_group_upcoming, upcoming)
        add(R.string.tasks_group_no_date, noDate)
        return out
    }

    private fun dial(raw: String?) {
        // Spaces, dashes and brackets are stripped but '+' is kept, so "+1 (555) 010" dials
        // "+1555010".
        val number = (raw ?: "").filter { it.isDigit() || it == '+' }
        if (number.isBlank()) {
            Toast.makeText(requireContext(), R.string.task_no_phone, Toast.LENGTH_SHORT).show(); return
        }
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    private fun openWhatsapp(t: BackendApi.TaskItem) {
        // The wa.me link takes digits only, so '+' is dropped here too. The prefilled text is the
        // description, or a default string, URL-encoded.
        val number = (t.phoneNumber ?: "").filter { it.isDigit() }
        if (number.isBlank()) {
            Toast.makeText(requireContext(), R.string.task_no_phone, Toast.LENGTH_SHORT).show(); return
        }
        val msg = t.description?.takeIf { it.isNotBlank() } ?: getString(R.string.task_whatsapp_default)
        val uri = Uri.parse("https://wa.me/$number?text=" + Uri.encode(msg))
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }

    private fun showCreateSheet() {
        val sheetBinding = DialogNewItemBinding.inflate(layoutInflater)
        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(sheetBinding.root)

        // due starts at the current local time. hasDue records whether either picker was
        // confirmed, so an untouched sheet saves no due time.
        val due = Calendar.getInstance()
        var hasDue = false
        fun renderDue() { sheetBinding.dueLabel.text = if (hasDue) TimeFmt.listTime(due.timeInMillis) else "" }

        sheetBinding.pickDate.setOnClickListener {
            // The picker works in UTC, so the local day is handed over as the same day in UTC.
            val picker = MaterialDatePicker.Builder.datePicker()
                .setSelection(due.timeInMillis + due.timeZone.getOffset(due.timeInMillis)).build()
            picker.addOnPositiveButtonClickListener { utcMillis ->
                // MaterialDatePicker hands back midnight UTC for the chosen date, so it is read in UTC.
                val pick = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utcMillis }
                // Only year, month and day are copied, so a time picked earlier is kept.
                due.set(pick.get(Calendar.YEAR), pick.get(Calendar.MONTH), pick.get(Calendar.DAY_OF_MONTH))
                hasDue = true; renderDue()
            }
            picker.show(childFragmentManager, "date")
        }
        sheetBinding.pickTime.setOnClickListener {
            // The picker opens at due's current hour and minute, which is the present time until a
            // time is chosen.
            val picker = MaterialTimePicker.Builder().setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(due.get(Calendar.HOUR_OF_DAY)).setMinute(due.get(Calendar.MINUTE)).build()
            picker.addOnPositiveButtonClickListener {
                due.set(Calendar.HOUR_OF_DAY, picker.hour)
                due.set(Calendar.MINUTE, picker.minute)
                due.set(Calendar.SECOND, 0)
                hasDue = true; renderDue()
            }
            picker.show(childFragmentManager, "time")
        }

        sheetBinding.saveItem.setOnClickListener {
            val title = sheetBinding.inputTitle.text?.toString()?.trim().orEmpty()
            if (title.isBlank()) {
                Toast.makeText(requireContext(), R.string.item_needs_title, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The kind is sent in lowercase; asTaskItem later uppercases it, which matches the
            // "SCHEDULE" check in the tap handler.
            val kind = if (sheetBinding.kindToggle.checkedButtonId == R.id.kindSchedule) "schedule" else "reminder"
            val note = sheetBinding.inputNote.text?.toString()?.trim()?.takeIf { it.isNotBlank() }
            val dueAt = if (hasDue) due.timeInMillis else null
            // Disabling the button blocks a second submit while the request runs; it is re-enabled
            // only when the save fails.
            sheetBinding.saveItem.isEnabled = false
            viewLifecycleOwner.lifecycleScope.launch {
                try {
                    val item = BackendApi.createItem(requireContext(), kind, title, note, dueAt?.let { TimeFmt.iso(it) })
                    // The local reminder uses the id the backend assigned, and it is scheduled
                    // only when a due time was picked.
                    if (dueAt != null) ReminderWorker.schedule(requireContext(), item.id, title, note, dueAt)
                    dialog.dismiss()
                    // Schedules with a due time open the system calendar; everything else gets a toast.
                    if (kind == "schedule" && dueAt != null) {
                        CalendarIntent.addEvent(requireContext(), title, note, dueAt)
                    } else {
                        Toast.makeText(requireContext(), R.string.item_saved, Toast.LENGTH_SHORT).show()
                    }
                    load()
                } catch (e: Throwable) {
                    sheetBinding.saveItem.isEnabled = true
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.item_save_failed, e.message ?: "error"),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        dialog.show()
    }

    /** Build an "add to calendar" intent from a SCHEDULE task. Uses the task's due
     *  date/time when present, otherwise defaults to one hour from now. */
    private fun addScheduleToCalendar(t: BackendApi.TaskItem) {
        // The due date and time are read as Asia/Kolkata local time whatever the device zone is. A
        // missing time defaults to 10:00, and "HH:mm" gets ":00" appended, so "09:30" parses as
        // "09:30:00". Any parse failure falls back to one hour from now.
        val startAt = runCatching {
            val dueDate = t.dueDate?.takeIf { it.isNotBlank() }
            if (dueDate != null) {
                val time = t.dueTime?.takeIf { it.isNotBlank() } ?: "10:00"
                val iso = if (time.length == 5) "$time:00" else time
                LocalDateTime.parse("${dueDate}T$iso")
                    .atZone(ZoneId.of("Asia/Kolkata"))
                    .toInstant().toEpochMilli()
            } else System.currentTimeMillis() + 3_600_000L
        }.getOrDefault(System.currentTimeMillis() + 3_600_000L)
        // The description becomes the event title and the contact name its note.
        CalendarIntent.addEvent(
            requireContext(),
            t.description?.takeIf { it.isNotBlank() } ?: getString(R.string.task_calendar_default),
            t.contactName,
            startAt
        )
    }

    /** Project a manual reminder/schedule into the shared TaskItem shape so the
     *  one adapter renders it. Due date/time come from the ISO dueAt. */
    private fun BackendApi.PersonalItem.asTaskItem(): BackendApi.TaskItem {
        // The date is the text before 'T'. The time is the first five characters after it, so
        // "…T14:05:00" gives "14:05". A value without 'T' yields the whole string as the date and
        // a null time.
        val dueDate = dueAt?.substringBefore('T')
        val dueTime = dueAt?.substringAfter('T', "")?.take(5)?.takeIf { it.isNotBlank() }
        // The empty callId routes taps and done actions to the personal-item paths. Priority and
        // status are fixed values, since personal items supply none.
        return BackendApi.TaskItem(
            id = id, callId = "", type = kind.uppercase(),
            description = title,
            dueDate = dueDate, dueTime = dueTime, priority = "normal",
            status = "scheduled", contactName = note, customerMood = null
        )
    }

    /**
     * Nulling the binding releases the views. Coroutines in viewLifecycleOwner's scope are
     * cancelled along with the view lifecycle.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
