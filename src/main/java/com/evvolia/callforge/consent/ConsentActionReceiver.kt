package com.evvolia.callforge.consent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the ACTION_SKIP ("Skip") PendingIntent from a consent notification
 * without foregrounding the app, by discarding the call through
 * [ConsentFlow.discard].
 *
 * `goAsync()` buys the broadcast enough time to finish its coroutine work.
 */
class ConsentActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SKIP) return
        // Returning before goAsync() leaves no pending result unfinished.
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: return
        val pending = goAsync()
        // A fresh scope per broadcast; nothing cancels it, and goAsync() bounds how long the work
        // may run.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ConsentFlow.discard(context, callId)
            } finally {
                // In finally so the broadcast is released even if discard throws.
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_SKIP = "com.evvolia.callforge.action.CONSENT_SKIP"
        private const val EXTRA_CALL_ID = "call_id"

        fun skipIntent(context: Context, callId: String): Intent =
            Intent(context, ConsentActionReceiver::class.java).apply {
                action = ACTION_SKIP
                putExtra(EXTRA_CALL_ID, callId)
            }
    }
}
