package com.allabex.game.runetek5.math

/** A 3D float vector; pooled ones come from Vector3Pool and go back with pushVectorStack(). */
class Vector3 {
    @JvmField
    var x = 0.0f

    @JvmField
    var y = 0.0f

    @JvmField
    var z = 0.0f

    constructor()

    constructor(x: Float, y: Float, z: Float) {
        set(x, y, z)
    }

    constructor(x: Int, y: Int, z: Int) {
        set(x.toFloat(), y.toFloat(), z.toFloat())
    }

    /**
     * Copies the three values; later changes to other do not show here.
     */
    constructor(other: Vector3) {
        copy(other)
    }

    fun set(x: Float, y: Float, z: Float) {
        this.x = x
        this.y = y
        this.z = z
    }

    fun set(x: Int, y: Int, z: Int) {
        set(x.toFloat(), y.toFloat(), z.toFloat())
    }

    fun copy(other: Vector3) {
        set(other.x, other.y, other.z)
    }

    fun add(other: Vector3) {
        x += other.x
        y += other.y
        z += other.z
    }

    fun subtract(x: Float, y: Float, z: Float) {
        this.x -= x
        this.y -= y
        this.z -= z
    }

    fun subtract(other: Vector3) {
        subtract(other.x, other.y, other.z)
    }

    fun negate() {
        x = -x
        y = -y
        z = -z
    }

    /**
     * Example: (3, 4, 0) has magnitude 5.
     */
    fun magnitude(): Float = Math.sqrt((x * x + y * y + z * z).toDouble()).toFloat()

    /** Rotates this vector by the quaternion: q * v * conjugate(q). */
    fun transform(q: Quaternion) {
        // First half, t = q * v, with v taken as a quaternion whose w is 0.
        val tw = -q.x * x - q.y * y - q.z * z
        val tx = q.w * x + q.y * z - q.z * y
        val ty = q.w * y - q.x * z + q.z * x
        val tz = q.w * z + q.x * y - q.y * x
        // Second half, t * conjugate(q); its w part is left out. This is a pure rotation only for
        // a unit q; otherwise the result is also scaled by |q|².
        x = tx * q.w - tw * q.x - ty * q.z + tz * q.y
        y = ty * q.w - tw * q.y - tz * q.x + tx * q.z
        z = tz * q.w - tw * q.z - tx * q.y + ty * q.x
    }

    /** Returns this vector to the pool for reuse; it must not be used afterwards. */
    fun pushVectorStack() {
        // After this the pool may hand the same object to another caller, so any kept reference
        // would alias it.
        Vector3Pool.release(this)
    }

    override fun toString(): String = "($x, $y, $z)"
}
