package com.allabex.game.runetek5.cache.node

/**
 * A light placed in the scene: position, radius, RGB colour and intensity. Each toolkit subclasses
 * it to keep its own copy of the position and intensity in step.
 */
abstract class PointLight(
    x: Int,
    y: Int,
    z: Int,
    @JvmField var radius: Int,
    @JvmField var colour: Int,
    @JvmField var intensity: Float,
) : Node<Any>() {
    @JvmField
    var x: Int = x

    @JvmField
    var y: Int = y

    @JvmField
    var z: Int = z

    fun getX(): Int = x

    fun getY(): Int = y

    fun getZ(): Int = z

    fun getRadius(): Int = radius

    fun getColour(): Int = colour

    fun getIntensity(): Float = intensity

    /**
     * Takes z before y, unlike the constructor's x, y, z; callers must keep this order.
     */
    abstract fun setPosition(x: Int, z: Int, y: Int)

    abstract fun setIntensity(intensity: Float)
}
