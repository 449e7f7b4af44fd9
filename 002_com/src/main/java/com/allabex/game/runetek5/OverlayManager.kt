package com.allabex.game.runetek5

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * What is drawn over the game view in screen space: the overhead chat of players and npcs, and the
 * projection of scene points onto the screen that it and the tile messages, hint arrows and
 * plugins use. A projection leaves its result in [projectedScreenPosition] (-1, -1 when the point
 * is behind the camera).
 *
 * Scene points are in scene units (512 a tile); heights grow downwards, as the ground heights do,
 * so a height offset raises the point above the ground. The camera is the one the scene was last
 * drawn from ([Camera.storePickingCamera], [Camera.setProjection]).
 */
object OverlayManager {

    /** The last projected point, x then y; -1 when it did not project. */
    @JvmField
    val projectedScreenPosition: IntArray = IntArray(2)

    /** The chat effects setting (client var code 6): 0 draws overhead chat in its colour, else all yellow. */
    @JvmField
    var chatEffectsMode: Int = 0

    /** Most overhead texts drawn in one frame. */
    private const val MAX_OVERHEAD_TEXTS: Int = 50

    /** The overhead texts drawn this frame, the first [overheadTextCount] of them. */
    @JvmField
    val OVERHEAD_TEXTS: Array<String?> = arrayOfNulls(MAX_OVERHEAD_TEXTS)

    /**
     * How many slots of OVERHEAD_TEXTS this frame filled; slots past it keep texts from earlier
     * frames.
     */
    @JvmField
    var overheadTextCount: Int = 0

    /** Points nearer the camera than this depth do not project. */
    private const val NEAR_DEPTH: Int = 50

    /** Overhead chat colours by colour type (0 yellow, then red, green, cyan, purple, white). */
    private val OVERHEAD_COLOURS: IntArray = intArrayOf(0xffff00, 0xff0000, 0x00ff00, 0x00ffff, 0xff00ff, 0xffffff)

    /**
     * Projects the scene point ([x], [y] height, [z]) with the projection centred at
     * ([centreX], [centreY]); true when it lies in front of the camera.
     */
    private fun project(x: Int, y: Int, z: Int, centreX: Int, centreY: Int): Boolean {
        var dx = (x - Camera.pickingCameraX).toDouble()
        // The camera keeps its height in its z and the scene's z (north) in its y.
        var dy = (y - Camera.pickingCameraZ).toDouble()
        var dz = (z - Camera.pickingCameraY).toDouble()
        // Turn by the camera's heading (its roll) about the vertical axis, then by its tilt down
        // (its yaw) about the horizontal one, as the scene's view (Matrix43.createCamera) does, so
        // the camera looks down +z.
        val yaw = -MathUtils.getTheta(Camera.cameraRoll).toDouble()
        val pitch = MathUtils.getTheta(Camera.cameraYaw).toDouble()
        val sinYaw = Math.sin(yaw)
        val cosYaw = Math.cos(yaw)
        val turnedX = dx * cosYaw - dz * sinYaw
        dz = dx * sinYaw + dz * cosYaw
        dx = turnedX
        val sinPitch = Math.sin(pitch)
        val cosPitch = Math.cos(pitch)
        val turnedY = dy * cosPitch - dz * sinPitch
        dz = dy * sinPitch + dz * cosPitch
        dy = turnedY
        // A point at depth 50 still projects. Anything nearer, or behind the camera, would divide
        // by a tiny or negative depth, so it reports (-1, -1) instead.
        if (dz < NEAR_DEPTH) {
            projectedScreenPosition[0] = -1
            projectedScreenPosition[1] = -1
            return false
        }
        // With scale 512, a point 100 units right at depth 1000 lands 51 pixels right of the
        // centre: 100 * 512 / 1000 = 51.2, truncated toward zero.
        projectedScreenPosition[0] = centreX + (dx * Camera.projectionScaleX / dz).toInt()
        projectedScreenPosition[1] = centreY + (dy * Camera.projectionScaleY / dz).toInt()
        return true
    }

    /** The ground height at scene point ([x], [z]) of [plane], 0 outside the scene. */
    private fun groundHeight(scene: Scene?, plane: Int, x: Int, z: Int): Int {
        // A missing scene, heightmap or plane gives height 0 rather than failing.
        val ground = scene?.surfaceHeightmap?.getOrNull(plane) ?: return 0
        return ground.getAverageHeight(x, z)
    }

    private fun currentScene(): Scene? = PlayerUpdate.MY_PLAYER?.scene

    /**
     * Projects the point [heightOffset] above the ground at scene point ([sceneX], [sceneZ]) of
     * [plane], relative to the top left of a viewport of half size ([halfWidth], [halfHeight]).
     */
    @JvmStatic
    fun projectToScreen(halfWidth: Int, heightOffset: Int, halfHeight: Int, plane: Int, sceneZ: Int, sceneX: Int) {
        // Heights grow downwards, so subtracting raises the point: offset 200 on ground at 1000
        // projects at height 800.
        val y = groundHeight(currentScene(), plane, sceneX, sceneZ) - heightOffset
        project(sceneX, y, sceneZ, halfWidth, halfHeight)
    }

