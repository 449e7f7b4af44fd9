/*
 * Reports the processor count and heap figures from the one Runtime instance that is captured when
 * the object is first used.
 */
package lang

object PlatformRuntime {
    private val runtime: Runtime = Runtime.getRuntime()

    fun availableProcessors(): Int = runtime.availableProcessors()

    fun totalMemory(): Long = runtime.totalMemory()

    fun freeMemory(): Long = runtime.freeMemory()

    fun maxMemory(): Long = runtime.maxMemory()
}
