package com.allabex.game.runetek5.math

/** A small free list of Vector3 scratch objects. */
object Vector3Pool {
    @JvmField
    var capacity: Int = 64

    @JvmField
    val pool: Array<Vector3?> = arrayOfNulls(capacity)

    @JvmField
    var cursor: Int = 0

    @JvmStatic
    fun newVector3(): Vector3 {
        synchronized(pool) {
            // A pooled vector keeps the values it had when released, so callers must set all three
            // components.
            if (cursor == 0) return Vector3()
            val vector = pool[--cursor]!!
            pool[cursor] = null
            return vector
        }
    }

    /** A pooled copy of the vector. */
    @JvmStatic
    fun vector3From(source: Vector3): Vector3 {
        val vector = newVector3()
        vector.copy(source)
        return vector
    }

    /** A pooled vector holding a - b. */
    @JvmStatic
    fun delta(a: Vector3, b: Vector3): Vector3 {
        // The result is pooled scratch; a and b are not changed.
        val vector = vector3From(a)
        vector.subtract(b)
        return vector
    }

    @JvmStatic
    fun release(vector: Vector3) {
        synchronized(pool) {
            // Once capacity - 1 vectors are held, further releases are dropped and left to the
            // garbage collector.
            if (cursor < capacity - 1) {
                pool[cursor++] = vector
            }
        }
    }
}
