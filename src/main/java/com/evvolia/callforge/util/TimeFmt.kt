/*
 * Formats instants in the Asia/Kolkata zone with US-locale patterns, and formats durations as
 * minutes and seconds.
 */
package com.evvolia.callforge.util

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

object TimeFmt {
    private val KOLKATA = ZoneId.of("Asia/Kolkata")

    /** ISO-8601 with +05:30 offset, second precision. */
    fun iso(epochMillis: Long): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), KOLKATA)
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * Minutes are not wrapped into hours, so 3725 seconds gives 62:05.
     */
    fun mmss(durationSeconds: Long): String {
        val mm = durationSeconds / 60
        val ss = durationSeconds % 60
        return String.format(Locale.US, "%02d:%02d", mm, ss)
    }

    fun listTime(epochMillis: Long): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), KOLKATA)
            .format(DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US))

    /**
     * A null or unparseable input fails inside runCatching and is returned as-is, or as an empty
     * string for null; a parsed offset is shifted to Kolkata time before formatting.
     */
    fun listTime(iso: String?): String = runCatching {
        OffsetDateTime.parse(iso!!).atZoneSameInstant(KOLKATA)
            .format(DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US))
    }.getOrElse { iso ?: "" }
}
