package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

import org.openrs2.deob.annotation.OriginalMember

object OutPlayerIndexCount {
    /** The players in view: [PlayerUpdate.NUM_OUT_PLAYER_INDICES], which the player update counts. */
    @OriginalMember(owner = "client!cha", name = "d", descriptor = "I")
    var NUM_OUT_PLAYER_INDICES: Int by PlayerUpdate::NUM_OUT_PLAYER_INDICES
}
