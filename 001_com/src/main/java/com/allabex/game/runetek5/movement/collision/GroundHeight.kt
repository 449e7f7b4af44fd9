/*
 * A single-method interface, implementable by a lambda, mapping integer x and z to an integer.
 */
package com.allabex.game.runetek5.movement.collision

fun interface GroundHeight {
    fun at(x: Int, z: Int): Int
}
