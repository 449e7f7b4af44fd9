/*
 * Reads client options once through the lang property helpers and turns them into settings for
 * scene size, graphics toolkit, server, packet sizes, antialiasing, interface scale and debug
 * text. With an FPS target set, it also smooths drawing between game cycles. ticksDue paces logic
 * ticks and cycleFraction gives the share of the current pulse already elapsed. blendCamera and
 * blendEntities overwrite camera and entity positions with values between their last two cycle
 * samples, and restoreCamera and restoreEntities write the saved real values back. Scale helpers
 * convert between scaled window pixels and game pixels for drawing and mouse events, and
 * shiftDropEntry finds an inventory Drop entry in the menu.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.tools.LocalizedText

import java.awt.Graphics
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.util.Locale

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.getBoolean
import lang.getInteger
import lang.getJClass
import lang.getProperty
import lang.javaReplaceAll
import lang.javaSplit
import lang.javaToLowerCase
import lang.javaTrim
import lang.nanoTime
import lang.printlnErr
import lang.parseInt
import lang.round

import unnamed.hdAvailable
import unnamed.maxTicksPerFrame

object ClientFeatures {
    /**
     * When set, debugSuffix appends green id text; otherwise it returns an empty string.
     */
    @JvmField val DEBUG = getBoolean("client.debug")

    @JvmField var ZOOM = getBoolean("client.zoom")

    /**
     * Halves the size difference and rounds it down to a multiple of 8: sceneSize 184 and
     * serverSize 104 give (80 shr 4) shl 3 = 40, and a difference of 90 also gives 40.
     */
    @JvmStatic
    fun serverZoneShift(sceneSize: Int, serverSize: Int): Int = ((sceneSize - serverSize) shr 4) shl 3

    /**
     * Maps RENDER_DISTANCE to a level from 0 to 3, lowers it for small heaps and never returns
     * less than serverMapSize. For example, distance 2.0 with 400 MiB caps 3 to 2, with 300 MiB
     * drops it to 0, and a serverMapSize of 1 then lifts the result to 1.
     */
    @JvmStatic
    fun sceneMapSize(serverMapSize: Int): Int {
        val scaled = when {
            RENDER_DISTANCE >= 2.0 -> 3
            RENDER_DISTANCE >= 1.5 -> 2
            RENDER_DISTANCE > 1.0 -> 1
            else -> 0
        }
        // Larger scenes need more heap; step down when the JVM has too little
        val memoryMiB = GameShell.maxMemory
        val cap = if (scaled == 3 && memoryMiB < 448) 2 else scaled
        // Below 320 MiB any enlarged level falls back to 0, which also overrides the 3-to-2 cap on
        // the line above.
        val wanted = if (cap >= 1 && memoryMiB < 320) 0 else cap
        return Math.max(wanted, serverMapSize)
    }

    /**
     * The HD value wins only when HD is available, the value is positive and launcherDefault
     * allows it; otherwise the property is parsed, giving 1.0 when it is missing or unparseable.
     * sceneMapSize reads this at call time.
     */
    @JvmField var RENDER_DISTANCE: Double = if (hdAvailable && HdSettings.renderDistance > 0.0 && launcherDefault("client.renderDistance")) HdSettings.renderDistance else parseDouble(getProperty("client.renderDistance"), 1.0)

    @JvmField val CONSOLE = getBoolean("client.console")

    @JvmField val DEV_COMMANDS = getBoolean("client.devCommands")

    @JvmField var shiftDrop = getBoolean("client.shiftDrop")

    /**
     * shiftDropEntry compares this with the high 16 bits of a menu entry's param1.
     */
    private val INVENTORY = 149

    /**
     * Must stay above PACKET_SIZES, because packetSizes reads SERVER while the object initializes
     * in declaration order.
     */
    @JvmField val SERVER = server(getProperty("client.server"))
    @JvmField val VOID = "void" == SERVER

    private val PACKET_SIZES = packetSizes(getProperty("client.packets"))

    /**
     * Negative values clamp to 0, and 0 turns off interpolation: every blend and restore method,
     * cycleFraction and animationStep check FPS first.
     */
    @JvmField val FPS = Math.max(0, getInteger("client.fps", 0))

    /**
     * nanoTime at which the next logic tick is due; 0 means ticksDue has not run yet.
     */
    private var nextTick: Long = 0

    private var tickInterval: Long = 0

    /**
     * Both arrays hold X, Z, Y, pitch and yaw in that order: cameraBefore is where the blend
     * starts, cameraNow the real camera sampled at cameraCycle.
     */
    private val cameraBefore = IntArray(5)
    private val cameraNow = IntArray(5)
    /**
     * Int.MIN_VALUE means no camera sample has been taken, and restoreCamera does nothing in that
     * state.
     */
    private var cameraCycle = Int.MIN_VALUE

    private var cameraMode = Int.MIN_VALUE

    /**
     * Number of cycles the current camera blend spans; it is reset to 1 after a snap.
     */
    private var cameraGap = 1

    private val MAX_GAP = 10

    /**
     * Allowed movement per cycle of gap, for the camera and entities alike: with a gap of 2, a
     * move of more than 2048 units on any axis snaps instead of blending.
     */
    private val CAMERA_CUT = 1024

    /**
     * A quarter of the 16384-unit angle circle used by angleDelta, allowed per cycle of gap.
     */
    private val CAMERA_TURN_CUT = 4096

    /**
     * Last cycle passed to blendEntities, used to tell a new cycle from another frame within the
     * same one.
     */
    private var entityCycle = Int.MIN_VALUE

    /**
     * Uses the same HD precedence as RENDER_DISTANCE. Otherwise the property is parsed, falling
     * back to the interface scale when that is above 1, and the result is never below 1.0, so
     * "0.5" gives 1.0.
     */
    @JvmField val SCALE = if (hdAvailable && HdSettings.scale > 0.0 && launcherDefault("client.scale")) HdSettings.scale else Math.max(1.0, parseDouble(getProperty("client.scale"), if (HdSettings.interfaceScale > 1) HdSettings.interfaceScale.toDouble() else 1.0))

    /**
     * True when the property is unset or a companion such as "client.scale.default" is present, in
     * which case HD settings may replace the property's value.
     */
    private fun launcherDefault(property: String): Boolean =
        getProperty(property) == null || getProperty(property + ".default") != null

    @JvmField val TOOLKIT = toolkit(getProperty("client.toolkit"))

    @JvmField val ADDRESS: String? = getProperty("client.address")

    @JvmField val PORT = getInteger("client.port", 0)

    /**
     * Names map to fixed ids, and other numeric ids from -1 to 6 except 4 are accepted. "gl" gives
     * 1 and "5" gives 5; "4", "9" or "abc" print an error and give -1; null or empty gives -1
     * silently.
     */
    private fun toolkit(value: String?): Int {
        if (value == null || value.isEmpty()) return -1
        return when (value.lowercase(Locale.ROOT)) {
            "java", "safe", "software" -> 0
            "opengl", "gl" -> 1
            "sse" -> 2
            "directx", "d3d" -> 3
            "glx", "native" -> 5
            "hd", "634hd" -> 6
            else -> {
                // Non-numbers become -2 so that they fall into the rejected range below.
                val id = value.toIntOrNull() ?: -2
                if (id == 4 || id < -1 || id > 6) {
                    printlnErr("client.toolkit: unknown toolkit $value, keeping the saved one")
                    -1
                } else {
                    id
                }
            }
        }
    }

    /**
     * Only "void" and "jagex", in any case, are kept; null gives "void", and any other value
     * prints a warning and gives "void".
     */
    private fun server(value: String?): String {
        if (value == null || value.equals("void", ignoreCase = true)) return "void"
        if (value.equals("jagex", ignoreCase = true)) return "jagex"
        printlnErr("client.server: unknown server $value, using void")
        return "void"
    }

    // -3 marks an opcode whose size is left as the client defines it
    private fun packetSizes(file: String?): IntArray {
        // One slot for each opcode 0 to 255, as serverPacketSize indexes by opcode.
        val sizes = IntArray(256)
        for (index in sizes.indices) {
            sizes[index] = -3
        }
        // Under the void server, opcodes 5 and 66 get size 8; a packets file, when given, is
        // applied afterwards.
        if ("void" == SERVER) {
            sizes[5] = 8
            sizes[66] = 8
        }
        if (file != null) readPacketSizes(file, sizes)
        return sizes
    }

    /**
     * Counts the ticks that are due, up to maxTicksPerFrame, advancing nextTick by one interval
     * per tick. With 20 ms ticks and nextTick 45 ms behind, three ticks are due and nextTick ends
     * 15 ms ahead; the first call sets nextTick to now and counts one.
     */
    @JvmStatic
    fun ticksDue(interval: Long): Int {
        val now = nanoTime()
        tickInterval = interval
        if (nextTick == 0L) nextTick = now
        var due = 0
        while (due < maxTicksPerFrame && now >= nextTick) {
            due++
            nextTick += interval
        }
        // If the cap stopped the loop while still behind, nextTick jumps to now, so the missed
        // backlog is dropped rather than caught up on later calls.
        if (nextTick < now) nextTick = now
        return due
    }

    @JvmStatic
    fun cycleFraction(): Float {
        // With no FPS target frames are treated as landing exactly on a cycle.
        if (FPS <= 0) return 1.0f
        // Share of the current logic pulse already elapsed, as the shell's loop measured it for
        // this frame. If the next pulse is 4 ms away with 20 ms pulses, this gives 0.8.
        val fraction = GameShell.renderPulseAlpha
        // Clamps the shell's value into 0 to 1.
        return if (fraction < 0.0f) 0.0f else if (fraction > 1.0f) 1.0f else fraction
    }

    // Interpolates the camera between game cycles; large jumps snap instead of blending
    @JvmStatic
    fun blendCamera(cycle: Int, mode: Int) {
        if (FPS <= 0) return
        val now = intArrayOf(
            Camera.cameraPositionAbsoluteX,
            Camera.cameraPositionAbsoluteZ,
            Camera.cameraPositionAbsoluteY,
            Camera.cameraPitch,
            Camera.cameraYaw
        )
        // The camera is sampled only once per cycle; further frames in that cycle keep the sample
        // and only recompute the fraction.
        if (cycle != cameraCycle) {
            val gap = cycle - cameraCycle
            // The first-sample test comes first, so the overflowed gap computed from Int.MIN_VALUE
            // never decides. A snap also happens on a repeated or earlier cycle, a gap over
            // MAX_GAP, a mode change, or a move larger than the cut scaled by the gap.
            val cut = cameraCycle == Int.MIN_VALUE || gap <= 0 || gap > MAX_GAP || mode != cameraMode ||
                Math.abs(now[0] - cameraNow[0]) > CAMERA_CUT * gap ||
                Math.abs(now[1] - cameraNow[1]) > CAMERA_CUT * gap ||
                Math.abs(now[2] - cameraNow[2]) > CAMERA_CUT * gap ||
                Math.abs(angleDelta(cameraNow[3], now[3])) > CAMERA_TURN_CUT * gap ||
                Math.abs(angleDelta(cameraNow[4], now[4])) > CAMERA_TURN_CUT * gap
            (if (cut) now else cameraNow).copyInto(cameraBefore, 0, 0, 5)
            now.copyInto(cameraNow, 0, 0, 5)
            cameraGap = if (cut) 1 else gap
            cameraCycle = cycle
            cameraMode = mode
        }
        val fraction = gapFraction(cameraGap)
        Camera.cameraPositionAbsoluteX = lerp(cameraBefore[0], cameraNow[0], fraction)
        Camera.cameraPositionAbsoluteZ = lerp(cameraBefore[1], cameraNow[1], fraction)
        Camera.cameraPositionAbsoluteY = lerp(cameraBefore[2], cameraNow[2], fraction)
        Camera.cameraPitch = lerpAngle(cameraBefore[3], cameraNow[3], fraction)
        Camera.cameraYaw = lerpAngle(cameraBefore[4], cameraNow[4], fraction)
    }

    /**
     * For a gap of several cycles, the earlier gap-1 cycles count as already passed: gap 3 with
     * cycleFraction 0.5 gives 2.5 / 3 ≈ 0.83.
     */
    private fun gapFraction(gap: Int): Float =
        if (gap <= 1) cycleFraction() else (gap - 1 + cycleFraction()) / gap

    /**
     * Walks players in OUT_PLAYER_INDICES order, then NPCs through NPC_MAP. For each one it saves
     * the real x, z and yaw in its EntityBlend and replaces them with values between its last two
     * cycle samples.
     */
    @JvmStatic
    fun blendEntities(cycle: Int) {
        if (FPS <= 0) return
        // entityCycle is updated before the loop, so only the first call in a cycle takes new
        // samples.
        val newCycle = cycle != entityCycle
        entityCycle = cycle
        val playerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
        val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        val npcCount = NPCList.NPC_UPDATE_INDEX
        val npcIndices = NPCList.NPC_UPDATE_INDICES
        for (pass in 0 until playerCount + npcCount) {
            val entity: PathingEntity?
            if (pass < playerCount) {
                entity = PlayerUpdate.players[playerIndices[pass]]
            } else {
                // NPCs are looked up by index as a Long key; a missing node or value gives null,
                // and that entity is skipped.
                val node = NPCList.NPC_MAP[npcIndices[pass - playerCount].toLong()] as ObjectNode?
                entity = node?.value as PathingEntity?
            }
            if (entity == null) continue
            // A fresh EntityBlend has blendCycle 0, position 0 and level 0, so its first gap and
            // distances are measured from those.
            val blend = entityBlends.getOrPut(entity) { EntityBlend() }
            // An entity still marked blended holds interpolated positions; sampling it would
            // record them as real, so it is skipped until restoreEntities clears the flag.
            if (blend.blended) continue
            val x = entity.x
            val z = entity.z
            val yaw = entity.yaw.rotation
            if (newCycle) {
                val gap = cycle - blend.blendCycle
                // A change of level also snaps, as do the same gap and distance limits used for
                // the camera.
                val cut = gap <= 0 || gap > MAX_GAP || blend.cycleLevel != entity.level ||
                    Math.abs(x - blend.cycleX) > CAMERA_CUT * gap || Math.abs(z - blend.cycleZ) > CAMERA_CUT * gap
                blend.previousX = if (cut) x else blend.cycleX
                blend.previousZ = if (cut) z else blend.cycleZ
                blend.previousYaw = if (cut) yaw else blend.cycleYaw
                blend.cycleX = x
                blend.cycleZ = z
                blend.cycleYaw = yaw
                blend.blendGap = if (cut) 1 else gap
                blend.blendCycle = cycle
                blend.cycleLevel = entity.level
            } else if (blend.blendCycle != cycle) {
                continue
            }
            val fraction = gapFraction(blend.blendGap)
            blend.realX = x
            blend.realZ = z
            blend.realYaw = yaw
            // These writes are undone by restoreEntities, from the realX, realZ and realYaw saved
            // just above.
            entity.x = lerp(blend.previousX, blend.cycleX, fraction)
            entity.z = lerp(blend.previousZ, blend.cycleZ, fraction)
            entity.yaw.rotation = lerpAngle(blend.previousYaw, blend.cycleYaw, fraction)
            blend.blended = true
        }
    }

    /**
     * Walks the same player and NPC lists as blendEntities and restores only the entities whose
     * blend is marked blended, then clears the mark.
     */
    @JvmStatic
    fun restoreEntities() {
        if (FPS <= 0) return
        val playerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
        val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        val npcCount = NPCList.NPC_UPDATE_INDEX
        val npcIndices = NPCList.NPC_UPDATE_INDICES
        for (pass in 0 until playerCount + npcCount) {
            val entity: PathingEntity?
            if (pass < playerCount) {
                entity = PlayerUpdate.players[playerIndices[pass]]
            } else {
                val node = NPCList.NPC_MAP[npcIndices[pass - playerCount].toLong()] as ObjectNode?
                entity = node?.value as PathingEntity?
            }
            val blend = if (entity != null) entityBlends[entity] else null
            if (entity != null && blend != null && blend.blended) {
                entity.x = blend.realX
                entity.z = blend.realZ
                entity.yaw.rotation = blend.realYaw
                blend.blended = false
            }
        }
    }

    /** One entity's blend state: its positions at the last two cycles and the real one while blended. */
    private class EntityBlend {
        /**
         * Set by blendEntities and cleared by restoreEntities; while true, x, z and yaw hold
         * interpolated values.
         */
        @JvmField var blended = false
        @JvmField var blendCycle = 0
        @JvmField var blendGap = 1
        /**
         * Real values sampled at blendCycle, which form the end of the blend.
         */
        @JvmField var cycleX = 0
        @JvmField var cycleZ = 0
        @JvmField var cycleYaw = 0
        @JvmField var cycleLevel = 0
        /**
         * Start of the blend: the previous cycle's sample, or the current one after a snap.
         */
        @JvmField var previousX = 0
        @JvmField var previousZ = 0
        @JvmField var previousYaw = 0
        /**
         * Real values saved while the entity shows blended ones.
         */
        @JvmField var realX = 0
        @JvmField var realZ = 0
        @JvmField var realYaw = 0
    }

    /**
     * The map holds entities weakly, so an entity no longer referenced elsewhere can be collected
     * together with its entry.
     */
    private val entityBlends = java.util.WeakHashMap<PathingEntity, EntityBlend>()

    const val ANIMATION_STEPS = 16

    /**
     * Splits the pulse into 16 steps: a fraction of 0.8 gives 12, 1.0 gives 16, clamped to 15, and
     * no FPS target gives 0.
     */
    @JvmStatic
    fun animationStep(): Int {
        if (FPS <= 0) return 0
        val step = (cycleFraction() * ANIMATION_STEPS).toInt()
        return if (step < 0) 0 else if (step >= ANIMATION_STEPS) ANIMATION_STEPS - 1 else step
    }

    /**
     * Writes back cameraNow, the real camera of the last sampled cycle, over the blended values.
     */
    @JvmStatic
    fun restoreCamera() {
        if (FPS <= 0 || cameraCycle == Int.MIN_VALUE) return
        Camera.cameraPositionAbsoluteX = cameraNow[0]
        Camera.cameraPositionAbsoluteZ = cameraNow[1]
        Camera.cameraPositionAbsoluteY = cameraNow[2]
        Camera.cameraPitch = cameraNow[3]
        Camera.cameraYaw = cameraNow[4]
    }

    /**
     * For example, 10 to 20 at 0.25 gives 10 + round(2.5).
     */
    private fun lerp(from: Int, to: Int, fraction: Float): Int = from + round((to - from) * fraction)

    // Shortest signed difference between two 14-bit angles
    private fun angleDelta(from: Int, to: Int): Int {
        // From 16000 to 100: -15900 and 0x3FFF is 484, so +484. The reverse gives 15900, which is
        // above 8192 and becomes -484.
        var delta = to - from and 0x3FFF
        if (delta > 8192) delta -= 16384
        return delta
    }

    /**
     * Crosses the wrap the short way: 16000 to 100 at 0.5 gives 16000 + 242 = 16242.
     */
    private fun lerpAngle(from: Int, to: Int, fraction: Float): Int =
        (from + round(angleDelta(from, to) * fraction)) and 0x3FFF

    /**
     * Fixed at start: if none of the three options is given, antialiasingCommand refuses every
     * change.
     */
    @JvmField val AA_PIPELINE = getProperty("client.msaa") != null ||
        getBoolean("client.smaa") || getProperty("client.renderScale") != null

    /**
     * -1 means following the game's setting, as sceneSamples shows.
     */
    @JvmField var msaa = parseSamples(getProperty("client.msaa"))

    @JvmField var smaa = getBoolean("client.smaa")

    @JvmField var renderScale = parseRenderScale(getProperty("client.renderScale"))

    /**
     * On unless the property is exactly "false".
     */
    @JvmField var a2c = "false" != getProperty("client.a2c")

    @JvmField var aaPipelineUnavailable = false

    /**
     * An msaa of 4 overrides the setting, while -1 passes settingSamples through.
     */
    @JvmStatic
    fun sceneSamples(settingSamples: Int): Int = if (msaa >= 0) msaa else settingSamples

    /**
     * Null gives -1 silently; "3" or "x" print a warning and give -1.
     */
    private fun parseSamples(value: String?): Int {
        if (value == null) return -1
        try {
            val samples = parseInt(value.javaTrim())
            if (samples == 0 || samples == 2 || samples == 4 || samples == 8) return samples
        } catch (_: NumberFormatException) {}
        printlnErr("client.msaa: $value is not 0, 2, 4 or 8; following the game's setting")
        return -1
    }

    /**
     * Null falls back to 1.0 silently; "1.25" prints a warning and gives 1.0.
     */
    private fun parseRenderScale(value: String?): Double {
        val scale = parseDouble(value, 1.0)
        return if (scale == 1.0 || scale == 1.5 || scale == 2.0) scale else {
            printlnErr("client.renderScale: $value is not 1.0, 1.5 or 2.0; drawing at 1.0")
            return 1.0
        }
    }

    /**
     * Returns null when the first word is not msaa, smaa or renderscale in any case; otherwise it
     * returns a reply. "smaa" toggles, a bare "msaa" or "renderscale" reports the value, and an
     * argument sets it: "msaa 4" sets 4, "msaa -1" is accepted by the explicit check, and
     * "renderscale 3" is refused.
     */
    @JvmStatic
    fun antialiasingCommand(command: String?, toolkit: Toolkit?): String? {
        // Splits on runs of spaces after trimming; command must not be null.
        val parts = command!!.javaTrim().javaSplit(" +")
        val name = parts[0].javaToLowerCase()
        if (name != "msaa" && name != "smaa" && name != "renderscale") return null
        if (!AA_PIPELINE) {
            return "Start the client with --msaa, --smaa or --render-scale to use $name."
        }
        if (name == "smaa") {
            smaa = !smaa
        } else if (parts.size < 2) {
            return if (name == "msaa") "MSAA: $msaa samples (msaa 0, 2, 4 or 8; -1 follows the game's setting)."
                else "Render scale: $renderScale (renderscale 1, 1.5 or 2)."
        } else if (name == "msaa") {
            val samples = parseSamples(parts[1])
            if (samples < 0 && parts[1] != "-1") return "msaa takes 0, 2, 4 or 8."
            msaa = samples
        } else {
            val scale = parseDouble(parts[1], 0.0)
            if (scale != 1.0 && scale != 1.5 && scale != 2.0) return "renderscale takes 1, 1.5 or 2."
            renderScale = scale
        }
        // Reached only after a change, since status replies and refusals return earlier.
        if (toolkit is SceneTargetToolkit) toolkit.dropSceneTarget()
        return "MSAA $msaa, SMAA ${if (smaa) "on" else "off"}, render scale $renderScale."
    }

    @JvmStatic
    fun beginScene(toolkit: Toolkit?, x: Int, y: Int, width: Int, height: Int) {
        // beginScene and endScene forward only to a SceneTargetToolkit; for other toolkits they do
        // nothing.
        if (toolkit is SceneTargetToolkit) toolkit.beginScene(x, y, width, height)
    }

    @JvmStatic
    fun endScene(toolkit: Toolkit?) {
        if (toolkit is SceneTargetToolkit) toolkit.endScene()
    }

    @JvmField var scaleUnavailable = false

    /**
     * False when SCALE is at most 1 or scaleUnavailable is set; true while no toolkit is active;
     * otherwise true only for the listed class names, compared by full name.
     */
    @JvmStatic
    fun scaled(): Boolean {
        if (SCALE <= 1.0 || scaleUnavailable) return false
        val activeToolkit = ClientState.activeToolkit ?: return true
        val name = getJClass(activeToolkit).name
        return name == "com.allabex.game.runetek5.toolkit.SafeModeToolkit" || name == "oa" ||
            name == "com.allabex.game.runetek5.toolkit.OpenGlToolkit" ||
            name == "com.allabex.game.runetek5.toolkit.D3DToolkit" ||
            name == "com.allabex.game.runetek5.graphics.hd.HdToolkit"
    }

    /**
     * 2.0 gives true and 1.5 gives false.
     */
    @JvmStatic
    fun wholeScale(): Boolean = SCALE == Math.floor(SCALE)

    /**
     * At SCALE 1.5, 200 gives round(300.0).
     */
    @JvmStatic
    fun scale(value: Int): Int = if (scaled()) round(value * SCALE).toInt() else value

    /**
     * Truncates: at SCALE 1.5, both 300 and 301 give 200.
     */
    @JvmStatic
    fun unscale(value: Int): Int = if (scaled()) (value / SCALE).toInt() else value

    /**
     * Also passes whether the scale is whole, as wholeScale computes it.
     */
    @JvmStatic
    fun scaleGraphics(graphics: Graphics?): Graphics? =
        if (scaled()) scaleGraphics2D(graphics, SCALE, SCALE == Math.floor(SCALE)) else graphics

    /**
     * Rebuilds the event with x and y divided by SCALE, keeping the screen coordinates, modifiers
     * and clicks; wheel events stay MouseWheelEvents with their scroll data, and the event must be
     * non-null when scaling.
     */
    @JvmStatic
    fun unscaleEvent(event: MouseEvent?): MouseEvent? {
        if (!scaled()) return event
        val x = unscale(event!!.x)
        val y = unscale(event.y)
        if (event is MouseWheelEvent) {
            return MouseWheelEvent(
                event.component, event.id, event.`when`, event.modifiersEx,
                x, y, event.xOnScreen, event.yOnScreen, event.clickCount,
                event.isPopupTrigger, event.scrollType, event.scrollAmount,
                event.wheelRotation, event.preciseWheelRotation
            )
        }
        return MouseEvent(
            event.component, event.id, event.`when`, event.modifiersEx,
            x, y, event.xOnScreen, event.yOnScreen, event.clickCount,
            event.isPopupTrigger, event.button
        )
    }

    /**
     * Under the void server, opcode 5 gives 8; an opcode outside 0 to 255, or one still marked -3,
     * returns size unchanged.
     */
    @JvmStatic
    fun serverPacketSize(opcode: Int, size: Int): Int =
        if (opcode in PACKET_SIZES.indices && PACKET_SIZES[opcode] != -3) PACKET_SIZES[opcode] else size

    /**
     * Null or unparseable text gives the fallback.
     */
    private fun parseDouble(value: String?, fallback: Double): Double {
        if (value == null) return fallback
        return try {
            lang.parseDouble(value)
        } catch (_: NumberFormatException) {
            fallback
        }
    }

    /**
     * Strips markup tags and trims: "<col=ff9040>Drop</col> " gives "Drop", and null gives "".
     */
    @JvmStatic
    fun plainText(text: String?): String =
        if (text == null) "" else text.javaReplaceAll("<[^>]*>", "").javaTrim()

    // Finds the inventory "Drop" option, walking the menu from its last entry
    @JvmStatic
    fun shiftDropEntry(entries: NodeCollection?): MiniMenuEntry? {
        // The Drop text is taken from the localized table for the current language.
        val drop = LocalizedText.inventoryDropOption.get(ClientState.language)
        // Starts at the entry before tail and walks backwards, stopping at null or on reaching
        // tail again.
        var node: Node<*>? = entries!!.tail.previous
        while (node != null && node !== entries.tail) {
            if (node is MiniMenuEntry) {
                val entry = node
                // Matches only click types 57 and 1007 whose param1 has 149 in its high 16 bits,
                // such as (149 shl 16) or 5, and whose tag-stripped option equals Drop in any
                // case.
                if ((entry.clickType == 57 || entry.clickType == 1007) && entry.param1 ushr 16 == INVENTORY
                        && drop!!.equals(plainText(entry.opBase), ignoreCase = true)) {
                    return entry
                }
            }
            node = node.previous
        }
        return null
    }

    /**
     * With DEBUG on, id 42 gives " <col=00ff00>(</col>42<col=00ff00>)</col>".
     */
    @JvmStatic
    fun debugSuffix(id: Int): String =
        if (DEBUG) " <col=00ff00>(</col>$id<col=00ff00>)</col>" else ""

    /**
     * Same as above with the component appended: id 42 and component 3 show as "42 - 3".
     */
    @JvmStatic
    fun debugSuffix(id: Int, component: Int): String =
        if (DEBUG) " <col=00ff00>(</col>$id - $component<col=00ff00>)</col>" else ""

    /**
     * Same as above with coordinates and level: "42 - x, y, level".
     */
    @JvmStatic
    fun debugSuffix(id: Int, x: Int, y: Int, level: Int): String =
        if (DEBUG) " <col=00ff00>(</col>$id - $x, $y, $level<col=00ff00>)</col>" else ""

    const val ZOOM_STEP = 15

    @JvmField var zoomOffset = 0

    @JvmField var overGameScreen = false

    @JvmField var wheelDelta = 0

    private val ENTITY_CUT = 1024
}
