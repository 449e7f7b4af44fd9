package com.allabex.game.runetek5.math

/** Four floats, e.g. a plane (normal and distance) handed to a shader. */
class Vector4 {
    @JvmField
    var x = 0.0f

    @JvmField
    var y = 0.0f

    @JvmField
    var z = 0.0f

    @JvmField
    var w = 0.0f

    /**
     * The four values are stored as given, with no normalising.
     */
    fun set(x: Float, y: Float, z: Float, w: Float) {
        this.x = x
        this.y = y
        this.z = z
        this.w = w
    }
}
