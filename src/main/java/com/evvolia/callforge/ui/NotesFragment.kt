/*
 * Shows the backend's notes in a list that reloads on every resume, on pull-to-refresh and on
 * retry. The adapter is given three callbacks: one confirms deleting a single note, one starts
 * selection with a note, and one reports the selection count. Selection runs inside a support
 * action mode whose menu offers select-all and bulk delete. Every delete runs in the view's
 * lifecycle scope and then reloads the list. Coroutines can resume after the view is gone, so each
 * one checks the nullable binding before it touches any view.
 */
package com.evvolia.callforge.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.FragmentNotesBinding
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.launch

/** Lists the backend's notes, with single and multi-select deletion. */
class NotesFragment : Fragment() {

    private var _binding: FragmentNotesBinding? = null
    /**
     * Throws IllegalStateException outside the onCreateView to onDestroyView window, so code that
     * may run after suspension checks _binding instead.
     */
    private val binding get() = checkNotNull(_binding)
    private lateinit var adapter: NotesAdapter
    /**
     * Non-null only while the selection mode is shown, so startSelection knows whether to start a
     * new mode or just retitle the current one.
     */
    private var actionMode: ActionMode? = null

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_selection, menu)
            return true
        }

        // Returning false tells the framework the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = when (item.itemId) {
            R.id.action_select_all -> {
                adapter.selectAll()
                true
            }
            R.id.action_delete_selected -> {
                confirmDeleteSelected()
                true
            }
            else -> false
        }

        // Runs both when the user dismisses the mode and after finish() is called in code, so the
        // adapter's selection and actionMode are cleared on either path.
        override fun onDestroyActionMode(mode: ActionMode) {
            adapter.exitSelection()
            actionMode = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentNotesBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The callbacks are positional, so their order must match the adapter's constructor:
        // single delete, start selection, count changed.
        adapter = NotesAdapter(
            { confirmDelete(it) },
            { startSelection(it) },
            { updateActionMode(it) },
        )
        binding.notesList.layoutManager = LinearLayoutManager(requireContext())
        binding.notesList.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { load() }
        binding.retryButton.setOnClickListener { load() }
    }

    /**
     * The first resume follows onViewCreated, so the adapter and binding already exist; later
     * resumes refresh the list after the user returns.
     */
    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        binding.swipeRefresh.isRefreshing = true
        binding.errorView.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = BackendApi.listNotes(requireContext())
                // The view may have been destroyed while the request was suspended.
                if (_binding == null) return@launch
                adapter.submitList(resp.items)
                binding.emptyView.visibility = if (resp.items.isEmpty()) View.VISIBLE else View.GONE
                binding.errorView.visibility = View.GONE
            } catch (t: Throwable) {
                if (_binding == null) return@launch
                // A failed refresh keeps any list already shown. With 5 notes visible, only the
                // spinner stops. The error view replaces only an empty list.
                if (adapter.itemCount == 0) {
                    binding.emptyView.visibility = View.GONE
                    binding.errorView.visibility = View.VISIBLE
                    binding.errorText.text = getString(R.string.load_failed, t.message ?: "offline")
                }
            } finally {
                // Uses ?. because the view may be gone; it stops the spinner after success, after
                // failure and after either early return.
                _binding?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    private fun confirmDelete(note: BackendApi.Note) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.note_delete_confirm)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    try {
                        BackendApi.deleteNote(requireContext(), note.id)
                    } catch (t: Throwable) {
                        // delete failed — reload the list either way
                    }
                    // The view may be gone by now (left or rotated mid-request): nothing to reload.
                    if (_binding == null) return@launch
                    load()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun startSelection(note: BackendApi.Note) {
        adapter.enterSelection(note.id)
        if (actionMode == null) {
            actionMode = (requireActivity() as AppCompatActivity).startSupportActionMode(actionModeCallback)
        }
        updateActionMode(adapter.selectedCount())
    }

    private fun updateActionMode(count: Int) {
        // A count of zero finishes the mode, and onDestroyActionMode then clears the selection and
        // nulls actionMode.
        if (count == 0) {
            actionMode?.finish()
            return
        }
        actionMode?.title = getString(R.string.selected_count, count)
    }

    private fun confirmDeleteSelected() {
        val selected = adapter.selectedIds()
        // An empty selection opens no dialog.
        if (selected.isEmpty()) return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(getString(R.string.notes_delete_confirm, selected.size))
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Counts only successful deletes. With 3 notes selected and 1 failing, the
                    // toast reports 2, and the reload still shows the failed note.
                    var deleted = 0
                    for (id in selected) {
                        try {
                            BackendApi.deleteNote(requireContext(), id)
                            deleted++
                        } catch (_: Throwable) {
                            // best-effort: keep deleting the rest, reload reflects what's left
                        }
                    }
                    // Ends selection mode even when the view no longer exists.
                    actionMode?.finish()
                    if (_binding == null) return@launch
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.notes_deleted, deleted),
                        Toast.LENGTH_SHORT,
                    ).show()
                    load()
                }
            }
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Lets the binding getter fail and lets pending coroutines see null, so nothing touches a
        // destroyed view.
        _binding = null
    }
}
