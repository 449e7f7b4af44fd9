package com.allabex.game.runetek5.client.features

/**
 * One skill's (or the overall total's) tracked XP: the gain since the start, the active time the
 * rates are taken over, the action count and the current level's goal bounds.
 */
class XpTrackerState(private var startXp: Long) {

    /**
     * The gain is split at the last rate reset so resetPerHour can restart the rates without
     * losing the total.
     */
    private var xpGainedBeforeReset: Long = 0

    private var xpGainedSinceReset: Long = 0

    /** Active (unpaused) milliseconds since the last rate reset. */
    private var time: Long = 0

    @JvmField var actions: Int = 0

    private var actionsSinceReset: Int = 0

    /** XP of the most recent actions, used to estimate the actions left. */
    private val recentActionXp = ArrayDeque<Long>()

    @JvmField var startLevelExp: Int = 0

    @JvmField var endLevelExp: Int = 0

    /** 0 until the first XP change is seen. */
    @JvmField var lastChangeMillis: Long = 0

    @JvmField var pausedManual: Boolean = false

    @JvmField var pausedLogout: Boolean = false

    private var pausedAuto: Boolean = false

    @JvmField var compact: Boolean = false

    val isPaused: Boolean
        @JvmName("paused") get() = pausedManual || pausedLogout || pausedAuto

    fun isPaused(): Boolean = isPaused

    fun currentXp(): Long = startXp + xpGainedBeforeReset + xpGainedSinceReset

    fun totalXpGained(): Int = clampInt(xpGainedBeforeReset + xpGainedSinceReset)

    /** Records a new XP total; returns false when nothing changed. */
    fun update(currentXp: Long, now: Long): Boolean {
        // A total that is equal or lower is ignored: nothing is counted and the tracked total
        // stays where it was.
        val delta = currentXp - currentXp()
        if (delta <= 0) {
            return false
        }
        xpGainedSinceReset += delta
        // One action per update call that sees a gain, whatever its size.
        actions++
        actionsSinceReset++
        recentActionXp.addLast(delta)
        // Only the last ACTION_HISTORY (10) gains are kept; the oldest is dropped.
        if (recentActionXp.size > ACTION_HISTORY) {
            recentActionXp.removeFirst()
        }
        lastChangeMillis = now
        // A gain clears only the automatic pause; manual and logout pauses stay.
        pausedAuto = false
        return true
    }

    /** Sets the level bounds the progress and the XP left are measured against. */
    fun updateGoals(currentXp: Long) {
        val level = levelForXp(currentXp)
        startLevelExp = xpForLevel(level)
        // From level 126 up the goal is MAX_XP (200,000,000), else the XP of the next level.
        endLevelExp = if (level >= MAX_LEVEL) MAX_XP else xpForLevel(level + 1)
    }

    /** Adds [delta] milliseconds of active time. */
    fun tick(delta: Long) {
        if (delta > 0) {
            time += delta
        }
    }

    /** Pauses the skill once it has gone [pauseSkillAfter] minutes without a gain (0 = never). */
    fun tickPause(xp: Long, pauseSkillAfter: Int, now: Long) {
        // Only checks when xp equals the tracked total, meaning no unrecorded gain is pending.
        if (xp != currentXp()) {
            return
        }
        // lastChangeMillis 0 means no gain seen yet, so the skill never auto-pauses then. With
        // pauseSkillAfter 5 the threshold is 300,000 ms.
        if (pauseSkillAfter > 0 && lastChangeMillis != 0L && now - lastChangeMillis >= pauseSkillAfter * 60_000L) {
            pausedAuto = true
        }
    }

    fun unpause(now: Long) {
        pausedManual = false
        pausedAuto = false
        pausedLogout = false
        lastChangeMillis = now
    }

    /** Starts the hourly rates over, keeping the total gain. */
    fun resetPerHour(now: Long) {
        xpGainedBeforeReset += xpGainedSinceReset
        xpGainedSinceReset = 0
        actionsSinceReset = 0
        time = 0
        lastChangeMillis = now
    }

    fun xpPerHour(): Int = toHourly(xpGainedSinceReset)

