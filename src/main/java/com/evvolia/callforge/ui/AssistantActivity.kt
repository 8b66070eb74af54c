package com.evvolia.callforge.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.chip.Chip
import com.evvolia.callforge.R
import com.evvolia.callforge.databinding.ActivityAssistantBinding
import com.evvolia.callforge.databinding.ItemChatBubbleBinding
import com.evvolia.callforge.net.BackendApi
import kotlinx.coroutines.launch

/**
 * Ask-your-calls assistant: a typed question or a suggestion chip goes to [BackendApi.ask]; the
 * question and the answer (or the error) appear as chat bubbles.
 */
class AssistantActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAssistantBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAssistantBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toolbar.setNavigationOnClickListener { finish() }
        // One chip per canned question; a tap asks it as if typed.
        for (suggestion in resources.getStringArray(R.array.assistant_suggestions)) {
            binding.suggestions.addView(
                Chip(this).apply {
                    text = suggestion
                    setOnClickListener { ask(suggestion) }
                },
            )
        }
        binding.sendButton.setOnClickListener { ask(binding.input.text?.toString().orEmpty()) }
        binding.input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_SEND) return@setOnEditorActionListener false
            ask(binding.input.text?.toString().orEmpty())
            true
        }
    }

    private fun ask(question: String) {
        val q = question.trim()
        // One question at a time: ignored while an answer is still awaited.
        if (q.isEmpty() || binding.thinking.visibility == View.VISIBLE) return
        binding.input.text = null
        addBubble(q, mine = true)
        binding.thinking.visibility = View.VISIBLE
        binding.sendButton.isEnabled = false
        lifecycleScope.launch {
            val reply = try {
                BackendApi.ask(this@AssistantActivity, q)
            } catch (_: Throwable) {
                getString(R.string.assistant_error)
            }
            addBubble(reply, mine = false)
            binding.thinking.visibility = View.GONE
            binding.sendButton.isEnabled = true
        }
    }

    /** Own questions sit on the right in the primary container colour, replies on the left. */
    private fun addBubble(text: String, mine: Boolean) {
        val item = ItemChatBubbleBinding.inflate(layoutInflater, binding.messages, false)
        item.bubbleText.text = text
        item.root.gravity = if (mine) Gravity.END else Gravity.START
        if (mine) item.bubble.setCardBackgroundColor(getColor(R.color.cf_primary_container))
        binding.messages.addView(item.root)
        binding.scroll.post { binding.scroll.fullScroll(View.FOCUS_DOWN) }
    }

    companion object {
        fun intent(context: Context): Intent = Intent(context, AssistantActivity::class.java)
    }
}
