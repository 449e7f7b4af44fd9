/*
 * Holds a pose as a rotation quaternion plus a position vector, changed in place: copy overwrites
 * both parts, negate flips both and re-rotates the position, and offset composes another pose onto
 * this one.
 */
package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.math.Quaternion
import com.allabex.game.runetek5.math.Vector3

class CoordinateSpace() {

    @JvmField
    val quaternion: Quaternion = Quaternion()
    @JvmField
    val coords: Vector3 = Vector3()

    fun copy(coordinateSpace: CoordinateSpace) {
        quaternion.copy(coordinateSpace.quaternion)
        coords.copy(coordinateSpace.coords)
    }

    constructor(coordinateSpace: CoordinateSpace) : this() {
        copy(coordinateSpace)
    }

    fun negate() {
        quaternion.negate()
        coords.negate()
        // The position is rotated by the already negated quaternion, so these three calls must
        // stay in this order.
        coords.transform(quaternion)
    }

    fun offset(pos2: CoordinateSpace) {
        quaternion.multiply(pos2.quaternion)
        coords.transform(pos2.quaternion)
        coords.add(pos2.coords)
    }

    override fun toString(): String = "[$quaternion|$coords]"
}
