package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.input.camera.Camera
import kotlin.jvm.JvmStatic

public object ByteArrayPool {
    /** The vertical scale of the last scene projection; it is [Camera.projectionScaleY]. */
    @JvmStatic
    public var projectionScaleY: Int
        get() = Camera.projectionScaleY
        set(value) {
            // Reads and writes go straight through to Camera; this object keeps no value of its
            // own.
            Camera.projectionScaleY = value
        }
}
