/*
 * Mutable per-tile record pairing each corner colour with a Short alpha, plus a material id, a
 * material colour and a function mask, all starting at 0.
 */
package com.allabex.game.runetek5.scene.tile

import kotlin.jvm.JvmField

class PlainTileBlended {

    @JvmField
    public var alphaSouthEast: Short = 0

    @JvmField
    public var colorSouthEast: Int = 0

    @JvmField
    public var alphaNorthWest: Short = 0

    @JvmField
    public var colorNorthWest: Int = 0

    @JvmField
    public var alphaSouthWest: Short = 0

    @JvmField
    public var alphaNorthEast: Short = 0

    @JvmField
    public var colorSouthWest: Int = 0

    /**
     * Function mask bits for this tile, all clear by default.
     */
    @JvmField
    public var functionMask: Int = 0

    @JvmField
    public var colorNorthEast: Int = 0

    @JvmField
    public var materialId: Short = 0

    @JvmField
    public var materialColor: Int = 0
}
