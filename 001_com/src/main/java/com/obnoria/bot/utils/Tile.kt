package com.obnoria.bot.utils

/** A world tile: absolute x and y, and the plane z. */
open class Tile(val x: Int, val y: Int, val z: Int) {
    /**
     * Tiles made from x and y alone are on plane 0.
     */
    constructor(x: Int, y: Int) : this(x, y, 0)

    /**
     * Requiring the same class keeps a subclass from equalling a plain Tile, so equals stays
     * symmetric.
     */
    override fun equals(other: Any?): Boolean =
        other is Tile && other.javaClass == javaClass && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (x * 31 + y) * 31 + z

    override fun toString(): String = "($x, $y, $z)"
}
