/*
 * Turns hint targets into screen and minimap positions and draws their sprites. World placements
 * go through calculateHintArrowPlacement, which can reject points near the scene edge. It then
 * temporarily shifts the active toolkit's view matrix, projects the point into the shared
 * Client.HINT_POSITION array, and subtracts a fixed screen offset. The scene-object and arrow
 * overloads feed it world coordinates. drawMinimapHintArrows converts arrow targets to minimap
 * offsets and passes them to draw, which rotates and scales them by the camera. draw then renders
 * either a marker inside the minimap or an edge arrow pointing toward the target.
 */
package com.allabex.game.runetek5.graphics.hint

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.InteractiveComponentSprite
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmStatic
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object HintRenderer {

    @JvmStatic
    fun drawHintArrow(x: Int, y: Int) {
        val arrows = PlayerUpdate.HINT_ARROWS
        for (index in arrows.indices) {
            val arrow = arrows[index] ?: continue
            if (arrow.targetType == 2) {
                // This goes through the four-argument overload, so the doubled height becomes the
                // floor offset, the sun shift is 0, and the scene bounds check applies.
                calculateHintArrowPlacement(arrow.plane, arrow.x, arrow.y, arrow.height * 2)
                // A -1 here is written by the bounds check, and in that case no sprite is drawn.
                if (Client.HINT_POSITION[0] > -1) {
                    if (Client.cycles % 20 < 10) {
                        val sprite = StaticMedia.hintHeadiconSprites!![arrow.arrowSprite]
                        sprite.draw((Client.HINT_POSITION[0] + x - 12).toInt(), (Client.HINT_POSITION[1] + y - 28).toInt())
                    }
                }
            }
        }
    }

    /**
     * World units are 512 per tile, and the first and last tiles are rejected unless
     * calculateProjection is true; with sceneSizeX 104, absX must lie between 512 and 102 * 512 =
     * 52224.
     */
    @JvmStatic
    fun calculateHintArrowPlacement(plane: Int, absX: Int, absY: Int, translateSunX: Int, floorOffset: Int, calculateProjection: Boolean) {
        val map = Resource.mapRegion
        if (!calculateProjection) {
            if (absX < 512 || absY < 512) {
                Client.HINT_POSITION[0] = -1f
                Client.HINT_POSITION[1] = -1f
                return
            }
            if (absX > (map!!.sceneSizeX - 2) * 512 || absY > (map.sceneSizeY - 2) * 512) {
                Client.HINT_POSITION[0] = -1f
                Client.HINT_POSITION[1] = -1f
                return
            }
        }
        // The floor offset is subtracted from the ground height at that point on the given plane.
        val drawHeight = MapRegion.tileheightForAbsolutePosition(absX, absY, plane) - floorOffset
        val toolkit: AbstractToolkit = Renderers.activeToolkit!!
        // SUN_MATRIX is shared scratch space: it copies the current view, shifts it along x, and
        // is shifted back and re-applied after projecting, so the toolkit's view is restored.
        Client.SUN_MATRIX.copyFrom(toolkit.copyViewMatrix())
        Client.SUN_MATRIX.translate(translateSunX.toFloat(), 0f, 0f)
        toolkit.setViewMatrix(Client.SUN_MATRIX)
        // The boolean selects which toolkit projection writes into HINT_POSITION; both receive the
        // same x, height and y.
        if (calculateProjection) toolkit.calculateProjection(absX.toFloat(), drawHeight.toFloat(), absY.toFloat(), Client.HINT_POSITION) else toolkit.computeWorldToScreen(absX.toFloat(), drawHeight.toFloat(), absY.toFloat(), Client.HINT_POSITION)
        Client.SUN_MATRIX.translate(-translateSunX.toFloat(), 0f, 0f)
        toolkit.setViewMatrix(Client.SUN_MATRIX)
        // This offset is applied only after a projection; the early-return paths leave the -1
        // markers untouched.
        Client.HINT_POSITION[0] -= Client.hintArrowOffsetX
        Client.HINT_POSITION[1] -= Client.hintArrowOffsetY
    }

    @JvmStatic
    fun calculateHintArrowPlacement(plane: Int, absX: Int, absY: Int, translateSunX: Int) {
        // The last argument is passed on as the floor offset, the sun translation stays 0
        calculateHintArrowPlacement(plane, absX, absY, 0, translateSunX, false)
    }

    @JvmStatic
    fun calculateHintForSceneobject(graphNode: SceneGraphEntity, floorOffset: Int, calculateProjection: Boolean) {
        var absX: Int
        var absY: Int
        // Interactive game objects use the centre of their tile span; for startX 10 and endX 11,
        // width is 2 shl 9 = 1024, so absX = 5120 + 512 = 5632.
        if (graphNode is AbstractInteractiveEntity && graphNode is GameObject) {
            val width: Int = ((graphNode as AbstractInteractiveEntity).endX - (graphNode as AbstractInteractiveEntity).startX + 1) shl 9
            val length: Int = ((graphNode as AbstractInteractiveEntity).endZ - (graphNode as AbstractInteractiveEntity).startZ + 1) shl 9
            absX = (graphNode as AbstractInteractiveEntity).startX.toInt() shl 9
            absX += width / 2
            absY = (graphNode as AbstractInteractiveEntity).startZ.toInt() shl 9
            absY += length / 2
        } else if (graphNode is PathingEntity) {
            // Moving entities take their x and z from the translation part of their projection
            // matrix.
            val drawn: Matrix43 = graphNode.projectionMatrix
            absX = drawn.xD.toInt()
            absY = drawn.zD.toInt()
        } else {
            val abs: Vector3 = graphNode.absolutePosition.coords
            absX = abs.x.toInt()
            absY = abs.z.toInt()
        }
        calculateHintArrowPlacement(graphNode.plane.toInt(), absX, absY, 0, floorOffset, calculateProjection)
    }

    @JvmStatic
    fun calculateSceneobjectHintProjection(sceneObject: SceneGraphEntity, floorOffset: Int) {
        calculateHintForSceneobject(sceneObject, floorOffset, true)
    }

    @JvmStatic
    fun calculateHintForSceneobject(graphNode: SceneGraphEntity, floorOffset: Int) {
        calculateHintForSceneobject(graphNode, floorOffset, false)
    }

    @JvmStatic
    fun drawMinimapHintArrows(offsetX: Int, offsetY: Int, component: Component, sprite: InteractiveComponentSprite, clipLeft: Int, clipTop: Int) {
        val arrows = PlayerUpdate.HINT_ARROWS
        for (index in arrows.indices) {
            val arrow = arrows[index] ?: continue
            // The blink test applies to all non-zero target types at once: markers show for 10 of
            // every 20 cycles.
            if (arrow.targetType != 0 && Client.cycles % 20 < 10) {
                if (arrow.targetType == 1) {
                    val npcNode = Client.NPC_MAP.get(arrow.targetIndex)
                    if (npcNode is ObjectNode) {
                        val npc = npcNode.value as NpcEntity
                        val abs: Vector3 = npc.getAbsolutePosition().coords
                        // Each coordinate is divided by 128 before subtracting, so both values
                        // truncate separately; 360000 caps the squared offset at a radius of 600.
                        draw(component, sprite, clipLeft, clipTop, abs.x.toInt() / 128 - offsetX / 128, abs.z.toInt() / 128 - offsetY / 128, arrow.arrowSprite, 360000L)
                    }
                }
                if (arrow.targetType == 2) {
                    val x = arrow.x / 128 - offsetX / 128
                    val y = arrow.y / 128 - offsetY / 128
                    // A distance of 10 becomes 1280 after shl 7, giving a squared limit of
                    // 1638400.
                    val scaledDistance: Long = (arrow.distance.toLong() shl 7)
                    val maxDistance: Long = scaledDistance * scaledDistance
                    draw(component, sprite, clipLeft, clipTop, x, y, arrow.arrowSprite, maxDistance)
                }
                if (arrow.targetType == 10) {
                    // Out-of-range or empty player slots skip this arrow through continue.
                    if (arrow.targetIndex < 0 || arrow.targetIndex >= PlayerUpdate.players.size) continue
                    val player = PlayerUpdate.players[arrow.targetIndex] ?: continue
                    val abs: Vector3 = player.getAbsolutePosition().coords
                    draw(component, sprite, clipLeft, clipTop, abs.x.toInt() / 128 - offsetX / 128, abs.z.toInt() / 128 - offsetY / 128, arrow.arrowSprite, 360000L)
                }
            }
        }
    }

    @JvmStatic
    fun draw(component: Component, sprite: InteractiveComponentSprite, clipLeft: Int, clipTop: Int, x: Int, y: Int, arrowSprite: Int, maxDistance: Long) {
        // The squared length of the offset is computed in Int and then widened, then compared with
        // the caller's squared limit.
        val distanceSquared = (y * y + x * x).toLong()
        if (distanceSquared > maxDistance) return
        // The angle is masked to 0..16383 for the lookup tables; mode 4 ignores minimap rotation,
        // and below it also ignores zoom.
        val angle = when (Camera.cameraCalculationType) {
            4 -> Camera.camAngleY.toInt() and 0x3fff
            else -> (Camera.camAngleY.toInt() + Client.minimapRotation) and 0x3fff
        }
        var sinAngle = MathUtils.SINE[angle]
        var cosAngle = MathUtils.COSINE[angle]
        if (Camera.cameraCalculationType != 4) {
            // A minimapZoom of 0 leaves the factors unchanged, while 256 halves them and pulls
            // markers toward the centre.
            sinAngle = sinAngle * 256 / (Client.minimapZoom + 256)
            cosAngle = cosAngle * 256 / (Client.minimapZoom + 256)
        }
        // Rotates the offset with the table values, then drops the scale by shifting right 14
        // bits.
        val dx = (y * sinAngle + x * cosAngle) shr 14
        val dy = (y * cosAngle - x * sinAngle) shr 14
        val hintSprite = StaticMedia.hintMapmarkerSprites!![arrowSprite]
        val width = hintSprite.width
        val height = hintSprite.height
        // The marker is centred horizontally on the point and its bottom edge sits on it; for a
        // 200-wide component and a 10-wide sprite, x1 = dx + 95.
        var x1 = dx + component.width / 2 - width / 2
        var x2 = x1 + width
        val y1 = -dy + component.height / 2 - height
        val y2 = y1 + height
        // The marker is drawn only if all four corners pass withinBounds.
        if (sprite.withinBounds(x1, y1) && sprite.withinBounds(x2, y1) && sprite.withinBounds(x1, y2) && sprite.withinBounds(x2, y2)) {
            hintSprite.drawWithSurface(clipLeft + x1, clipTop + y1, sprite.surface, clipLeft, clipTop)
        } else {
            // Marker falls outside the minimap, so an edge arrow pointing at it is drawn instead
            val angleRadians = atan2(dx.toDouble(), dy.toDouble())
            // The edge arrow sits 6 pixels inside half the smaller side; a 150 by 200 component
            // gives a radius of 69.
            var maxArrowDistance = min(component.width / 2, component.height / 2)
            maxArrowDistance -= 6
            val arrowOffsetX = (sin(angleRadians) * maxArrowDistance).toInt()
            val arrowOffsetY = (cos(angleRadians) * maxArrowDistance).toInt()
            val hintMapedgeSprite = StaticMedia.hintMapedgeSprites!![arrowSprite]
            // The radian angle becomes a 0..65535 rotation with its sign flipped; an angle of π/2
            // gives -16383, and 4096 is passed as the scale.
            hintMapedgeSprite.drawRotatedCenter(clipLeft + component.width / 2.0f + arrowOffsetX, clipTop + component.height / 2.0f - arrowOffsetY, 4096, (65535.0 * (-angleRadians / (Math.PI * 2.0))).toInt())
        }
    }
}
