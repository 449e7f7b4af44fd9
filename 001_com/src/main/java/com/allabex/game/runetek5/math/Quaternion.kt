/*
 * Holds a rotation as a quaternion, with x, y, z as the vector part and w as the scalar, starting
 * at the identity. It is built from an axis and angle or from three Euler angles. multiply puts
 * the other rotation in front, so rotateEuler's steps apply yaw, then pitch, then roll, and its
 * temporary comes from QuaternionPool and goes back through store.
 */
package com.allabex.game.runetek5.math

class Quaternion {

    @JvmField
    var x = 0.0f

    @JvmField
    var y = 0.0f

    @JvmField
    var z = 0.0f

    @JvmField
    var w = 1.0f

    constructor() {
        reset()
    }

    /**
     * Builds a pure quaternion with w=0 from a vector, not a rotation about it.
     */
    constructor(x: Float, y: Float, z: Float) {
        set(x, y, z, 0.0f)
    }

    constructor(other: Quaternion) {
        copy(other)
    }

    /**
     * Puts this instance into the next pool slot under the pool array's lock, and keeps nothing
     * once cursor reaches capacity − 1. rotateEuler stores only after its last use of the
     * instance.
     */
    fun store() {
        synchronized(QuaternionPool.pool) {
            if (QuaternionPool.cursor < QuaternionPool.capacity - 1) {
                QuaternionPool.pool[QuaternionPool.cursor++] = this
            }
        }
    }

    fun set(x: Float, y: Float, z: Float, w: Float) {
        this.x = x
        this.y = y
        this.z = z
        this.w = w
    }

    fun copy(source: Quaternion) {
        x = source.x
        y = source.y
        z = source.z
        w = source.w
    }

    /**
     * Overwrites this rather than composing, using half-angle sine and cosine; the axis must be
     * unit length for a unit result. Example: axis (0,0,1) with angle π gives about (0,0,1,0).
     */
    fun rotate(x: Float, y: Float, z: Float, angleInRadians: Float) {
        val halfRotationSine = StrictMath.sin((angleInRadians * 0.5f).toDouble()).toFloat()
        val halfRotationCosine = StrictMath.cos((angleInRadians * 0.5f).toDouble()).toFloat()
        this.x = x * halfRotationSine
        this.y = y * halfRotationSine
        this.z = z * halfRotationSine
        this.w = halfRotationCosine
    }

    fun rotateEuler(yaw: Float, pitch: Float, roll: Float) {
        rotate(0.0f, 1.0f, 0.0f, yaw)
        val q = QuaternionPool.newQuaternion()
        q.rotate(1.0f, 0.0f, 0.0f, pitch)
        multiply(q)
        q.rotate(0.0f, 0.0f, 1.0f, roll)
        multiply(q)
        q.store()
    }

    fun reset() {
        x = 0.0f
        y = 0.0f
        z = 0.0f
        w = 1.0f
    }

    /**
     * Flips only the vector part, giving the conjugate, which for a unit quaternion is the inverse
     * rotation.
     */
    fun negate() {
        x = -x
        y = -y
        z = -z
    }

    /**
     * Sets this to other ⊗ this. All four arguments are computed from the old values before set
     * writes, so passing this itself gives its square.
     */
    fun multiply(other: Quaternion) {
        set(
            other.w * x + other.x * w + other.y * z - other.z * y,
            other.w * y - other.x * z + other.y * w + other.z * x,
            other.w * z + other.x * y - other.y * x + other.z * w,
            other.w * w - other.x * x - other.y * y - other.z * z
        )
    }

    override fun toString(): String {
        return "$x,$y,$z,$w"
    }
}
