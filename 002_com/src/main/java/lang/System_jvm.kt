package lang

fun currentTimeMillis(): Long = System.currentTimeMillis()

/**
 * Only the difference between two readings means anything. It is not wall-clock time.
 */
fun nanoTime(): Long = System.nanoTime()

/** Asks the collector to run; it may do nothing. */
fun gc() {
    System.gc()
}

fun getProperty(key: String): String? = System.getProperty(key)

fun getProperty(key: String, default: String): String = System.getProperty(key, default)

fun setProperty(key: String, value: String): String? = System.setProperty(key, value)
