/*
 * Decodes a keyframed camera path and hands it to the client as a spline table. The constructor
 * fills seven parallel arrays with one entry per keyframe. loadIntoClientCameraPath then
 * interleaves those arrays into rows and stores them under a path index, building a fresh table on
 * each call.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client

public class CutsceneCameraMovement(packet: Packet) {

    @JvmField
    public val xPositions: IntArray
    @JvmField
    public val yPositions: IntArray
    @JvmField
    public val zPositions: IntArray
    @JvmField
    public val timestamps: IntArray
    @JvmField
    public val targetXPositions: IntArray
    @JvmField
    public val targetYPositions: IntArray
    @JvmField
    public val targetZPositions: IntArray

    init {
        val keyframeCount = packet.readUSmart()
        xPositions = IntArray(keyframeCount)
        yPositions = IntArray(keyframeCount)
        zPositions = IntArray(keyframeCount)
        timestamps = IntArray(keyframeCount)
        targetXPositions = IntArray(keyframeCount)
        targetYPositions = IntArray(keyframeCount)
        targetZPositions = IntArray(keyframeCount)
        for (i in 0 until keyframeCount) {
            // Wire order per keyframe is x, z, y for the camera, then the same for the target,
            // then the timestamp. The unsigned x and z values are shifted down by 5120, so they
            // span -5120 to 60415, while y is signed.
            xPositions[i] = packet.readUShort() - 5120
            zPositions[i] = packet.readUShort() - 5120
            yPositions[i] = packet.readShort()
            targetXPositions[i] = packet.readUShort() - 5120
            targetZPositions[i] = packet.readUShort() - 5120
            targetYPositions[i] = packet.readShort()
            timestamps[i] = packet.readShort()
        }
    }

    public fun loadIntoClientCameraPath(pathIndex: Int) {
        // There are two rows per keyframe: even rows hold the camera position and odd rows the
        // target, each as [x, y, z, timestamp] with the same timestamp in both. With 3 keyframes,
        // keyframe 1 fills rows 2 and 3.
        val rowCount = xPositions.size shl 1
        val keyframeData = Array<IntArray?>(rowCount) { IntArray(0) }
        for (index in 0 until rowCount) {
            keyframeData[index] = IntArray(4)
        }
        val length = xPositions.size
        for (index in 0 until length) {
            keyframeData[index * 2]!![0] = xPositions[index]
            keyframeData[index * 2]!![1] = yPositions[index]
            keyframeData[index * 2]!![2] = zPositions[index]
            keyframeData[index * 2]!![3] = timestamps[index]
            keyframeData[index * 2 + 1]!![0] = targetXPositions[index]
            keyframeData[index * 2 + 1]!![1] = targetYPositions[index]
            keyframeData[index * 2 + 1]!![2] = targetZPositions[index]
            keyframeData[index * 2 + 1]!![3] = timestamps[index]
        }
        Client.cameraSplinePaths[pathIndex] = keyframeData
    }
}
