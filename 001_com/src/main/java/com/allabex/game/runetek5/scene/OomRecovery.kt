package com.allabex.game.runetek5.scene

/**
 * Runs a build, retrying after an [OutOfMemoryError] and falling back once the
 * retries are used up.
 */
object OomRecovery {

    const val RETRIES = 1

    enum class Outcome {
        BUILT,
        FALLBACK,
    }

    /**
     * @param build the build that may fail
     * @param release called after [build] throws an [OutOfMemoryError]
     * @param makeRoom called between attempts
     * @param retries how many failed attempts are retried before falling back
     */
    @JvmStatic
    inline fun run(
        build: () -> Unit,
        release: (OutOfMemoryError) -> Unit,
        makeRoom: () -> Unit,
        retries: Int = RETRIES,
    ): Outcome {
        // With the default of 1, build runs at most twice: the first failure calls makeRoom and
        // retries, and the second returns FALLBACK.
        var failures = 0
        while (true) {
            try {
                build()
                return Outcome.BUILT
            } catch (oom: OutOfMemoryError) {
                // Called on every failure, including the last one before falling back.
                release(oom)
                // With retries set to 0, the first failure falls back and makeRoom never runs.
                if (++failures > retries) {
                    return Outcome.FALLBACK
                }
                makeRoom()
            }
        }
    }
}
