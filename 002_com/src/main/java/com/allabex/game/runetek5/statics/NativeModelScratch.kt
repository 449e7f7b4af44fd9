/*
 * Holds fixed-size arrays that rendering code reuses instead of allocating per call.
 * pointLightData, particlePositions and effectVertices all alias one 24573-int array, and
 * pointLightIntensities aliases one 20-float array, so a write through one view changes what the
 * others see.
 */
package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField
import kotlin.math.max

import org.openrs2.deob.annotation.OriginalMember

/**
 * Scratch buffers for native model rendering. Several public fields share the same
 * backing int or float array.
 */
object NativeModelScratch {
    /**
     * max(max(104, 20), 24573) evaluates to 24573, the length every aliased int view shares.
     */
    @OriginalMember(owner = "client!oa", name = "y", descriptor = "[I")
    private val sharedIntScratch = IntArray(max(max(104, 20), 24573))

    /**
     * Twenty floats, reachable only through pointLightIntensities.
     */
    @OriginalMember(owner = "client!oa", name = "F", descriptor = "[F")
    private val sharedFloatScratch = FloatArray(20)

    @OriginalMember(owner = "client!oa", name = "G", descriptor = "[I")
    @JvmField
    val pointLightData = sharedIntScratch

    @OriginalMember(owner = "client!oa", name = "I", descriptor = "[I")
    @JvmField
    val pickingResult = IntArray(6)

    /**
     * The four particle arrays are separate allocations of 8191 entries each, unlike the aliased
     * views, so they never overwrite one another.
     */
    @OriginalMember(owner = "client!oa", name = "J", descriptor = "[S")
    @JvmField
    val particleMaterialIds = ShortArray(8191)

    @OriginalMember(owner = "client!oa", name = "K", descriptor = "[B")
    @JvmField
    val particleFlags = ByteArray(8191)

    @OriginalMember(owner = "client!oa", name = "L", descriptor = "[I")
    @JvmField
    val particleColours = IntArray(8191)

    @OriginalMember(owner = "client!oa", name = "M", descriptor = "[I")
    @JvmField
    val particlePositions = sharedIntScratch

    @OriginalMember(owner = "client!oa", name = "O", descriptor = "[F")
    @JvmField
    val pointLightIntensities = sharedFloatScratch

    @OriginalMember(owner = "client!oa", name = "P", descriptor = "[I")
    @JvmField
    val particleSizes = IntArray(8191)

    @OriginalMember(owner = "client!oa", name = "Q", descriptor = "[I")
    @JvmField
    val effectVertices = sharedIntScratch
}
