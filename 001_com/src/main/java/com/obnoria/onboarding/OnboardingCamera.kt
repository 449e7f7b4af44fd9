package com.obnoria.onboarding

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate

/**
 * The third-person camera as driven by onboarding cues: applies a scripted
 * pose and reports the player's position in absolute world tiles.
 */
object OnboardingCamera {
    const val ANGLE_UNITS = 16384
    const val TILE_UNITS = 512.0

    /** Apply a wire pose: yaw in 16384ths, pitch in client units. */
    fun pose(yaw: Int, pitch: Int, distance: Int) {
        // Wire yaw includes the client's randomisation offset, so subtract it here and add it back
        // in yaw(); mod keeps the result in 0 until 16384 even when the difference is negative,
        // e.g. 100 - 300 gives 16184.
        Camera.camAngleY = (yaw - Camera.cameraRandomisationA).mod(ANGLE_UNITS).toFloat()
        Camera.camAngleX = ThirdPersonCamera.clampPitch(pitch.toFloat())
        // distance 0 = leave the zoom alone
        if (distance > 0) ThirdPersonCamera.setDistance(distance.toDouble())
        // Flag the new angle so the client reports it to the server.
        Client.sendCameraAngleToServer = true
        OnboardingClient.log("camera pose yaw=$yaw pitch=$pitch distance=$distance")
    }

    /** Current yaw in wire units. */
    fun yaw(): Int = (Camera.camAngleY.toInt() + Camera.cameraRandomisationA).mod(ANGLE_UNITS)

    /** The loaded player's position in absolute world tiles, or null. */
    fun playerTile(): Pair<Double, Double>? {
        val me = PlayerUpdate.MY_PLAYER ?: return null
        val region = Resource.mapRegion ?: return null
        val base = region.baseCoordinates ?: return null
        val position = me.absolutePosition.coords
        // Local coordinates are in 512ths of a tile, so 1280 units past base x 3200 gives tile
        // 3202.5; the world z axis maps to tile y.
        return (base.x + position.x / TILE_UNITS) to (base.y + position.z / TILE_UNITS)
    }
}
