package com.evvolia.callforge.ui

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class AssistantActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context): Intent = TODO()
    }
}
