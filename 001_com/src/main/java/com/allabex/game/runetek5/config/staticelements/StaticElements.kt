/*
 * Holds parallel placement and map-category arrays sized to the initial count. elementCount may
 * later fall below that length, and then only the first elementCount slots are filled.
 */
package com.allabex.game.runetek5.config.staticelements

import kotlin.jvm.JvmField

class StaticElements(count: Int) {
    @JvmField
    var elementCount: Int
    @JvmField
    val bitpackedPlacement: IntArray
    @JvmField
    val mapCategoryIds: IntArray

    init {
        elementCount = count
        bitpackedPlacement = IntArray(elementCount)
        mapCategoryIds = IntArray(elementCount)
    }
}
