package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.Resource
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Draws the loaded scene for the game view, and keeps what the last draw used: how many times the
 * scene was drawn, and the roof stamps, lowest plane and roof setting the hd renderer hides roofs by.
 */
public object SceneDrawer {
    /** Scene draws since startup (entities drawn in the last draw carry this number). */
    @JvmField
    public var timesSceneRendered: Int = 0

    /**
     * These are the roof stamps passed to the last drawScene call, kept even when no scene was
     * drawn.
     */
    @JvmField
    public var roofStamps: Array<Array<ByteArray>>? = null

    @JvmField
    public var roofLowestPlane: Int = 0

    @JvmField
    public var roofSetting: Byte = 0

    /**
     * Draws the current map region's scene from the camera at (cameraX, cameraZ height, cameraY)
     * for client cycle [cycle]. Roofs of the planes from [lowestPlane] up are hidden over the
     * tiles stamped with [roofSetting] in [roofStamps]. The player's tile, the orthographic zoom and
     * the last two arguments are not needed by the perspective scene draw.
     */
    @JvmStatic
    public fun drawScene(
        cycle: Int,
        cameraX: Int,
        cameraZ: Int,
        cameraY: Int,
        roofStamps: Array<Array<ByteArray>>?,
        visibleBelowDrawheight: IntArray?,
        roofMinX: IntArray?,
        roofMaxX: IntArray?,
        roofMaxZ: IntArray?,
        roofMinZ: IntArray?,
        lowestPlane: Int,
        roofSetting: Byte,
        playerTileX: Int,
        playerTileZ: Int,
        disableFlickeringEffects: Boolean,
        orthoZoom: Int,
        unusedOffset: Int,
        unusedFlag: Boolean,
    ) {
        // The roof state is stored before the scene check, so it follows the last call even with
        // no map region loaded.
        this.roofStamps = roofStamps
        roofLowestPlane = lowestPlane
        this.roofSetting = roofSetting
        // With no map region loaded, nothing is drawn and no error is raised.
        val scene = Resource.mapRegion?.scene ?: return
        scene.drawScene(
            cycle,
            cameraX,
            cameraZ,
            cameraY,
            roofStamps,
            visibleBelowDrawheight,
            roofMinX,
            roofMaxX,
            roofMaxZ,
            roofMinZ,
            lowestPlane,
            roofSetting,
            disableFlickeringEffects,
        )
    }
}
