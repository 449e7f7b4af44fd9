/*
 * Times 10,000 calls to a toolkit's benchmark on a 100 by 100 canvas and returns the elapsed time
 * in the units of Utils.time(), so a smaller result means a faster machine.
 */
package com.allabex.game.runetek5.systeminfo

import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.Utils
import java.awt.Canvas
import kotlin.jvm.JvmStatic

object ProfileCpu {

    /**
     * Creates a temporary hidden graphics component to run benchmark operations and measures the time.
     */
    @JvmStatic
    fun getProfile(): Int {
        val tempCanvas = Canvas()
        tempCanvas.setSize(100, 100)
        val toolkit = AbstractToolkit.create(0, tempCanvas, null, null, 0)

        val timeBeforeBenchmark = Utils.time()
        for (i in 0..9999) {
            toolkit.benchmark()
        }
        val executionTime = (Utils.time() - timeBeforeBenchmark).toInt()
        // Clearing to -16777216 (opaque black, 0xFF000000) and shutting the toolkit down happen
        // after the second time reading, so neither is part of the measured time.
        toolkit.clearPixels(0, 0, 100, 100, -16777216)
        toolkit.cleanupAndShutdown()
        return executionTime
    }
}