    /**
     * Projects the point [heightOffset] above the ground at ([sceneX], [sceneZ]) of [plane], moved
     * by ([offsetX], [offsetY], [offsetZ]), onto the screen (canvas coordinates).
     */
    @JvmStatic
    fun projectToScreenWithOffset(plane: Int, heightOffset: Int, offsetX: Int, sceneX: Int, offsetY: Int, sceneZ: Int, offsetZ: Int): Boolean {
        // offsetY is added after the raise, so a positive offsetY lowers the point again.
        val y = groundHeight(currentScene(), plane, sceneX, sceneZ) - heightOffset + offsetY
        return project(sceneX + offsetX, y, sceneZ + offsetZ, Camera.pickingProjectionCenterX, Camera.pickingProjectionCenterY)
    }

    /** Projects the scene point ([x], [y] height, [z]) onto the screen (canvas coordinates). */
    @JvmStatic
    fun projectWorldPoint(x: Int, y: Int, z: Int): Boolean {
        return project(x, y, z, Camera.pickingProjectionCenterX, Camera.pickingProjectionCenterY)
    }

    /**
     * Projects the point [heightOffset] above the ground under [entity], moved by ([offsetX],
     * [offsetZ]), onto the screen (canvas coordinates).
     */
    @JvmStatic
    fun projectEntityToScreen(heightOffset: Int, offsetX: Int, offsetZ: Int, entity: PathingEntity?): Boolean {
        // The result is cleared as for a point behind the camera, so callers never read a stale
        // position.
        if (entity == null) {
            projectedScreenPosition[0] = -1
            projectedScreenPosition[1] = -1
            return false
        }
        val position = entity.getAbsolutePosition().coords
        val x = position.x.toInt() + offsetX
        val z = position.z.toInt() + offsetZ
        // The ground height is sampled at the offset position, not under the entity itself.
        val y = groundHeight(entity.scene, entity.plane.toInt(), x, z) - heightOffset
        return project(x, y, z, Camera.pickingProjectionCenterX, Camera.pickingProjectionCenterY)
    }

    /**
     * Draws the overhead chat of the players and npcs in view over the game view at ([x], [y]),
     * [width] by [height], and records the texts drawn in [OVERHEAD_TEXTS].
     */
    @JvmStatic
    fun drawEntities(y: Int, height: Int, x: Int, width: Int) {
        // The count resets even when no font is ready and nothing gets drawn.
        overheadTextCount = 0
        val font = MiniMenu.minimenuHeader ?: return
        // Players are drawn before npcs, so with many players they take the 50 slots first.
        for (i in 0 until PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
            val player = PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[i]] ?: continue
            drawOverheadText(player, font, x, y, width, height)
        }
        // Nodes that are not ObjectNodes holding an NpcEntity are passed over.
        var node = Client.NPC_MAP.first()
        while (node != null) {
            val npc = (node as? ObjectNode)?.value as? NpcEntity
            if (npc != null) {
                drawOverheadText(npc, font, x, y, width, height)
            }
            node = Client.NPC_MAP.next()
        }
    }

    private fun drawOverheadText(
        entity: PathingEntity,
        font: com.allabex.game.runetek5.graphics.font.AbstractFontRenderer,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {
        val details = entity.hintDetails ?: return
        val text = details.text ?: return
        // Once 50 texts are drawn this frame, the rest are skipped without projecting.
        if (overheadTextCount >= MAX_OVERHEAD_TEXTS) {
            return
        }
        if (!projectEntityToScreen(entity.getIconHeight(), 0, 0, entity)) {
            return
        }
        val screenX = projectedScreenPosition[0]
        val screenY = projectedScreenPosition[1]
        // Both edges are inclusive, so a point exactly on the view's border is still drawn.
        if (screenX < x || screenX > x + width || screenY < y || screenY > y + height) {
            return
        }
        OVERHEAD_TEXTS[overheadTextCount++] = text
        val type = details.colorType
        // Colour types outside the table fall back to yellow, as every type does when chat effects
        // are off.
        val colour = if (chatEffectsMode == 0 && type in OVERHEAD_COLOURS.indices) OVERHEAD_COLOURS[type] else OVERHEAD_COLOURS[0]
        // The top is given relative to the view's top and lifted by the font's top padding.
        entity.markOverheadTop(screenY - font.fontMetrics.paddingTop - y)
        // The colour is forced opaque, and the shadow is opaque black.
        font.renderCentered(text, screenX, screenY, 0xff000000.toInt() or colour, 0xff000000.toInt())
    }
}
