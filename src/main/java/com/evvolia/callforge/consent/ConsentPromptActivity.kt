package com.evvolia.callforge.consent

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evvolia.callforge.R
import com.evvolia.callforge.data.PendingCallStore
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.model.PendingCallState
import com.evvolia.callforge.ui.confirmHaptic
import com.evvolia.callforge.ui.revealIn
import com.evvolia.callforge.util.TimeFmt
import kotlinx.coroutines.launch

/**
 * Popup shown over other apps when a call ends (only when overlays are allowed; the consent
 * notification is always posted). Yes grants consent through [ConsentFlow.grant] and shows
 * [ProcessingDialog]; No discards the call through [ConsentFlow.discard]. The timer counts down
 * the consent timeout, after which [ConsentTimeoutWorker] discards the call.
 */
class ConsentPromptActivity : AppCompatActivity() {

    private var countdown: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val callId = intent.getStringExtra(EXTRA_CALL_ID) ?: run { finish(); return }
        setContentView(R.layout.activity_consent_prompt)
        val root = findViewById<View>(R.id.consentRoot)
        val timer = findViewById<TextView>(R.id.consentTimer)
        root.revealIn()

        findViewById<View>(R.id.btnYes).setOnClickListener { v ->
            v.confirmHaptic()
            lifecycleScope.launch {
                countdown?.cancel()
                // A call that is no longer known (e.g. already timed out) just closes the popup.
                if (ConsentFlow.grant(this@ConsentPromptActivity, callId) == null) {
                    finish()
                } else {
                    ProcessingDialog.show(this@ConsentPromptActivity) { finish() }
                }
            }
        }
        findViewById<View>(R.id.btnNo).setOnClickListener {
            lifecycleScope.launch {
                ConsentFlow.discard(this@ConsentPromptActivity, callId)
                finish()
            }
        }

        lifecycleScope.launch {
            val call = PendingCallStore.get(this@ConsentPromptActivity).get(callId)
            // Answered or discarded meanwhile (notification, timeout): nothing left to ask.
            if (call == null || call.state != PendingCallState.AWAITING_CONSENT) {
                finish()
                return@launch
            }
            val timeoutMin = SettingsRepository.get(this@ConsentPromptActivity).current().consentTimeoutMin
            // The timeout is scheduled as the call ends, so the time left counts from the call's
            // end.
            val left = call.callEndedAtMillis + timeoutMin * 60_000L - System.currentTimeMillis()
            timer.text = TimeFmt.mmss(left.coerceAtLeast(0L) / 1000)
            countdown = object : CountDownTimer(left.coerceAtLeast(0L), 1000L) {
                override fun onTick(millisUntilFinished: Long) {
                    timer.text = TimeFmt.mmss(millisUntilFinished / 1000)
                }

                // The timeout worker discards the call; the popup just closes.
                override fun onFinish() = finish()
            }.start()
        }
    }

    override fun onDestroy() {
        countdown?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CALL_ID = "call_id"

        /** Started from the end-of-call handler outside any activity, hence a new task. */
        fun intent(context: Context, callId: String): Intent =
            Intent(context, ConsentPromptActivity::class.java)
                .putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
