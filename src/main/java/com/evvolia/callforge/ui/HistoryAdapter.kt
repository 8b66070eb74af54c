/*
 * Renders call summaries as list rows and keeps a multi-row selection next to them. The adapter
 * holds selectionMode and a set of selected ids. enterSelection, toggle and selectAll change that
 * set, report its size through onSelectionChanged and then rebind every row; exitSelection clears
 * the set without reporting. Each bind reads this shared state to decide whether a tap toggles
 * selection or calls onClick, and whether a long press is consumed.
 */
package com.evvolia.callforge.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.ItemHistoryCallBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.util.TimeFmt

/**
 * The History list. Two modes:
 *  - normal: tap invokes onClick, long-press invokes onLongClick;
 *  - selection: tap toggles the row's selection, selected ids are
 *    available through selectedIds().
 */
class HistoryAdapter(
    private val onClick: (BackendApi.CallSummary) -> Unit,
    private val onLongClick: ((BackendApi.CallSummary) -> Unit)? = null,
    private val onSelectionChanged: ((Int) -> Unit)? = null,
) : ListAdapter<BackendApi.CallSummary, HistoryAdapter.ViewHolder>(Diff) {

    var selectionMode = false
        private set
    /**
     * Rows are selected by id rather than position, so ids that drop out of currentList stay here
     * until exitSelection.
     */
    private val selected = mutableSetOf<String>()

    fun selectedIds(): List<String> = selected.toList()
    fun selectedCount(): Int = selected.size

    fun enterSelection(id: String) {
        selectionMode = true
        selected.add(id)
        onSelectionChanged?.invoke(selected.size)
        // The checked state lives outside the list items, so Diff would see no change; a full
        // rebind redraws every visible row.
        notifyDataSetChanged()
    }

    fun toggle(id: String) {
        // remove returns false when the id is absent, so this flips membership. Reaching zero
        // leaves selectionMode on and reports 0.
        if (!selected.remove(id)) selected.add(id)
        onSelectionChanged?.invoke(selected.size)
        notifyDataSetChanged()
    }

    fun selectAll() {
        // The set ignores duplicates, so calling this twice still counts each id once.
        currentList.forEach { selected.add(it.id) }
        onSelectionChanged?.invoke(selected.size)
        notifyDataSetChanged()
    }

    fun exitSelection() {
        selectionMode = false
        // Unlike the other selection methods, this does not call onSelectionChanged.
        selected.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemHistoryCallBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))

    inner class ViewHolder(private val b: ItemHistoryCallBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(c: BackendApi.CallSummary) {
            val ctx = b.root.context
            b.avatarText.text =
                c.displayName.firstOrNull { it.isLetter() }?.uppercase() ?: "#"
            b.callTitle.text = c.displayName
            // A null duration shows as zero, and any direction other than "incoming" is shown as
            // outgoing.
            b.callSubtitle.text = ctx.getString(
                R.string.pending_item_subtitle,
                if (c.direction == "incoming") ctx.getString(R.string.direction_incoming)
                else ctx.getString(R.string.direction_outgoing),
                TimeFmt.mmss(c.durationSeconds ?: 0L),
                TimeFmt.listTime(c.callEndedAt))

            // Status chip.
            val (label, bg, fg) = when {
                // isProcessing is checked first, so it overrides any status; unknown statuses also
                // fall back to the processing style.
                c.isProcessing -> Triple(
                    R.string.status_processing,
                    R.color.status_processing_bg,
                    R.color.status_processing_text)
                c.status == "DONE" -> Triple(
                    R.string.status_done,
                    R.color.status_done_bg,
                    R.color.status_done_text)
                c.status == "NEEDS_REVIEW" -> Triple(
                    R.string.status_needs_review,
                    R.color.status_review_bg,
                    R.color.status_review_text)
                c.status == "FAILED" -> Triple(
                    R.string.status_failed,
                    R.color.status_failed_bg,
                    R.color.status_failed_text)
                else -> Triple(
                    R.string.status_processing,
                    R.color.status_processing_bg,
                    R.color.status_processing_text)
            }
            b.statusChip.text = ctx.getString(label)
            b.statusChip.backgroundTintList =
                ColorStateList.valueOf(ctx.getColor(bg))
            b.statusChip.setTextColor(ctx.getColor(fg))

            // "3 follow-ups · Eng · EN" — only present parts.
            val meta = mutableListOf<String>()
            if (c.commitmentCount > 0)
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                meta.add(ctx.resources.getQuantityString(
                    R.plurals.history_follow_ups, c.commitmentCount, c.commitmentCount))
            if (c.teamsPinged.isNotEmpty())
                // For example, teams ["eng","ops"] become "Eng, Ops", and languages ["en","de"]
                // become "EN/DE".
                meta.add(c.teamsPinged.joinToString(", ") { it.replaceFirstChar(Char::uppercase) })
            if (c.languages.isNotEmpty())
                meta.add(c.languages.joinToString("/") { it.uppercase() })
            b.metaLine.isVisible = meta.isNotEmpty()
            b.metaLine.text = meta.joinToString(" · ")

            // Row views are recycled, so both checkable and checked are reset on every bind.
            b.root.isCheckable = selectionMode
            b.root.isChecked = selectionMode && selected.contains(c.id)
            b.root.setOnClickListener {
                // The listener reads selectionMode when clicked, not when bound.
                if (selectionMode) toggle(c.id) else onClick(c)
            }
            b.root.setOnLongClickListener {
                // The long press returns true even if onLongClick is null; in selection mode it
                // returns false so the event is not consumed.
                if (!selectionMode) {
                    onLongClick?.invoke(c)
                    true
                } else false
            }
        }
    }

    /**
     * Items match by id, and contents are compared with CallSummary's own equality.
     */
    object Diff : DiffUtil.ItemCallback<BackendApi.CallSummary>() {
        override fun areItemsTheSame(
            oldItem: BackendApi.CallSummary, newItem: BackendApi.CallSummary) = oldItem.id == newItem.id
        override fun areContentsTheSame(
            oldItem: BackendApi.CallSummary, newItem: BackendApi.CallSummary) = oldItem == newItem
    }
}
