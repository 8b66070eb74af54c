/*
 * Shows notes in a RecyclerView list with an optional multi-select mode. Submitted lists are
 * diffed by note id and full equality, and each row binds through ViewHolder.bind, which reads the
 * adapter's selection state. A long press outside selection mode goes to onLongClick, and the
 * caller may then call enterSelection. After that, taps toggle ids, and each change reports the
 * new count and rebinds every row.
 */
package com.evvolia.callforge.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evvolia.callforge.databinding.ItemNoteBinding
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.util.TimeFmt

class NotesAdapter(
    private val onDelete: (BackendApi.Note) -> Unit,
    private val onLongClick: ((BackendApi.Note) -> Unit)? = null,
    private val onSelectionChanged: ((Int) -> Unit)? = null
) : ListAdapter<BackendApi.Note, NotesAdapter.ViewHolder>(Diff) {

    var selectionMode: Boolean = false
        private set
    /**
     * LinkedHashSet keeps ids in the order they were selected and ignores duplicates, so
     * selectedIds returns them in tap order.
     */
    private val selected = LinkedHashSet<String>()
    fun selectedIds(): List<String> = selected.toList()
    fun selectedCount() = selected.size

    fun enterSelection(id: String) { selectionMode = true; selected += id; onSelectionChanged?.invoke(selected.size); notifyDataSetChanged() }
    /**
     * remove returns false when the id was absent, so the first call adds the id and the next call
     * removes it.
     */
    fun toggle(id: String) { if (!selected.remove(id)) selected += id; onSelectionChanged?.invoke(selected.size); notifyDataSetChanged() }
    fun selectAll() { currentList.forEach { selected += it.id }; onSelectionChanged?.invoke(selected.size); notifyDataSetChanged() }
    /**
     * The listener is not called here, so the last count it received is not reset to zero.
     */
    fun exitSelection() { selectionMode = false; selected.clear(); notifyDataSetChanged() }

    object Diff : DiffUtil.ItemCallback<BackendApi.Note>() {
        override fun areItemsTheSame(a: BackendApi.Note, b: BackendApi.Note) = a.id == b.id
        override fun areContentsTheSame(a: BackendApi.Note, b: BackendApi.Note) = a == b
    }

    inner class ViewHolder(private val b: ItemNoteBinding) : RecyclerView.ViewHolder(b.root) {
        fun bind(n: BackendApi.Note) {
            b.noteTitle.visibility = if (n.title.isNullOrBlank()) View.GONE else View.VISIBLE
            b.noteTitle.text = n.title ?: ""
            b.noteText.text = n.text
            b.noteDate.text = TimeFmt.listTime(n.createdAt)
            b.deleteNote.setOnClickListener { onDelete(n) }

            val card = b.root
            card.isCheckable = selectionMode
            card.isChecked = selectionMode && selected.contains(n.id)
            b.deleteNote.visibility = if (selectionMode) View.GONE else View.VISIBLE

            card.setOnClickListener { if (selectionMode) toggle(n.id) }
            // Returning false in selection mode leaves the long press unconsumed, so the tap
            // listener handles the row instead.
            card.setOnLongClickListener { if (!selectionMode) { onLongClick?.invoke(n); true } else false }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(ItemNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))
}
