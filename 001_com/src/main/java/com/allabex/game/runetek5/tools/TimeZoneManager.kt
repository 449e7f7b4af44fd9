package com.allabex.game.runetek5.tools

import com.allabex.game.runetek5.core.util.TimeUtils
import java.util.TimeZone

/** The time zone the client shows dates in. */
object TimeZoneManager {
    /** The zone of [TimeUtils.ACTIVE_TIMEZONE_CALENDER], the calendar the client shows times in. */
    @JvmStatic
    fun getTimezone2(): TimeZone = TimeUtils.ACTIVE_TIMEZONE_CALENDER.timeZone
}
