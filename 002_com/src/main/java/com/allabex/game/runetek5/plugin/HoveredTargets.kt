package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.MenuTarget

// Decodes a menu entry's packed identity into a MenuTarget kind + its id.
//
//  * clickType selects the kind (after stripping LEVEL_PENALTY): codes in NPC -> NPC,
//    codes in PLAYER -> PLAYER, codes in LOC -> LOC, codes in OBJ -> GROUND_ITEM (the click
//    types that MiniMenuBuilder gives each kind's options, examine and use-on entries).
//  * For NPC, PLAYER and GROUND_ITEM the id is the low 32 bits of uid. For LOC it is the high
//    32 bits masked with 0x7fffffff.
//  * param0/param1 are the scene coordinates for LOC and GROUND_ITEM; 0 for the other kinds.
//
// An unrecognised code returns false.
object HoveredTargets {

    // Offset added to a click type for low-priority rows; stripped before classifying.
    private const val LEVEL_PENALTY = 2000

    /**
     * Codes are listed in no order; membership is a linear scan of each array.
     */
    private val NPC = intArrayOf(9, 10, 11, 12, 13, 1003, 8)
    private val PLAYER = intArrayOf(44, 45, 46, 47, 48, 49, 50, 51, 15)
    private val LOC = intArrayOf(3, 4, 5, 6, 1001, 1002, 2)
    private val OBJ = intArrayOf(18, 19, 20, 21, 22, 1004, 17)

    // Decodes one menu row into [out] (option, kind, id, and scene coords for ground
    // kinds). Returns false when the row is not a classifiable target.
    @JvmStatic
    fun decode(clickType: Int, param0: Int, param1: Int, uid: Long, option: String?, out: HoveredTarget): Boolean {
        // A code of 2000 or more is treated as penalised, e.g. 2009 classifies as 9, an NPC code.
        val type = if (clickType >= LEVEL_PENALTY) clickType - LEVEL_PENALTY else clickType
        out.option = option
        // Coordinates are reset first so a reused out object keeps no scene position from a
        // previous row.
        out.sceneX = 0
        out.sceneY = 0
        // Branches are checked in order, so a code in more than one array takes the first kind
        // matched.
        when {
            type in NPC -> {
                out.kind = MenuTarget.NPC
                out.id = uid.toInt()                          // low 32 bits = id
            }
            type in PLAYER -> {
                out.kind = MenuTarget.PLAYER
                out.id = uid.toInt()                          // low 32 bits = id
            }
            type in LOC -> {
                out.kind = MenuTarget.LOC
                // For uid 0x80000005_00000009 the id is 5 (sign bit dropped).
                out.id = (uid ushr 32).toInt() and 0x7FFFFFFF
                out.sceneX = param0
                out.sceneY = param1
            }
            type in OBJ -> {
                out.kind = MenuTarget.GROUND_ITEM
                out.id = uid.toInt()                          // low 32 bits = id
                out.sceneX = param0
                out.sceneY = param1
            }
            else -> return false
        }
        return true
    }
}
