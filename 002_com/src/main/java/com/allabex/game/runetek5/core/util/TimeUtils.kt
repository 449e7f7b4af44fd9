package com.allabex.game.runetek5.core.util

import java.util.Calendar
import java.util.TimeZone
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** Sleeping and the calendar the client shows times in. */
object TimeUtils {
    /** The calendar of the machine's time zone (console timestamps). */
    @JvmField
    val ACTIVE_TIMEZONE_CALENDER: Calendar = Calendar.getInstance(TimeZone.getDefault())

    /** Sleeps [millis] milliseconds; an interrupt ends the sleep early and is kept. */
    @JvmStatic
    fun sleep(millis: Long) {
        // Zero or negative waits return at once, because Thread.sleep throws on a negative value.
        if (millis <= 0L) {
            return
        }
        try {
            Thread.sleep(millis)
        } catch (ex: InterruptedException) {
            // Setting the flag again lets callers further up still see the interrupt.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Widens to Long, so int callers get the same rules.
     */
    @JvmStatic
    fun sleep(millis: Int) {
        sleep(millis.toLong())
    }
}
