/*
 * Holds the four register results of one CPUID query with its leaf number; the hash is the leaf
 * number alone, while equality stays by reference.
 */
package com.allabex.game.runetek5.systeminfo

import kotlin.jvm.JvmField

class RawCpuInfo(@JvmField val cpuIdLeafNum: Int,
                 @JvmField val resultEAX: Int,
                 @JvmField val resultEBX: Int,
                 @JvmField val resultECX: Int,
                 @JvmField val resultEDX: Int) {

    override fun hashCode(): Int {
        return cpuIdLeafNum
    }
}
