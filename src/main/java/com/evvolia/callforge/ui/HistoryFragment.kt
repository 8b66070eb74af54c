/*
 * Shows the backend's calls as a searchable list that can be deleted in batches. Each onResume
 * calls load, which fetches page 1 into calls; applySearch then filters calls into the adapter,
 * and runs again on every edit of the search field. The adapter's callbacks open a call, start
 * selection or report the selected count, and the count drives the action mode bar. Its delete
 * item asks for confirmation, deletes the selected calls one by one, then reloads. Coroutines can
 * outlive the view, so each one checks _binding after it suspends.
 */
package com.evvolia.callforge.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.FragmentHistoryBinding
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.launch

/** Lists the backend's calls, with search, pull to refresh and multi-select deletion. */
class HistoryFragment : Fragment() {

    /**
     * Set to null in onDestroyView; coroutines test this field, not binding, to tell whether the
     * view still exists.
     */
    private var _binding: FragmentHistoryBinding? = null
    /**
     * Throws IllegalStateException if used before onCreateView or after onDestroyView.
     */
    private val binding get() = checkNotNull(_binding)
    /**
     * Assigned in onViewCreated; the action mode callbacks and load's error path read it, so they
     * run only once the view is created.
     */
    private lateinit var adapter: HistoryAdapter
    /**
     * Non-null only while the contextual bar is shown; onDestroyActionMode sets it back to null.
     */
    private var actionMode: ActionMode? = null
    /** Every call of the last load; the search field filters it into the adapter. */
    private var calls: List<BackendApi.CallSummary> = emptyList()

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_selection, menu)
            mode.subtitle = getString(R.string.calls_hint_multiselect)
            return true
        }

        // False tells the framework the menu was left unchanged.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        // An unknown item returns false, so the click is left for other handlers.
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

        // Reached after finish() from updateActionMode or from a delete, and when the user closes
        // the bar; the adapter's selection is cleared in every case.
        override fun onDestroyActionMode(mode: ActionMode) {
            adapter.exitSelection()
            actionMode = null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The first callback opens a call's detail screen, the second enters selection with the
        // given call, and the third receives the new selected count.
        adapter = HistoryAdapter(
            { startActivity(CallDetailActivity.intent(requireContext(), it.id)) },
            { startSelection(it) },
            { updateActionMode(it) },
        )
        binding.historyList.layoutManager = LinearLayoutManager(requireContext())
        binding.historyList.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { load() }
        binding.retryButton.setOnClickListener { load() }
        binding.searchInput.doAfterTextChanged { applySearch() }
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so a call deleted in its detail screen is gone on return.
        load()
    }

    private fun load() {
        // Shown for retry taps as well as pulls; the finally block always hides it.
        binding.swipeRefresh.isRefreshing = true
        binding.errorView.visibility = View.GONE
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val resp = BackendApi.listCalls(requireContext(), page = 1)
                // The view may have been destroyed while the request was pending; returning here
                // keeps binding from throwing.
                if (_binding == null) return@launch
                calls = resp.items
                applySearch()
                // Based on the full list, not on the filtered one; a search with no hits shows
                // helper text instead.
                binding.emptyView.visibility = if (calls.isEmpty()) View.VISIBLE else View.GONE
            } catch (_: Throwable) {
                if (_binding == null) return@launch
                // A failed refresh leaves calls already on screen; the error view only replaces an
                // empty list.
                if (adapter.itemCount == 0) {
                    binding.emptyView.visibility = View.GONE
                    binding.errorView.visibility = View.VISIBLE
                    binding.errorText.setText(R.string.history_load_failed)
                }
            } finally {
                // Uses ?. because the view may already be gone.
                _binding?.swipeRefresh?.isRefreshing = false
            }
        }
    }

    /** Shows the calls whose name or number contains the search text (any case). */
    private fun applySearch() {
        val query = binding.searchInput.text?.toString()?.trim().orEmpty()
        // For example, the query "ann" matches the name "Joanna". A null phone number counts as
        // "", so it only matches through the name.
        val shown = if (query.isEmpty()) calls else calls.filter {
            it.displayName.contains(query, ignoreCase = true) ||
                it.phoneNumber.orEmpty().contains(query, ignoreCase = true)
        }
        adapter.submitList(shown)
        binding.searchLayout.helperText =
            if (query.isNotEmpty() && shown.isEmpty()) getString(R.string.search_no_results) else null
    }

    private fun startSelection(call: BackendApi.CallSummary) {
        adapter.enterSelection(call.id)
        // A long press while selection is active adds to the selection without starting a second
        // bar.
        if (actionMode == null) {
            actionMode = (requireActivity() as AppCompatActivity).startSupportActionMode(actionModeCallback)
        }
        updateActionMode(adapter.selectedCount())
    }

    private fun updateActionMode(count: Int) {
        // Deselecting the last call ends selection mode.
        if (count == 0) {
            actionMode?.finish()
            return
        }
        // With a count of 3, the title is selected_count formatted with 3.
        actionMode?.title = getString(R.string.selected_count, count)
    }

    private fun confirmDeleteSelected() {
        // Read before the dialog opens, so the ids deleted are the ones selected at that moment.
        val selected = adapter.selectedIds()
        if (selected.isEmpty()) return
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.calls_delete_confirm)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Best effort: a failed delete is skipped and the reload shows what is left.
                    var deleted = 0
                    for (id in selected) {
                        // Deletes run one after another; runCatching keeps one failure from
                        // stopping the rest.
                        runCatching { BackendApi.deleteCall(requireContext(), id) }.onSuccess { deleted++ }
                    }
                    // Finished before the binding check, so the bar closes even if the view is
                    // gone.
                    actionMode?.finish()
                    if (_binding == null) return@launch
                    if (deleted > 0) {
                        Toast.makeText(requireContext(), R.string.calls_deleted, Toast.LENGTH_SHORT).show()
                    }
                    // Runs even when every delete failed, so the list matches the backend.
                    load()
                }
            }
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