    fun actionsPerHour(): Int = toHourly(actionsSinceReset.toLong())

    /**
     * Never below 0, and it fits an Int because it is at most endLevelExp.
     */
    fun xpRemaining(): Int = maxOf(0L, endLevelExp - currentXp()).toInt()

    /** Int.MAX_VALUE when no action has been seen yet. */
    fun actionsRemaining(): Int {
        if (recentActionXp.isEmpty()) {
            return Int.MAX_VALUE
        }
        val average = recentActionXp.sum().toDouble() / recentActionXp.size
        if (average <= 0.0) {
            return Int.MAX_VALUE
        }
        // 1,000 XP left at an average of 75 per action gives ceil(13.33) = 14.
        return Math.ceil(xpRemaining() / average).toInt()
    }

    /** Percentage (0-100) of the way from [startLevelExp] to [endLevelExp]. */
    fun progress(): Double {
        val span = (endLevelExp - startLevelExp).toDouble()
        // With the goals unset (both 0) the span is 0 and progress reads 100.
        if (span <= 0.0) {
            return 100.0
        }
        val done = (currentXp() - startLevelExp) / span * 100.0
        return done.coerceIn(0.0, 100.0)
    }

    /**
     * Time left to the next level at the current rate: 0 short (H:MM:SS), 1 in hours
     * ("N hours MM:SS"), 2 in days ("N days HH:MM:SS"). "--" when there is no rate.
     */
    fun timeTillLevel(mode: Int): String {
        val perHour = xpPerHour()
        val remaining = xpRemaining()
        if (perHour <= 0 || remaining <= 0) {
            return "--"
        }
        // 5,000 XP left at 20,000/h is 900 s. That gives "15:00" in mode 0, "0 hours 15:00" in
        // mode 1 and "00:15:00" in mode 2.
        val seconds = (remaining.toDouble() / perHour * 3600.0).toLong()
        val days = seconds / 86_400
        val hoursTotal = seconds / 3600
        val hours = (seconds % 86_400) / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return when (mode) {
            // Mode 1 uses whole hours, never days: 30 hours shows as "30 hours MM:SS".
            1 -> if (hoursTotal == 1L) String.format("1 hour %02d:%02d", minutes, secs)
                else String.format("%d hours %02d:%02d", hoursTotal, minutes, secs)
            2 -> when {
                days > 1 -> String.format("%d days %02d:%02d:%02d", days, hours, minutes, secs)
                days == 1L -> String.format("1 day %02d:%02d:%02d", hours, minutes, secs)
                else -> String.format("%02d:%02d:%02d", hours, minutes, secs)
            }
            else -> if (hoursTotal > 0) String.format("%d:%02d:%02d", hoursTotal, minutes, secs)
                else String.format("%02d:%02d", minutes, secs)
        }
    }

    /** startXp, XP gained before the last reset, XP gained since it, and active time. */
    fun save(): LongArray = longArrayOf(startXp, xpGainedBeforeReset, xpGainedSinceReset, time)

    /**
     * Needs at least four values, in save()'s order. Actions, pauses, goals and lastChangeMillis
     * are left as they are.
     */
    fun restore(values: LongArray) {
        startXp = values[0]
        xpGainedBeforeReset = values[1]
        xpGainedSinceReset = values[2]
        time = values[3]
    }

    private fun toHourly(value: Long): Int {
        if (time <= 0) {
            return 0
        }
        // Done in Double so value * 3,600,000 cannot overflow a Long. 50,000 XP over 1,800,000 ms
        // gives 100,000 per hour.
        return clampInt((value * 3_600_000.0 / time).toLong())
    }

    private fun clampInt(value: Long): Int = value.coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()

    companion object {
        private const val ACTION_HISTORY = 10

        private const val MAX_LEVEL = 126

        private const val MAX_XP = 200_000_000

        @JvmStatic
        fun xpForLevel(level: Int): Int = XpDrops.xpForLevel(level)

        @JvmStatic
        fun levelForXp(xp: Int): Int = XpDrops.levelForXp(xp)

        @JvmStatic
        fun levelForXp(xp: Long): Int = XpDrops.levelForXp(xp.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
    }
}
