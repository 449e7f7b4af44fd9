package com.allabex.game.runetek5.client.cycle

import com.allabex.game.runetek5.tools.TimeTools

abstract class AbstractCycleManager {
    abstract val idleDurationMs: Long
    abstract val currentCycle: Long

    abstract fun loopsInCycle(preferedDuration: Long): Int

    abstract fun reset()

    /**
     * Sleeps the whole milliseconds of idle time first, so the loop count is taken after the wait.
     */
    open fun loopcycle(preferedDuration: Long): Int {
        val sleepTime = idleDurationMs
        if (sleepTime > 0L) TimeTools.sleep(sleepTime)
        return loopsInCycle(preferedDuration)
    }

    open fun pulseFraction(preferedDuration: Long): Float = 1.0f

    companion object {
        /**
         * The cycle manager for this machine: the pulse-decoupled one, on the belrebex clock's
         * schedule when that native library answers, else on System.nanoTime.
         */
        @JvmStatic
        fun create(): AbstractCycleManager {
            if ("decoupled" == System.getProperty("client.cycle", "decoupled")) {
                return DecoupledCycleManager()
            }
            return try {
                BelrebexCycleManager()
            } catch (t: Throwable) {
                SystemCycleManager()
            }
        }
    }
}
