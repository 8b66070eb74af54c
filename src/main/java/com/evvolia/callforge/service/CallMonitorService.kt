package com.evvolia.callforge.service

// PLACEHOLDER (baseline compile only): replaced by the real implementation in its issue.
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class CallMonitorService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) { TODO() }
    }
}
