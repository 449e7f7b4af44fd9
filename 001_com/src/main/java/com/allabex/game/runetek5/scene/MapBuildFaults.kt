package com.allabex.game.runetek5.scene

import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * Developer fault injection for map loading.
 *
 * Run with `-Dmap.oomtest=N` or call [inject] to make the next N [maybeFail] calls raise synthetic
 * [OutOfMemoryError]s. When no faults are pending, [maybeFail] is a single atomic read.
 */
object MapBuildFaults {
    /**
     * Reads the start count once, when the class loads; a missing or absent property means zero
     * faults.
     */
    private val remaining = AtomicInteger(Integer.getInteger("map.oomtest", 0) ?: 0)

    @JvmStatic
    fun inject(count: Int) = remaining.set(max(0, count))

    @JvmStatic
    fun remaining(): Int = remaining.get()

    /** Throw and consume one pending fault at a named site, else return immediately. */
    @JvmStatic
    fun maybeFail(where: String) {
        if (remaining.get() <= 0) return
        // getAndDecrement rechecks, so racing callers cannot throw more faults than were pending.
        // It can drop the counter below zero, which still reads as none pending.
        if (remaining.getAndDecrement() > 0) throw OutOfMemoryError("map.oomtest: injected at $where")
    }
}
