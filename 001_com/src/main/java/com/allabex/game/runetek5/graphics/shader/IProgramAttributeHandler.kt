/*
 * Maps an attribute name to the Long key used for lookups.
 */
package com.allabex.game.runetek5.graphics.shader

interface IProgramAttributeHandler {
    fun getHandle(name: String): Long
}
