package com.evvolia.callforge.consent

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class ConsentSendActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, callId: String): Intent = TODO()
    }
}
