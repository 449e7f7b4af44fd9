package lang

actual object PlatformRuntime {
    private val runtime: Runtime = Runtime.getRuntime()

    actual fun availableProcessors(): Int = runtime.availableProcessors()

    actual fun totalMemory(): Long = runtime.totalMemory()

    actual fun freeMemory(): Long = runtime.freeMemory()

    /**
     * Returns Long.MAX_VALUE when the JVM reports no heap limit.
     */
    actual fun maxMemory(): Long = runtime.maxMemory()
}
