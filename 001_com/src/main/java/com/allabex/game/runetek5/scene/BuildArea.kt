/*
 * Defines three fixed build-area presets, each pairing an id (0, 1, 2) with a chunk size (4, 5,
 * 6), and looks them up by id.
 */
package com.allabex.game.runetek5.scene

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

data class BuildArea(
    @JvmField val id: Int,
    @JvmField val chunkSize: Int,
) {
    companion object {
        @JvmField
        val ORIGINAL_SIZE: BuildArea = BuildArea(0, 4)
        @JvmField
        val EXTENDED_SIZE: BuildArea = BuildArea(1, 5)
        @JvmField
        val LARGE_SIZE: BuildArea = BuildArea(2, 6)

        @JvmStatic
        fun getAll(): Array<BuildArea> {
            return arrayOf(
                BuildArea.LARGE_SIZE,
                BuildArea.ORIGINAL_SIZE,
                BuildArea.EXTENDED_SIZE
            )
        }

        @JvmStatic
        fun parse(id: Int): BuildArea? {
            val dimensions: Array<BuildArea> = getAll()
            for (dimension in dimensions) {
                if (id == dimension.id) {
                    return dimension
                }
            }

            return null
        }
    }
}
