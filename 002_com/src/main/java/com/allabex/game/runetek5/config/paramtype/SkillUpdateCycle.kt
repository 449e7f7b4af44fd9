package com.allabex.game.runetek5.config.paramtype

import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

/**
 * Shared mutable state: a skill update counter and a fixed 32-slot array of recent updates.
 */
object SkillUpdateCycle {

    /**
     * The cycle counter for skill updates.
     */
    @OriginalMember(owner = "client!dc", name = "d", descriptor = "I")
    @JvmField
    var skillUpdateCycle = 0

    /**
     * The recent skill updates.
     */
    @OriginalMember(owner = "client!rc", name = "i", descriptor = "[I")
    @JvmField
    val recentSkillUpdates = IntArray(32)
}
