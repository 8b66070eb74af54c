package com.evvolia.callforge.call

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File

/**
 * In-app call recorder. Single responsibility: capturing the audio while a call is active and
 * handing back the recorded file.
 *
 * It records through the microphone, so the far side is only captured as far as the phone's
 * speaker plays it; [start] can force the speakerphone on for that.
 *
 * Audio sources are tried in the order of [SOURCES]; the first one that starts wins.
 */
object CallRecorder {
    private const val TAG = "CallRecorder"

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var active: Boolean = false

    // Diagnostic peak, sampled via MediaRecorder.getMaxAmplitude() every 2 s while recording;
    // any exception from sampling is swallowed.
    @Volatile var lastPeakAmplitude: Int = 0
        private set
    private val amplitudeHandler = Handler(Looper.getMainLooper())
    private val amplitudePoll = object : Runnable {
        override fun run() {
            // After stop() nulls the recorder, a callback that is still queued ends here without
            // rescheduling.
            val r = recorder ?: return
            val amp = try { r.maxAmplitude } catch (_: Throwable) { 0 }
            if (amp > lastPeakAmplitude) lastPeakAmplitude = amp
            // The poll reschedules itself only while active. stop() also removes any callback that
            // is still pending.
            if (active) amplitudeHandler.postDelayed(this, 2_000)
        }
    }

    private var audioManager: AudioManager? = null
    private var speakerForced: Boolean = false

    // Audio sources in the order they are tried.
    private val SOURCES = intArrayOf(
        MediaRecorder.AudioSource.MIC,
        MediaRecorder.AudioSource.VOICE_RECOGNITION
    )

    private fun recDir(context: Context): File =
        File(context.filesDir, "recordings").apply { mkdirs() }

    /**
     * Begin recording. [forceSpeaker] routes the call audio to the loudspeaker so a mic-based
     * capture can hear the far side. Safe to call repeatedly — a no-op if already recording.
     */
    @Synchronized
    fun start(context: Context, forceSpeaker: Boolean = false) {
        if (active) return
        val target = File(recDir(context), "rec-${System.currentTimeMillis()}.m4a")

        // Route to speakerphone before starting the recorder.
        if (forceSpeaker) forceSpeaker(context, on = true)

        // A fresh MediaRecorder is built for each source, because one that failed setup is
        // released and can't be reused. Every attempt writes to the same target path.
        for (source in SOURCES) {
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
                    else @Suppress("DEPRECATION") MediaRecorder()
            try {
                r.setAudioSource(source)
                r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // 128 kbps AAC comes to about 16 KB per second, roughly 0.96 MB per minute of
                // call.
                r.setAudioEncodingBitRate(128_000)
                r.setAudioSamplingRate(44_100)
                r.setOutputFile(target.absolutePath)
                r.prepare()
                r.start()
                recorder = r
                outputFile = target
                active = true
                // The peak is reset for each new recording, so it never carries over from an
                // earlier call.
                lastPeakAmplitude = 0
                amplitudeHandler.postDelayed(amplitudePoll, 2_000)
                Log.i(TAG, "recording started (source=$source, speaker=$speakerForced) \u2192 ${target.name}")
                return
            } catch (t: Throwable) {
                Log.w(TAG, "audio source $source unavailable; trying next", t)
                try { r.release() } catch (_: Throwable) {}
            }
        }
        // Nothing recorded — make sure we don't leave the speaker forced.
        restoreSpeaker()
        Log.e(TAG, "no usable audio source; in-app recording unavailable")
    }

    /** Stop and return the finished file, or null if nothing usable was captured. */
    @Synchronized
    fun stop(): File? {
        if (!active) return null
        active = false
        amplitudeHandler.removeCallbacks(amplitudePoll)
        // Final sample before stop(): on short calls the 2s poll may never fire, so catch the peak here.
        try {
            val amp = recorder?.maxAmplitude ?: 0
            if (amp > lastPeakAmplitude) lastPeakAmplitude = amp
        } catch (_: Throwable) {}
        val file = outputFile
        var ok = true
        try {
            recorder?.stop()
        } catch (t: Throwable) {
            Log.w(TAG, "recorder.stop failed; discarding partial file", t)
            ok = false
        }
        try {
            recorder?.release()
        } catch (_: Throwable) {}
        recorder = null
        outputFile = null

        // Always restore audio routing, whatever happened above.
        restoreSpeaker()

        // A failed stop leaves a corrupt MediaRecorder file — delete it and report null.
        if (!ok) {
            try { file?.delete() } catch (_: Throwable) {}
            return null
        }
        // A file that exists but is empty is reported as null, the same as no recording.
        return if (file != null && file.exists() && file.length() > 0L) file else null
    }

    private fun forceSpeaker(context: Context, on: Boolean) {
        // The manager is kept only so restoreSpeaker can undo the change. If this never ran,
        // restoreSpeaker returns at once.
        val am = context.getSystemService(AudioManager::class.java) ?: return
        audioManager = am
        if (on) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val spk = am.getAvailableCommunicationDevices()
                        .firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    // speakerForced is set only when routing actually changed, so restoreSpeaker
                    // never clears a device this object didn't set.
                    if (spk != null && am.setCommunicationDevice(spk)) speakerForced = true
                    // (OFF handled in restoreSpeaker → clearCommunicationDevice)
                } else {
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = true
                    speakerForced = true
                }
            } catch (t: Throwable) {
                Log.w(TAG, "could not force speakerphone; far side may be faint", t)
            }
        }
    }

    private fun restoreSpeaker() {
        val am = audioManager ?: return
        try {
            if (speakerForced) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    am.clearCommunicationDevice()
                } else {
                    @Suppress("DEPRECATION")
                    am.isSpeakerphoneOn = false
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "could not restore audio routing", t)
        } finally {
            // Reset even if restoring throws, so the next start begins from a clean routing state.
            speakerForced = false
            audioManager = null
        }
    }
}
