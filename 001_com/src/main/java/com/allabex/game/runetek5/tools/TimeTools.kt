/*
 * Exposes millisecond sleeps to Java callers as static calls, both forwarding to TimeUtils.sleep.
 */
package com.allabex.game.runetek5.tools

import com.allabex.game.runetek5.core.util.TimeUtils
import kotlin.jvm.JvmStatic

/** Sleeping, as [TimeUtils] does it. */
object TimeTools {
    @JvmStatic
    fun sleep(millis: Long) {
        TimeUtils.sleep(millis)
    }

    @JvmStatic
    fun sleep(millis: Int) {
        // Widening to Long keeps the value, so both overloads wait alike.
        TimeUtils.sleep(millis.toLong())
    }
}
