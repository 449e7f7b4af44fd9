package util

import java.util.Calendar
import java.util.TimeZone

/** A uniform double in [0, 1), as Math.random(). */
fun random(): Double = Math.random()

/** A calendar set to now in the default time zone. */
fun calendarInstance(): Calendar = Calendar.getInstance()

/** A calendar set to now in the given time zone. */
fun calendarInstance(zone: TimeZone): Calendar = Calendar.getInstance(zone)

/** The time zone of the given id; unknown ids give GMT. */
fun timeZone(id: String): TimeZone = TimeZone.getTimeZone(id)
