/*
 * Decodes the most recently requested key on an executor and drops stale work and results. submit
 * records the wanted key and starts at most one drain task; drain decodes outside the lock and
 * publishes only while its key is still wanted. take hands out a matching result once.
 */
package com.allabex.game.runetek5.graphics.map.minimap

import java.util.concurrent.Executor

/**
 * Runs decode work on an executor, keeping only the result for the most recently submitted key.
 */
class LatestMinimapWork<K : Any, V>(
    private val executor: Executor,
    private val decode: (K) -> V
) {
    private val lock = Any()
    private var wanted: K? = null
    private var pending: K? = null
    private var completed: Result<K, V>? = null
    private var running = false

    data class Result<K, V>(val key: K, val value: V)

    fun submit(key: K) {
        val start = synchronized(lock) {
            // Resubmitting the currently wanted key does nothing, even after its result was taken.
            if (wanted == key) {
                return
            }
            wanted = key
            pending = key
            completed = null
            // An active drain will pick up the new pending key, so only one executor task runs at
            // a time.
            if (running) {
                false
            } else {
                running = true
                true
            }
        }

        if (start) {
            executor.execute(::drain)
        }
    }

    fun invalidate() {
        synchronized(lock) {
            wanted = null
            pending = null
            completed = null
        }
    }

    fun take(key: K): Result<K, V>? {
        return synchronized(lock) {
            val result = completed
            if (result == null || result.key != key) {
                null
            } else {
                completed = null
                result
            }
        }
    }

    private fun drain() {
        while (true) {
            val key = synchronized(lock) {
                val next = pending
                pending = null
                // Clearing running in the same lock as the empty check means a concurrent submit
                // either has its key drained here or starts a new task.
                if (next == null) {
                    running = false
                }
                next
            } ?: return
            val value = try {
                decode(key)
            } catch (e: Exception) {
                // A key whose decode fails produces no result; later keys are still drained.
                continue
            }
            synchronized(lock) {
                if (wanted == key) {
                    completed = Result(key, value)
                }
            }
        }
    }
}
