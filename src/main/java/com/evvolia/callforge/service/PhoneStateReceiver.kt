/*
 * Reacts to phone-state broadcasts in two independent ways: an off-hook state starts
 * CallMonitorService, and a ringing state with a caller number fetches a contact brief off the
 * main thread. The brief path reads the paused flag from SettingsRepository first, so the pause
 * tile can suppress it. Only known contacts with open items on either side produce a notification.
 */
package com.evvolia.callforge.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import android.util.Log
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.net.BackendApi
import com.evvolia.callforge.notif.Notifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listens to phone-state broadcasts:
 *  - When a call starts (OFFHOOK), starts the CallMonitorService.
 *  - When a call is RINGING, fetches the contact brief for that number and,
 *    unless paused, posts a pre-call brief notification when there are open items.
 */
class PhoneStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)

        if (state == TelephonyManager.EXTRA_STATE_OFFHOOK) {
            // Throwable is caught, so even errors from starting the service are only logged and
            // the broadcast still completes normally.
            try {
                CallMonitorService.start(context)
            } catch (e: Throwable) {
                Log.w("PhoneStateReceiver", "could not start monitor", e)
            }
        }

        if (state == TelephonyManager.EXTRA_STATE_RINGING) {
            val number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
            // A null or blank number, such as when the extra is missing, skips the brief entirely.
            if (!number.isNullOrBlank()) showBrief(context, number)
        }
    }

    private fun showBrief(context: Context, number: String) {
        // goAsync keeps the broadcast alive after onReceive returns. finish in the finally block
        // runs on every path, including the paused early return, so the pending result is always
        // released.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val s = SettingsRepository.get(context)
                if (s.current().paused) return@launch
                val brief = BackendApi.contactBrief(context, number)
                // Example: a known contact with an empty myOpen and one theirOpen item gets a
                // notification, while an unknown contact never does, whatever its lists hold.
                if (brief.known && (brief.myOpen.isNotEmpty() || brief.theirOpen.isNotEmpty())) {
                    Notifications.showPreCallBrief(context, brief)
                }
            } catch (e: Exception) {
                // Backend or network failures are logged at debug level only, and the user just
                // sees no brief.
                Log.d("PhoneStateReceiver", "brief unavailable: ${e.message}")
            } finally {
                pending.finish()
            }
        }
    }
}
