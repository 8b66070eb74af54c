package com.evvolia.callforge.consent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Translucent host for the "Send" answer (consent notification's Send action and Home's Send
 * button): grants consent through [ConsentFlow.grant], shows [ProcessingDialog], then finishes.
 */
class ConsentSendActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: run { finish(); return }
        lifecycleScope.launch {
            // A call that is no longer known (e.g. already timed out) shows nothing.
            if (ConsentFlow.grant(this@ConsentSendActivity, callId) == null) {
                finish()
            } else {
                ProcessingDialog.show(this@ConsentSendActivity) { finish() }
            }
        }
    }

    companion object {
        private const val EXTRA_CALL_ID = "call_id"

        fun intent(context: Context, callId: String): Intent =
            Intent(context, ConsentSendActivity::class.java)
                .putExtra(EXTRA_CALL_ID, callId)
    }
}
