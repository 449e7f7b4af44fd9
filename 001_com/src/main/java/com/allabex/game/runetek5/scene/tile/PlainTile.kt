/*
 * Mutable per-tile record of four corner colours, a material id and a function mask; color starts
 * at -1 while every other field starts at 0.
 */
package com.allabex.game.runetek5.scene.tile

import kotlin.jvm.JvmField

class PlainTile {

    @JvmField
    public var colorSouthWest: Short = 0

    @JvmField
    public var materialId: Short = 0

    @JvmField
    public var colorNorthEast: Short = 0

    @JvmField
    public var colorSouthEast: Short = 0

    @JvmField
    public var colorNorthWest: Short = 0

    @JvmField
    public var functionMask: Int = 0

    @JvmField
    public var color: Int = -1
}
