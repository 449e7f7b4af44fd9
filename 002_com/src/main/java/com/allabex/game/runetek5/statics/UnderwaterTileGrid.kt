/*
 * Holds a three-level Tile array that stays null until some caller assigns it, so readers must
 * check.
 */
package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.scene.tile.Tile

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object UnderwaterTileGrid {
    @OriginalMember(owner = "client!kc", name = "R", descriptor = "[[[Lclient!es;")
    @JvmField
    var underwaterTiles: Array<Array<Array<Tile>>>? = null
}
