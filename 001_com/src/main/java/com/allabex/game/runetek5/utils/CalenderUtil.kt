/*
 * Passes each call unchanged to the method of the same name in CalendarUtil, giving a second entry
 * point under this spelling. It has no state of its own, so every call still reads and writes
 * CalendarUtil's shared calendars.
 */
package com.allabex.game.runetek5.utils

object CalenderUtil {
    @JvmStatic
    fun getLocalYear(milliseconds: Long): Int {
        return CalendarUtil.getLocalYear(milliseconds)
    }

    @JvmStatic
    fun setGmtTime(milliseconds: Long) {
        CalendarUtil.setGmtTime(milliseconds)
    }

    /**
     * Returns [day, zero-based month, year].
     */
    @JvmStatic
    fun getLocalDdmmyyyy(daysSinceEpoch: Int): IntArray {
        return CalendarUtil.getLocalDdmmyyyy(daysSinceEpoch)
    }

    @JvmStatic
    fun setLocalTime(milliseconds: Long) {
        CalendarUtil.setLocalTime(milliseconds)
    }

    @JvmStatic
    fun formatWithLanguage(milliseconds: Long): String {
        return CalendarUtil.formatWithLanguage(milliseconds)
    }

    /**
     * Month stays zero-based, as in CalendarUtil.getGmtNoon.
     */
    @JvmStatic
    fun getGmtNoon(day: Int, month: Int, year: Int): Long {
        return CalendarUtil.getGmtNoon(day, month, year)
    }

    @JvmStatic
    fun getGmtTimestring(milliseconds: Long): String {
        return CalendarUtil.getGmtTimestring(milliseconds)
    }

    @JvmStatic
    fun getLocalTimestring(milliseconds: Long): String {
        return CalendarUtil.getLocalTimestring(milliseconds)
    }

    /**
     * Language 3 still yields the numeric dd/mm/yy form.
     */
    @JvmStatic
    fun getLocalDateString(milliseconds: Long, language: Int): String {
        return CalendarUtil.getLocalDateString(milliseconds, language)
    }

    @JvmStatic
    fun getLanguageTimestring(milliseconds: Long, language: Int): String {
        return CalendarUtil.getLanguageTimestring(milliseconds, language)
    }

    @JvmStatic
    fun convertDaysToMilliseconds(daysSinceEpoch: Int): Long {
        return CalendarUtil.convertDaysToMilliseconds(daysSinceEpoch)
    }
}
