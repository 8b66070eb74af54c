package com.evvolia.callforge.service

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import com.evvolia.callforge.call.CallEndHandler
import com.evvolia.callforge.call.CallRecorder
import com.evvolia.callforge.data.SettingsRepository
import com.evvolia.callforge.notif.Notifications
import com.evvolia.callforge.util.ForegroundServiceCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that follows the phone's call state. When a call goes off-hook it starts
 * [CallRecorder] (if the in-app recorder is enabled and capture is not paused); when the call
 * ends it stops the recorder and hands the recording to [CallEndHandler]. It stops itself after
 * the call unless the always-on monitor is enabled.
 */
class CallMonitorService : Service() {

    /** Main dispatcher, so call-state changes are handled in the order they arrive. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** True between off-hook and the return to idle, so an idle state with no call is ignored. */
    private var inCall = false

    private var telephonyCallback: TelephonyCallback? = null
    private var phoneStateListener: PhoneStateListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val tm = getSystemService(TelephonyManager::class.java)
        // Registering delivers the current state at once, so a service started on OFFHOOK starts
        // recording straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val cb = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) = onCallState(state)
            }
            tm.registerTelephonyCallback(mainExecutor, cb)
            telephonyCallback = cb
        } else {
            @Suppress("DEPRECATION")
            val listener = object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
            }
            @Suppress("DEPRECATION")
            tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
            phoneStateListener = listener
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService needs a startForeground. The microphone type is only
        // claimed with the mic permission, which Android 14 requires for it.
        val mic = if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED) ForegroundServiceCompat.microphoneType() else 0
        ForegroundServiceCompat.start(
            this,
            Notifications.NOTIF_ID_SERVICE,
            Notifications.serviceNotification(this),
            mic,
            ForegroundServiceCompat.dataSyncType(),
        )
        return START_STICKY
    }

    private fun onCallState(state: Int) {
        val settingsRepo = SettingsRepository.get(applicationContext)
        when {
            state == TelephonyManager.CALL_STATE_OFFHOOK && !inCall -> {
                inCall = true
                scope.launch {
                    val settings = settingsRepo.current()
                    if (settings.inAppRecorderEnabled && !settings.paused) {
                        CallRecorder.start(applicationContext, forceSpeaker = settings.autoSpeakerEnabled)
                    }
                }
            }
            state == TelephonyManager.CALL_STATE_IDLE && inCall -> {
                inCall = false
                scope.launch {
                    val file = CallRecorder.stop()
                    try {
                        CallEndHandler.onCallEnded(applicationContext, file?.absolutePath)
                    } catch (t: Throwable) {
                        Log.w(TAG, "end-of-call handling failed", t)
                    }
                    if (!settingsRepo.current().alwaysOnMonitorEnabled) stopSelf()
                }
            }
        }
    }

    override fun onDestroy() {
        val tm = getSystemService(TelephonyManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback?.let { tm.unregisterTelephonyCallback(it) }
        } else {
            @Suppress("DEPRECATION")
            phoneStateListener?.let { tm.listen(it, PhoneStateListener.LISTEN_NONE) }
        }
        // Stopped mid-call (e.g. the always-on switch turned off): release the mic and drop the
        // partial recording, so the next call can record again.
        CallRecorder.stop()?.delete()
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "CallMonitorService"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CallMonitorService::class.java))
        }
    }
}
