package com.allabex.game.runetek5.graphics.model

/**
 * Receives captured pose geometry, keyed by stream.
 */
interface PoseMemoOwner {
    /**
     * Stores [geometry] as the captured pose geometry for [streamKey].
     */
    fun storePoseGeometry(geometry: Any, streamKey: Long)
}
