/*
 * Converts millisecond timestamps and day counts into calendar fields and short date strings
 * through two shared Calendar objects, one in the JVM default time zone and one fixed to GMT. Each
 * getter first loads a time into one of these calendars and then reads fields from it, so the set
 * and the reads belong together and leave that calendar holding the last time used. The
 * language-aware formatters pick a month-name row by language number, and language 3 switches to
 * the numeric dd/mm/yy form instead.
 */
package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.TimeZoneManager
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object CalendarUtil {
    /**
     * Rows are indexed by language number and columns by Calendar.MONTH, where 0 is January; row 3
     * is never read by the formatters below because language 3 takes their numeric branch.
     */
    @JvmField
    val MONTHS_BY_LANGUAGE: Array<Array<String>?> = arrayOf(
        arrayOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"),
        arrayOf("Jan", "Feb", "Mär", "Apr", "Mai", "Jun", "Jul", "Aug", "Sep", "Okt", "Nov", "Dez"),
        arrayOf("jan", "fév", "mars", "avr", "mai", "juin", "juil", "août", "sept", "oct", "nov", "déc"),
        arrayOf("jan", "fev", "mar", "abr", "mai", "jun", "jul", "ago", "set", "out", "nov", "dez"),
        arrayOf("jan", "feb", "mrt", "apr", "mei", "jun", "jul", "aug", "sep", "okt", "nov", "dec")
    )

    /**
     * Created once with the JVM default time zone and locale; every local getter overwrites its
     * time.
     */
    @JvmField
    val LOCAL_CALENDAR: Calendar = Calendar.getInstance()

    @JvmField
    val GMT_CALENDAR: Calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"))

    @JvmStatic
    fun getLocalYear(milliseconds: Long): Int {
        setLocalTime(milliseconds)
        return LOCAL_CALENDAR.get(Calendar.YEAR)
    }

    @JvmStatic
    fun setGmtTime(milliseconds: Long) {
        GMT_CALENDAR.time = Date(milliseconds)
    }

    /**
     * Result is [day of month, zero-based month, year]; the day count is shifted first, so day 0
     * becomes 11745 × 86400000 = 1014768000000 ms before the local fields are read.
     */
    @JvmStatic
    fun getLocalDdmmyyyy(daysSinceEpoch: Int): IntArray {
        val ddmmyyyy = IntArray(3)
        setLocalTime(convertDaysToMilliseconds(daysSinceEpoch))
        ddmmyyyy[0] = LOCAL_CALENDAR.get(Calendar.DAY_OF_MONTH)
        ddmmyyyy[1] = LOCAL_CALENDAR.get(Calendar.MONTH)
        ddmmyyyy[2] = LOCAL_CALENDAR.get(Calendar.YEAR)
        return ddmmyyyy
    }

    @JvmStatic
    fun setLocalTime(milliseconds: Long) {
        LOCAL_CALENDAR.time = Date(milliseconds)
    }

    @JvmStatic
    fun formatWithLanguage(milliseconds: Long): String {
        return formatWithLanguage(Date(milliseconds), "EEE dd-MMM-yyyy HH:mm:ss zzz")
    }

    /**
     * The month is zero-based as Calendar expects. clear() runs first so milliseconds or fields
     * from an earlier use don't leak into the result, which is always 12:00:00.000 GMT of that
     * day.
     */
    @JvmStatic
    fun getGmtNoon(day: Int, month: Int, year: Int): Long {
        GMT_CALENDAR.clear()
        GMT_CALENDAR.set(year, month, day, 12, 0, 0)
        return GMT_CALENDAR.time.time
    }

    /**
     * Builds dd/mm/yy HH:mm in GMT by splitting each field into tens and units, so day 7 gives
     * "07" and year 2024 gives 2024 % 100 = 24, written "2" then "4"; the month is shifted to
     * 1-based.
     */
    @JvmStatic
    fun getGmtTimestring(milliseconds: Long): String {
        setGmtTime(milliseconds)
        val date = GMT_CALENDAR.get(Calendar.DAY_OF_MONTH) //day
        val month: Int = (GMT_CALENDAR.get(Calendar.MONTH) + 1) //month
        val year: Int = GMT_CALENDAR.get(Calendar.YEAR) //year
        val hour = GMT_CALENDAR.get(Calendar.HOUR_OF_DAY)
        val minute= GMT_CALENDAR.get(Calendar.MINUTE)
        return (date / 10).toString() + (date % 10).toString() + "/" +
                (month / 10).toString() + (month % 10).toString() + "/" +
                (year % 100 / 10).toString() + (year % 10).toString() + " " +
                (hour / 10).toString() + (hour % 10).toString() + ":" +
                (minute / 10).toString() + (minute % 10).toString()
    }

    /**
     * Same padding as the GMT version, but in local time and with no clock part.
     */
    @JvmStatic
    fun getLocalTimestring(milliseconds: Long): String {
        setLocalTime(milliseconds)
        val date =  LOCAL_CALENDAR.get(Calendar.DAY_OF_MONTH)
        val month = (LOCAL_CALENDAR.get(Calendar.MONTH) + 1)
        val year = LOCAL_CALENDAR.get(Calendar.YEAR)
        return (date / 10).toString() + (date % 10).toString() + "/" +
                (month / 10).toString() + (month % 10).toString() + "/" +
                (year % 100 / 10).toString() + (year % 10).toString()
    }

    /**
     * Language 3 hands off to getLocalTimestring, which loads the same time again. Other languages
     * give dd-Mon-yyyy with an unpadded full year; for example day 5 of month 2 with language 1
     * gives "05-Mär-" followed by the year.
     */
    @JvmStatic
    fun getLocalDateString(milliseconds: Long, language: Int): String {
        setLocalTime(milliseconds)
        val date = LOCAL_CALENDAR.get(Calendar.DAY_OF_MONTH)
        val month: Int = LOCAL_CALENDAR.get(Calendar.MONTH)
        val year: Int = LOCAL_CALENDAR.get(Calendar.YEAR)
        return if (language == 3) {
            getLocalTimestring(milliseconds)
        } else {
            (date / 10).toString() + (date % 10).toString() + "-" + MONTHS_BY_LANGUAGE[language]?.get(month)  + "-" + year
        }
    }

    /**
     * Uses the same month-name scheme in GMT and appends HH:mm; language 3 falls back to
     * getGmtTimestring.
     */
    @JvmStatic
    fun getLanguageTimestring(milliseconds: Long, language: Int): String {
        setGmtTime(milliseconds)
        val date = GMT_CALENDAR.get(Calendar.DAY_OF_MONTH)
        val month = GMT_CALENDAR.get(Calendar.MONTH)
        val year = GMT_CALENDAR.get(Calendar.YEAR)
        val hour = GMT_CALENDAR.get(Calendar.HOUR_OF_DAY)
        val minute = GMT_CALENDAR.get(Calendar.MINUTE)
        return if (language == 3) {
            getGmtTimestring(milliseconds)
        } else {
            (date / 10).toString() + (date % 10).toString() + "-" + MONTHS_BY_LANGUAGE[language]?.get(month)  + "-" + year + " " + (hour / 10).toString() + (hour % 10).toString() + ":" + (minute / 10).toString() + (minute % 10).toString()
        }
    }

    @JvmStatic
    fun formatWithLanguage(date: Date, format: String): String {
        return Language.getFormattedDatestring(date, format, TimeZoneManager.getTimezone2())
    }

    /**
     * 86400000 is the number of ms in a day (24 × 60 × 60 × 1000); the product is taken as Long
     * after the offset is added.
     */
    @JvmStatic
    fun convertDaysToMilliseconds(daysSinceEpoch: Int): Long {
        return (daysSinceEpoch + 11745).toLong() * 86400000L
    }
}
