/*
 * Renders the pending-call list: each row gets an avatar letter, the name, a subtitle built from
 * direction, duration and end time, and either the Send/Skip buttons or the awaiting-audio hint.
 * Rows are matched by id, so a state change on the same call rebinds that row in place.
 */
package com.evvolia.callforge.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.ItemPendingCallBinding
import com.evvolia.callforge.model.PendingCall
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.util.TimeFmt

/**
 * Pending-calls adapter. While a call is in AWAITING_CONSENT the Send/Skip
 * buttons are shown; in CONSENTED_AWAITING_AUDIO a hint is shown instead.
 */
class PendingCallAdapter(
    private val onSend: (PendingCall) -> Unit,
    private val onSkip: (PendingCall) -> Unit,
) : ListAdapter<PendingCall, PendingCallAdapter.ViewHolder>(Diff) {

    object Diff : DiffUtil.ItemCallback<PendingCall>() {
        /**
         * Identity is the id alone; any other field change counts as changed contents, checked
         * with equals.
         */
        override fun areItemsTheSame(oldItem: PendingCall, newItem: PendingCall) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: PendingCall, newItem: PendingCall) = oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(ItemPendingCallBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(getItem(position))

    /**
     * Inner so rows can reach the adapter's onSend and onSkip callbacks.
     */
    inner class ViewHolder(private val binding: ItemPendingCallBinding) :
        RecyclerView.ViewHolder(binding.root) {
        fun bind(call: PendingCall) {
            val ctx = binding.root.context
            // Avatar shows the first letter of the name, or "#" when there is none.
            binding.avatarText.text =
                call.displayName.firstOrNull { it.isLetter() }?.toString()?.uppercase() ?: "#"
            binding.callTitle.text = call.displayName
            // Only the exact string "incoming" gets the incoming label; any other value, including
            // "Incoming", is labelled outgoing.
            binding.callSubtitle.text = ctx.getString(
                R.string.pending_item_subtitle,
                if (call.direction == "incoming")
                    ctx.getString(R.string.direction_incoming)
                else ctx.getString(R.string.direction_outgoing),
                TimeFmt.mmss(call.durationSeconds),
                TimeFmt.listTime(call.callEndedAtMillis),
            )

            // In any state other than the two checked here, both buttons and the hint are hidden.
            val awaitingConsent = call.state == PendingCallState.AWAITING_CONSENT
            binding.sendButton.isVisible = awaitingConsent
            binding.skipButton.isVisible = awaitingConsent
            binding.awaitingAudioHint.isVisible =
                call.state == PendingCallState.CONSENTED_AWAITING_AUDIO

            // Listeners are reset on every bind because holders are recycled; each lambda captures
            // this bind's call, so a reused row never acts on the call it showed before.
            binding.sendButton.setOnClickListener { onSend(call) }
            binding.skipButton.setOnClickListener { onSkip(call) }
        }
    }
}
