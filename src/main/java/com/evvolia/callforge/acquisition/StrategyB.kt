package com.evvolia.callforge.acquisition

import android.content.Context
import android.content.Intent
import android.util.Log
import com.evvolia.callforge.model.PendingCall
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * Matching logic: given a candidate audio file's timing signals and a call's
 * own timing, decide whether they look like the same call.
 */
object StrategyB {

    private const val TAG = "StrategyB"

    /** Maximum window between a recording's modified-timestamp and the call's end. */
    val MTIME_WINDOW_MS: Long = TimeUnit.MINUTES.toMillis(5)

    /** Maximum allowed difference between a recording's duration and the call's
     * own duration (±15s). */
    const val DURATION_TOLERANCE_S = 15L

    /**
     * Decides whether a recording with the given timing signals belongs to [call].
     *
     * @param audioMtimeMillis filesystem last-modified time of the candidate, or null if unknown.
     * @param audioDurationSeconds recording length in seconds, or null if unknown.
     * @return true only if *every* available signal agrees the two are the same call.
     *         If both signals are null there is nothing to verify against — returns false.
     */
    fun matches(
        call: PendingCall,
        audioMtimeMillis: Long?,
        audioDurationSeconds: Long?,
    ): Boolean {
        if (audioMtimeMillis == null && audioDurationSeconds == null) {
            Log.d(TAG, "No timing signals available — cannot auto-match call ${call.id}")
            return false
        }

        val mtimeOk = audioMtimeMillis?.let {
            // The comparison is inclusive in both directions, so a recording modified before the
            // call ended can also match.
            abs(it - call.callEndedAtMillis) <= MTIME_WINDOW_MS
        }
        val durationOk = audioDurationSeconds?.let {
            abs(it - call.durationSeconds) <= DURATION_TOLERANCE_S
        }

        // Every signal that *is* available must agree; an absent signal neither
        // helps nor hurts.
        return when {
            // When both signals are present, both must pass.
            mtimeOk != null && durationOk != null -> mtimeOk && durationOk
            mtimeOk != null -> mtimeOk
            else -> durationOk == true
        }
    }

    /**
     * Builds an intent that opens the default dialer. Returns null if no
     * activity can handle it.
     */
    fun dialerIntent(context: Context): Intent? {
        val intent = Intent(Intent.ACTION_DIAL)
        // Returns null when no installed activity handles ACTION_DIAL, so callers must check
        // before starting it.
        return if (intent.resolveActivity(context.packageManager) == null) null else intent
    }
}
