/*
 * Reads five unsigned shorts, which are camera x, a z value, camera y and two angles. On perform
 * it moves the camera, sets its angle and marks Client.cutsceneCameraActive.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import kotlin.jvm.JvmField

public class CutsceneUncenteredCameraMovement : CutsceneAction {
    @JvmField
    val localX: Int

    @JvmField
    val moveZ: Int

    @JvmField
    val localY: Int

    @JvmField
    val angleX: Int

    @JvmField
    val angleY: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.localX = buffer.readUShort()
        this.moveZ = buffer.readUShort()
        this.localY = buffer.readUShort()
        this.angleX = buffer.readUShort()
        this.angleY = buffer.readUShort()
    }

    override fun perform() {
        // moveCamera takes x and y before the z value, unlike the read order, with fixed 100, 100
        // and false.
        Camera.moveCamera(localX, localY, moveZ, 100, 100, false)
        // The third angle argument is always 0.
        Camera.setAngle(angleX, angleY, 0)
        Client.cutsceneCameraActive = true
    }
}
