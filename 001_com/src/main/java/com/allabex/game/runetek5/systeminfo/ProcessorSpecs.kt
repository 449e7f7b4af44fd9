/*
 * Immutable holder for a maximum memory figure, a processor count and an ARM flag, readable as
 * fields or through the matching getters.
 */
package com.allabex.game.runetek5.systeminfo

import kotlin.jvm.JvmField

class ProcessorSpecs(@JvmField val maxMemory: Int,
                     @JvmField val processorCount: Int,
                     @JvmField val isArm: Boolean) {

    fun isARM(): Boolean {
        return isArm
    }

    fun getProcessorCount(): Int {
        return processorCount
    }

    fun getMaxMemory(): Int {
        return maxMemory
    }
}
