/*
 * Cutscene action that sets the client camera travelling along two stored camera paths. It reads
 * two movement indices, a start keyframe for each, and start and end spline speeds. perform loads
 * the paths into client slots 0 and 1, sets the shared camera fields, computes a camera position
 * and only then enables the cutscene camera.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

class CutsceneDirectCameraTransition(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val positionMovementIndex = buffer.readUShort()
    @JvmField
    val lookAtMovementIndex = buffer.readUShort()

    @JvmField
    val positionKeyframe = buffer.readUShort()
    @JvmField
    val lookAtKeyframe = buffer.readUShort()

    @JvmField
    val splineSpeedStart = buffer.readUShort()
    @JvmField
    val splineSpeedEnd = buffer.readUShort()

    override fun perform() {
        // Path 0 holds the camera position, path 1 the look-at target.
        CutsceneTypeList.CUTSCENE_CAMERA_MOVEMENTS!![positionMovementIndex].loadIntoClientCameraPath(0)
        CutsceneTypeList.CUTSCENE_CAMERA_MOVEMENTS!![lookAtMovementIndex].loadIntoClientCameraPath(1)

        Client.cameraPositionPathIndex = 0
        Client.cameraPositionKeyframe = positionKeyframe
        // Reset to 0 so spline progress left from an earlier transition isn't carried into this
        // one.
        Client.cameraSplineProgress = 0
        Client.cameraSplineSpeedStart = splineSpeedStart
        Client.cameraSplineSpeedEnd = splineSpeedEnd

        Client.cameraLookAtPathIndex = 1
        Client.cameraLookAtKeyframe = lookAtKeyframe
        Camera.cameraCalculationType = 3
        // Called only after every path, keyframe and speed field above has been assigned.
        Camera.calculateCutsceneCameraPosition()

        // Raised last, after the position has been computed.
        Client.isCutsceneCameraActive = true
    }
}
