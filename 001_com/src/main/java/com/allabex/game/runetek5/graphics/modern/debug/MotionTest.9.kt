package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.movement.collision.BandRasterizer
import com.allabex.game.runetek5.movement.collision.GroundHeight
import com.allabex.game.runetek5.movement.collision.ModelSampler
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.Tile
import kotlin.math.hypot
import kotlin.math.max

class MotionTest {

    /**
     * One line per object on [tile]: type name, id, shape, rotation and the type's
     * WASD blocking flag.
     */
    private fun describeLocs(tile: Tile, typeOf: (Int) -> ObjectType?): List<String> {
        return locsOn(tile).map { loc ->
            val type = typeOf(loc.id)
            buildString {
                // With no type, the name and the wasd flag both print as "null".
                append(type?.name)
                append("(").append(loc.id).append(") ")
                append("s").append(loc.shape).append(" r").append(loc.rotation).append(" ")
                append("wasd=").append(type?.wasdBlocksMovement)
            }
        }
    }

    companion object {
        private var target: NpcEntity? = null

        private var radius = 0.0

        /**
         * Fields are separated by '|'; empty fields between adjacent bars are kept.
         */
        private fun String.splitFields(): Sequence<String> = split('|').asSequence()
        private fun String.trimmed() = trim()
        private fun String.hasText() = isNotEmpty()

        /** Item id for display, or "-" when the slot is empty (negative id). */
        private fun accountStateName(item: Int): String = if (item < 0) "-" else item.toString()

        private fun faceCornerInfo(
            face: Int,
            origin: Vector3,
            ground: Ground,
            lastX: Int,
            lastZ: Int,
            c: Int,
        ): String {
            // Each face holds three vertex indices, so c selects corner 0, 1 or 2 of the face.
            // Vertex positions are relative to origin.
            val v = ModelSampler.faces[face * 3 + c]
            val cx = origin.x + ModelSampler.positionsX[v]
            val cz = origin.z + ModelSampler.positionsZ[v]
            // Ground is sampled at the corner's world position, clamped to 0..lastX and 0..lastZ,
            // so a corner hanging off the map reads the edge height.
            val g = ground.getAverageHeight(cx.toInt().coerceIn(0, lastX), cz.toInt().coerceIn(0, lastZ))
            // up is ground height minus corner height; its sign follows the engine's y axis.
            val up = g - (origin.y + ModelSampler.positionsY[v])
            // Horizontal distance from origin only; the vertex y plays no part.
            val dist = hypot(ModelSampler.positionsX[v].toDouble(), ModelSampler.positionsZ[v].toDouble())
            return "(${up.toInt()}up,${dist.toInt()}r,y${ModelSampler.positionsY[v]},g${g - origin.y.toInt()})"
        }

        /**
         * Number of cells the sampled model covers in the band [band] around [origin], and
         * the distance from [origin] to the farthest covered cell centre.
         */
        private fun cellReach(origin: Vector3, heightAt: GroundHeight, isObject: Boolean, band: Int): String {
            // Rasterises within a 3072-unit square centred on origin, 1536 each way. The band is
            // passed negated.
            val mask = BandRasterizer(-band.toDouble()).model(
                ModelSampler.positionsX, ModelSampler.positionsY, ModelSampler.positionsZ, ModelSampler.positionCount,
                ModelSampler.faces, ModelSampler.faceCount, origin.x, origin.y, origin.z, heightAt,
                origin.x - 1536.0, origin.z - 1536.0,
                origin.x + 1536.0, origin.z + 1536.0, isObject,
            )
            var widest = 0.0
            for (lz in mask.originZ until mask.endZ) for (lx in mask.originX until mask.endX) {
                // Cells are 8 units wide, so cell lx = 3 has its centre at x = 28 before origin is
                // subtracted.
                if (mask.get(lx, lz)) widest = max(widest, hypot(lx * 8.0 + 4 - origin.x, lz * 8.0 + 4 - origin.z))
            }
            return "$band:${mask.cellCount}c/${widest.toInt()}r"
        }

        private fun lookupType(types: ObjectTypeList, id: Int): ObjectType? = types.list(id)
    }

    sealed class Step(val label: String, val seconds: Double) {
        class Scan(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        class Models(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        class Marks(label: String, seconds: Double) : Step(label, seconds)
        class Footprints(label: String, seconds: Double, val radius: Int) : Step(label, seconds)
        /**
         * attack and roll default to off, so a plain Hold only presses keys and optionally jumps.
         */
        class Hold(label: String, seconds: Double, val keys: Set<String>, val jump: Boolean, val attack: Boolean = false, val roll: Boolean = false) : Step(label, seconds)
        class Click(label: String, seconds: Double, val loc: String, val action: String) : Step(label, seconds)
        class Equip(label: String, seconds: Double, val item: Int, val drop: Boolean = false) : Step(label, seconds)
        class Unequip(label: String, seconds: Double, val target: String) : Step(label, seconds)
        class Wield(label: String, seconds: Double, val item: Int, val shield: Int) : Step(label, seconds)
        /**
         * slot defaults to -1 when the button targets no slot.
         */
        class Button(label: String, seconds: Double, val interfaceId: Int, val component: Int, val op: Int, val slot: Int = -1) : Step(label, seconds)
        class Menu(label: String, seconds: Double, val keys: Set<String>, val npc: String, val action: String) : Step(label, seconds)
        class Yaw(label: String, seconds: Double, val degrees: Double) : Step(label, seconds)
        class Command(label: String, seconds: Double, val command: String) : Step(label, seconds)
        class StaminaRead(label: String, seconds: Double) : Step(label, seconds)
        class Camera(label: String, seconds: Double, val spec: String) : Step(label, seconds)
        /**
         * trigger may be null.
         */
        class Tactic(label: String, seconds: Double, val move: String, val keys: Set<String>, val trigger: String?, val delayMs: Int, val times: Int, val left: Boolean, val radiusTiles: Double) : Step(label, seconds)
        class Spam(label: String, seconds: Double, val hz: Double) : Step(label, seconds)
        class Clip(label: String, seconds: Double, val spec: String) : Step(label, seconds)
        class Input(label: String, seconds: Double, val keys: Set<String>, val kind: String, val spec: String) : Step(label, seconds)
    }
}
