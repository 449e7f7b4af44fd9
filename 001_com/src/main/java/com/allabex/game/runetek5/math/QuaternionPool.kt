package com.allabex.game.runetek5.math

/** A small free list of Quaternion scratch objects; Quaternion.store() puts one back. */
object QuaternionPool {
    /**
     * Set to 16 in init, which also sizes the pool array.
     */
    @JvmField
    var capacity: Int = 0

    @JvmField
    var pool: Array<Quaternion?> = arrayOfNulls(0)

    @JvmField
    var cursor: Int = 0

    init {
        capacity = 16
        pool = arrayOfNulls(capacity)
    }

    /** A pooled quaternion reset to identity, or a new one when the pool is empty. */
    @JvmStatic
    fun newQuaternion(): Quaternion {
        // Locks on the array object; pool is only reassigned in init, so every caller locks on the
        // same array.
        synchronized(pool) {
            if (cursor == 0) return Quaternion()
            // The slot is cleared so the pool keeps no reference to a quaternion it has handed
            // out.
            val quaternion = pool[--cursor]!!
            pool[cursor] = null
            // A pooled quaternion still holds its last values, so it is reset before reuse.
            quaternion.reset()
            return quaternion
        }
    }
}
