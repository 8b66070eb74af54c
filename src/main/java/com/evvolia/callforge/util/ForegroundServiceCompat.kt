/*
 * Picks between typed and untyped foreground starts for services and WorkManager workers based on
 * the SDK level. The type helpers return 0 below API 34, and start ORs whatever types it receives,
 * so a zero mask falls back to the plain startForeground call.
 */
package com.evvolia.callforge.util

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.ForegroundInfo

/** startForeground / WorkManager foreground types across Android versions. */
object ForegroundServiceCompat {

    fun start(service: Service, id: Int, notification: Notification, vararg types: Int) {
        // For example, dataSyncType() and microphoneType() combine to 129 on API 34+, but to 0
        // below it, which selects the untyped branch.
        val mask = types.fold(0) { acc, t -> acc or t }
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && mask != 0 -> {
                service.startForeground(id, notification, mask)
            }
            // On API 29 to 33 a nonzero mask can only come from raw type constants that the caller
            // passes in, since the helpers here yield 0 at those levels.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mask != 0 -> {
                service.startForeground(id, notification, mask)
            }
            else -> {
                service.startForeground(id, notification)
            }
        }
    }

    /**
     * Before API 34 the type is dropped. The default is data sync.
     */
    @Suppress("NewApi")
    fun workForegroundInfo(
        id: Int,
        notification: Notification,
        type: Int = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    ): ForegroundInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(id, notification, type)
        } else {
            ForegroundInfo(id, notification)
        }
    }

    /** FOREGROUND_SERVICE_TYPE_DATA_SYNC (1) on API 34+, otherwise 0. */
    fun dataSyncType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0

    /** FOREGROUND_SERVICE_TYPE_MICROPHONE (128) on API 34+, otherwise 0. */
    fun microphoneType(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
}
