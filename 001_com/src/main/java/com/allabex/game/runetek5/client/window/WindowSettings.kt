package com.allabex.game.runetek5.client.window

import kotlin.jvm.JvmField

/**
 * A simple immutable settings record for the game window.
 * @property width the width of the game.
 *
 * @property height the height of the game.
 *
 * @property borderWidth the width of the game window border.
 *
 * @property borderHeight the height of the game window border.
 *
 * @property name the name of the game window.
 */
data class WindowSettings(
    @JvmField val width: Int, @JvmField val height: Int,
    @JvmField val borderWidth: Int, @JvmField val borderHeight: Int,
    @JvmField val name: String
) {
    /**
     * Plain accessors over the same fields the properties expose.
     */
    fun borderWidth(): Int = borderWidth

    fun getName(): String = name

    fun getWidth(): Int = width

    fun borderHeight(): Int = borderHeight

    fun getHeight(): Int = height
}
