/*
 * Gives short top-level names to currentThread and to the static sleep and yield calls of
 * java.lang.Thread.
 */
package lang

typealias JThread = java.lang.Thread

fun currentThread(): JThread = JThread.currentThread()

fun sleep(millis: Long) {
    JThread.sleep(millis)
}

fun yield() {
    JThread.yield()
}
