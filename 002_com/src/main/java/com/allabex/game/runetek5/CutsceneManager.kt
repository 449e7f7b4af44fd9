/*
 * Holds one global counter, runningParticleSystemCount, which starts at zero.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object CutsceneManager {
    @OriginalMember(owner = "client!un", name = "Q", descriptor = "I")
    @JvmField
    var runningParticleSystemCount: Int = 0
}
