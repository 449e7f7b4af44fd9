package com.allabex.game.runetek5.movement

/**
 * An absolute tile coordinate with its plane. Packed form: plane in bits 28-29, x in bits
 * 14-27, y in bits 0-13.
 */
class CoordGrid(@JvmField var plane: Int, @JvmField var x: Int, @JvmField var y: Int) {

    /**
     * Two bits of plane and 14 bits each of x and y, so 0..16383. Example: plane 1, x 3200, y 3200
     * packs to 320,867,456.
     */
    constructor(packed: Int) : this((packed ushr 28) and 0x3, (packed ushr 14) and 0x3fff, packed and 0x3fff)

    override fun equals(other: Any?): Boolean =
        other is CoordGrid && other.plane == plane && other.x == x && other.y == y

    /**
     * For in-range values this is the packed form, so equal coordinates hash alike.
     */
    override fun hashCode(): Int = (plane shl 28) or (x shl 14) or y

    /**
     * x shr 6 and x and 0x3f split a coordinate into 64-tile square and offset; 3200 prints as 50
     * and 0.
     */
    override fun toString(): String = "$plane,${x shr 6},${y shr 6},${x and 0x3f},${y and 0x3f}"
}
