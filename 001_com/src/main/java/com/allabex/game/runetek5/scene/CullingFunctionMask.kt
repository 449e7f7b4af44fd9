/*
 * Holds one companion integer constant, COMPLETELY_FLAT, equal to 4.
 */
package com.allabex.game.runetek5.scene

interface CullingFunctionMask {
    companion object {
        const val COMPLETELY_FLAT: Int = 4
    }
}
