package lang

actual typealias JThread = java.lang.Thread

actual fun currentThread(): JThread = JThread.currentThread()

actual fun sleep(millis: Long) {
    // Throws InterruptedException if the thread is interrupted while sleeping.
    JThread.sleep(millis)
}

/**
 * Only a hint to the scheduler; the current thread may keep running.
 */
actual fun yield() {
    JThread.yield()
}
