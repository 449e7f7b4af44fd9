package unnamed

/**
 * Source of wall-clock and monotonic time; returns the system values unchanged.
 */
object Clock {
    /**
     * Wall-clock time; it can jump when the system clock changes, so measure durations with nanos.
     */
    fun millis(): Long = System.currentTimeMillis()
    fun nanos(): Long = System.nanoTime()
}
