package com.obnoria.bot

/** The interface id of a component hash (interface in the high 16 bits). */
fun interfaceIdFromHash(hash: Int): Int = hash ushr 16

/** The component id of a component hash (component in the low 16 bits). */
fun componentIdFromHash(hash: Int): Int = hash and 0xFFFF

/** The bot window; the same as [UI]. */
@JvmName("botUi")
fun getUI(): BotUI = UI

/** The number with thousands separators, e.g. 12,345. */
fun Int.format(): String = "%,d".format(this)

/** The time from [start] to [now] (milliseconds) as `HH:MM:SS`. */
fun formatElapsedTime(now: Long, start: Long): String {
    // A start after now clamps to 0. Hours do not wrap: 3,725,000 ms gives 01:02:05 and 90,000 s
    // gives 25:00:00.
    val seconds = maxOf(0L, now - start) / 1000
    return "%02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** [units] gained since [startTime] (milliseconds) as a rate per hour; 0 before any time passed. */
fun getUnitsPerHour(units: Int, startTime: Long): Int {
    val elapsed = System.currentTimeMillis() - startTime
    if (elapsed <= 0) return 0
    // Long arithmetic keeps units * 3,600,000 from overflowing; 150 units in 1,800,000 ms gives
    // 300.
    return (units * 3_600_000L / elapsed).toInt()
}
