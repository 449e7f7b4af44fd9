package com.allabex.game.runetek5.graphics.hint

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerAppearance

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object HintTrail {
    @OriginalMember(owner = "client!bn", name = "d", descriptor = "I")
    @JvmField
    var trailPreferenceFlags: Int = 0

    @JvmStatic
    @OriginalMember(owner = "client!kea", name = "a", descriptor = "(II)V")
    fun setTrailPreferenceFlags(@OriginalArg(0) trailPreferenceFlags: Int) {
        // The new flags are stored first, then both appearance caches are emptied, each under its
        // own lock.
        this.trailPreferenceFlags = trailPreferenceFlags
        synchronized(PlayerAppearance.aClass169_18) { PlayerAppearance.aClass169_18.reset() }
        synchronized(PlayerAppearance.aClass169_4) { PlayerAppearance.aClass169_4.reset() }
    }
}
