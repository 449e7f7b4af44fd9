/*
 * Holds a light's position, radius, colour and current transparency as a Node. FlickeringEffect
 * creates it through the toolkit and then rewrites its transparency each time its effect is
 * applied.
 */
package com.allabex.game.runetek5.graphics.light

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.math.Vector3
import kotlin.jvm.JvmField

class PointLight(x: Int, y: Int, z: Int, @JvmField val size2d: Int, @JvmField val color: Int) :
    Node<PointLight>() {
    @JvmField
    val position: Vector3 = Vector3()

    init {
        position.set(x, y, z)
    }

    /**
     * Starts at fully opaque; alpha returns this same value.
     */
    @JvmField
    var transparency: Float = 1f

    /**
     * Coordinates are kept in a Vector3 and truncated back to Int on read.
     */
    val x: Int get() = position.x.toInt()
    val y: Int get() = position.y.toInt()
    val z: Int get() = position.z.toInt()
    val alpha: Float get() = transparency

    fun getSize2d(): Int = size2d

    fun getColor(): Int = color

    fun setTransparency(transparency: Float) {
        this.transparency = transparency
    }

    fun setPosition(x: Int, y: Int, z: Int) {
        position.set(x, y, z)
    }

}
