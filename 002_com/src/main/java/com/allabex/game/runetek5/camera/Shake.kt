package com.allabex.game.runetek5.camera

import kotlin.jvm.JvmField

/**
 * The camera shakes' wave: for each of the five shakes (x, z, y, yaw, pitch) the amplitude, the
 * frequency (in hundredths per step) and the phase the server set. Which shakes run and their
 * random jitter are the camera's (Camera.CAM_SHAKING, Camera.CAM_SHAKE_JITTER).
 */
object Shake {
    /**
     * All three arrays share the same indices: 0 x, 1 z, 2 y, 3 yaw, 4 pitch.
     */
    @JvmField
    val CAM_SHAKE_AMPLITUDE: IntArray = IntArray(5)

    @JvmField
    val CAM_SHAKE_FREQUENCY: IntArray = IntArray(5)

    @JvmField
    val CAM_SHAKE_PHASE: IntArray = IntArray(5)
}
