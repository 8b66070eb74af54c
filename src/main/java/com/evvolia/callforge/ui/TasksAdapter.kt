/*
 * Turns a list of TaskRow values into RecyclerView rows that mix section headers and task cards.
 * ListAdapter diffs each submitted list through Diff, getItemViewType picks a layout from the
 * row's sealed subtype, onCreateViewHolder inflates the matching binding, and onBindViewHolder
 * casts the holder back to that kind before binding. Card buttons and row taps call the lambdas
 * passed to the constructor, and each lambda defaults to doing nothing.
 */
package com.evvolia.callforge.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.ItemTaskBinding
import com.evvolia.callforge.databinding.ItemTaskHeaderBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.util.TimeFmt

/**
 * Sectioned adapter — header rows + item rows. Each item is a card with
 * description, type chip, due text, urgency bar, and an inline action row.
 *
 * Actions are passed to the host:
 *   1. call button → [onCall]
 *   2. WhatsApp button → [onWhatsapp]
 *   3. calendar button → [onCalendar], done button → [onDone]
 *   4. tap row body → [onClick]
 */
class TasksAdapter(
    private val onClick: (BackendApi.TaskItem) -> Unit = {},
    private val onCall: (BackendApi.TaskItem) -> Unit = {},
    private val onWhatsapp: (BackendApi.TaskItem) -> Unit = {},
    private val onCalendar: (BackendApi.TaskItem) -> Unit = {},
    private val onDone: (BackendApi.TaskItem) -> Unit = {},
) : ListAdapter<TaskRow, RecyclerView.ViewHolder>(Diff) {

    companion object {
        /**
         * onCreateViewHolder treats any code other than TYPE_HEADER as an item, so these two
         * values are the only view types.
         */
        private const val TYPE_HEADER = 0
        private const val TYPE_ITEM = 1
    }

    override fun getItemViewType(position: Int): Int =
        when (getItem(position)) {
            is TaskRow.Header -> TYPE_HEADER
            is TaskRow.Item -> TYPE_ITEM
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) HeaderVH(ItemTaskHeaderBinding.inflate(inflater, parent, false))
        else ItemVH(ItemTaskBinding.inflate(inflater, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast holds because getItemViewType gave this position the view type whose holder
        // was created for it, so a Header row always arrives with a HeaderVH.
        when (val row = getItem(position)) {
            is TaskRow.Header -> (holder as HeaderVH).bind(row)
            is TaskRow.Item -> (holder as ItemVH).bind(row.task)
        }
    }

    object Diff : DiffUtil.ItemCallback<TaskRow>() {
        /**
         * Headers match by title and tasks by id, and a header never matches an item, so an edited
         * task keeps its identity and is updated in place instead of being removed and
         * re-inserted.
         */
        override fun areItemsTheSame(a: TaskRow, b: TaskRow): Boolean = when {
            a is TaskRow.Header && b is TaskRow.Header -> a.title == b.title
            a is TaskRow.Item && b is TaskRow.Item -> a.task.id == b.task.id
            else -> false
        }
        /**
         * Equality of the whole row decides whether a matched row needs rebinding, so a header
         * whose count changed is redrawn.
         */
        override fun areContentsTheSame(a: TaskRow, b: TaskRow): Boolean = a == b
    }

    inner class HeaderVH(val b: ItemTaskHeaderBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(h: TaskRow.Header) {
            b.headerTitle.text = h.title
            b.headerCount.text = h.count.toString()
        }
    }

    inner class ItemVH(val b: ItemTaskBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(t: BackendApi.TaskItem) {
            val ctx = b.root.context

            // Primary = description (the action). Secondary = contact + time.
            b.taskDescription.text = t.description.orEmpty()
            // A null, empty or whitespace-only contact name counts as absent, and the line then
            // falls back to the bare call-end time.
            val contactLabel = t.contactName?.takeIf { it.isNotBlank() }
            // With a name, task_from receives the name and the formatted call-end time as its two
            // arguments.
            b.taskContext.text = contactLabel?.let { ctx.getString(R.string.task_from, it, TimeFmt.listTime(t.callEndedAt)) }
                ?: TimeFmt.listTime(t.callEndedAt)

            // Type chip
            b.typeChip.text = t.type?.replace('_', ' ') ?: "OTHER"
            // Same tinted backing for every category.
            b.typeChip.backgroundTintList = android.content.res.ColorStateList.valueOf(
                ctx.getColor(R.color.status_processing_bg),
            )
            b.typeChip.setTextColor(ctx.getColor(R.color.status_processing_text))

            // Due text
            val dueText = listOfNotNull(t.dueDate, t.dueTime).joinToString(" ")
            // A date with a null time gives the date alone; if both are null the result is empty,
            // so the view is hidden and its text cleared, and a recycled holder shows no old due
            // line.
            b.dueText.isVisible = dueText.isNotBlank()
            b.dueText.text = if (dueText.isBlank()) "" else ctx.getString(R.string.detail_due, dueText)

            // Urgency bar — colour by priority
            val urgencyColor = when (t.priority) {
                "high" -> R.color.status_failed_text
                "low"  -> R.color.status_processing_text
                else   -> R.color.cf_primary
            }
            // Priority is matched case-sensitively, so null, "High" or any other value falls back
            // to cf_primary.
            b.priorityBar.setBackgroundColor(ctx.getColor(urgencyColor))

            // Inline action row.
            // Only show call/whatsapp buttons when we have a phone number
            // to dial. Calendar + done are always shown.
            val hasPhone = !t.phoneNumber.isNullOrBlank()
            // Visibility is set on every bind, including views that are always shown, because a
            // recycled holder keeps whatever state its previous bind left.
            b.actionCall.isVisible = hasPhone
            b.actionWhatsapp.isVisible = hasPhone
            b.actionCalendar.isVisible = true
            b.actionDone.isVisible = true
            b.actionRow.isVisible = true

            // Listeners are replaced on each bind and capture this t, so a recycled holder reports
            // the task it currently shows.
            b.actionCall.setOnClickListener { onCall(t) }
            b.actionWhatsapp.setOnClickListener { onWhatsapp(t) }
            b.actionCalendar.setOnClickListener { onCalendar(t) }
            b.actionDone.setOnClickListener { onDone(t) }
            b.root.setOnClickListener { onClick(t) }
        }
    }
}
