/*
 * Builds a per-recording key from the hex SHA-256 of at most the audio's first 1,048,576 bytes,
 * with the end timestamp appended unhashed.
 */
package com.evvolia.callforge.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object Hashing {
    /** Hex SHA-256 of the audio's first MB followed by callEndedAtIso. */
    fun clientDedupeKey(audio: File, callEndedAtIso: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(audio).use { fis ->
            val buf = ByteArray(65536)
            var left = 1024 * 1024
            while (left > 0) {
                // Each read is capped at the bytes still left, so the loop stops at exactly 1 MiB;
                // a shorter file ends it at end of stream.
                val n = fis.read(buf, 0, minOf(buf.size, left))
                if (n <= 0) break
                md.update(buf, 0, n)
                left -= n
            }
        }
        val digest = md.digest().joinToString("") { "%02x".format(it) }
        return digest + callEndedAtIso
    }
}
