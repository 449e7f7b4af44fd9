/*
 * Turns slot key presses into power casts for the local player in free combat. press records one
 * held slot. cycle turns a hold into aiming once it outlasts HOLD_MS, or at once when the
 * hold-to-aim varbit is set, and redraws a ground outline while aiming. release fires the slot.
 * fire builds an Aim and sends it, then plays the power locally as a prediction if lock, cooldown
 * and special energy allow. echoed and refused handle server replies, sharing
 * PowerPlayer.predictedPower and the cooldownUntil map with fire. cycle also advances PowerRemote,
 * PowerPlayer, PowerVfx and VfxDecorators.
 */
package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.PlayerReactions
import com.allabex.game.runetek5.enemy.decal.EnemyDecals
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.movement.combat.StrikeFeedback
import com.allabex.game.runetek5.movement.combat.powers.fx.VfxDecorators
import com.allabex.game.runetek5.vardomain.VarProviders

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

object PowerInput {
    @JvmField
    var enabled: Boolean = java.lang.Boolean.parseBoolean(System.getProperty("obnoria.godpowers", "true"))

    @JvmField
    var sender: (Int, Int, Int, Int, Int) -> Boolean = FreeCombatNet::sendPower

    @JvmField
    var ready: () -> Boolean = { FreeCombatNet.acknowledged() }

    @JvmField
    var lastSeq: () -> Int = { FreeCombatNet.lastSentSeq }

    @JvmField
    var results: () -> Boolean = { FreeCombatNet.serverSendsResults() }

    /**
     * sinceMs is the wall-clock press time compared against HOLD_MS. decal is the outline this
     * hold currently has on screen, which clearOutline removes.
     */
    private class Held(
        val slot: Int,
        val sinceMs: Long,
        var aiming: Boolean,
        var decal: EnemyDecals.Live? = null,
    )

    private var held: Held? = null

    @JvmField
    var nextYaw: Int? = null

    /**
     * Keyed by power.base, valued in wall-clock ms. It only gates local prediction in predicts;
     * sending is not blocked by it.
     */
    private val cooldownUntil = HashMap<Int, Long>()

    /**
     * Registers the first entry of hitsMs with StrikeFeedback only when that list is non-empty,
     * seq is non-negative and the server sends results. Returns whether it registered.
     */
    fun registerReveal(power: PowerTable.Power?, seq: Int, nowMs: Long): Boolean =
        if (power != null && power.hitsMs.isNotEmpty() && seq >= 0 && results()) {
            StrikeFeedback.registerReveal(seq, nowMs, power.hitsMs.first(), 1)
            true
        } else false

    /**
     * yaw is in TURN units (0..16383). target is an NPC playerIndex+1, or 0 for none. endDx/endDy
     * are world-unit offsets from the origin, 512 per tile, and stay 0 unless the shape has a
     * range.
     */
    class Aim(
        @JvmField val yaw: Int,
        @JvmField val target: Int,
        @JvmField val endDx: Int,
        @JvmField val endDy: Int,
        @JvmField val originX: Int,
        @JvmField val originY: Int,
    )

    @JvmStatic
    fun press(slot: Int): Boolean {
        if (!enabled || slot !in 1..3) return false
        val me = PlayerUpdate.MY_PLAYER ?: return false
        if (!CombatController.freeMode(me, KeyboardMovement.enabled)) return false
        if (!ready()) return false
        if (held?.slot == slot) return true
        held = Held(slot, System.currentTimeMillis(), holdToAim())
        return true
    }

    @JvmStatic
    fun release(slot: Int) {
        val h = held ?: return
        if (h.slot != slot) return
        // The outline and hold are dropped before firing, so a failed fire leaves nothing behind.
        clearOutline(h)
        held = null
        fire(slot)
    }

    @JvmStatic
    fun cancelAim(): Boolean {
        val h = held ?: return false
        clearOutline(h)
        held = null
        return true
    }

    @JvmStatic
    fun aiming(): Boolean = held?.aiming == true

    private fun holdToAim(): Boolean = VarProviders.PLAYER_VAR_PROVIDER.getVarBitValue(HOLD_AIM_VARBIT) == 1

    @JvmStatic
    fun fire(slot: Int): Boolean {
        val me = PlayerUpdate.MY_PLAYER ?: return false
        if (!ready()) return false
        val power = slotPower(slot)
        val a = aim(me, power)
        if (!sender(slot, a.yaw, a.target, a.endDx, a.endDy)) return false

        // lastSeq is read after sender, so it refers to the sequence just sent.
        registerReveal(power, lastSeq(), FreeCombatNet.clockMs())

        // Cooldown and lock stamps are set only if the local play succeeds. For example,
        // cooldownSeconds 30 puts the base's ready time at predictedAtMs + 30000.
        if (power != null && predicts(power)) {
            val body = PowerPlayer.bodyFor(me, power)
            if (body != null && PowerPlayer.play(me, power.id, body, a.yaw, 0.0)) {
                PowerPlayer.predictedPower = power.id
                PowerPlayer.predictedAtMs = System.currentTimeMillis()
                PowerPlayer.lockUntilMs = PowerPlayer.predictedAtMs + power.lockMs

                cooldownUntil[power.base] = PowerPlayer.predictedAtMs + power.cooldownSeconds * 1000L

                PowerVfx.cast(PowerVfx.Cast(PlayerUpdate.myPlayerIndex, power, me.plane.toInt(), a.originX, a.originY,
                    a.yaw, a.originX + a.endDx, a.originY + a.endDy, System.currentTimeMillis()))
            }
        }
        // True once sent, whether or not a prediction ran.
        return true
    }

    fun echoed(powerId: Int, action: Int, yaw: Int, originX: Int, originY: Int, aimX: Int, aimY: Int, ageMs: Int) {
        val me = PlayerUpdate.MY_PLAYER ?: return
        val now = System.currentTimeMillis()
        val power = PowerTable.get(powerId)

        // Capsule dashes last 60 ms per tile along the longer axis, with a minimum of 120 ms. A
        // 1536-unit move gives 3 tiles and 180 ms; a 512-unit move gives 60 ms, raised to 120.
        // This runs even for echoes of our own casts.
        if (action != 0 && power?.shape?.kind == "CAPSULE" && (aimX != originX || aimY != originY)) {
            val tiles = maxOf(abs(aimX - originX), abs(aimY - originY)) / 512.0
            PlayerReactions.self.apply(4, (tiles * DASH_MS_PER_TILE).roundToInt().coerceAtLeast(DASH_MIN_MS),
                originX, originY, aimX, aimY, now)
        }

        // Echo of a cast we already predicted and played locally.
        val byUs = action != 0 && PowerPlayer.predictedPower == powerId && now - PowerPlayer.predictedAtMs < ECHO_WINDOW_MS
        // An echo of the same id within 1500 ms of our prediction is swallowed once. Resetting
        // predictedPower lets a later echo play normally.
        if (byUs) {
            PowerPlayer.predictedPower = 0
            return
        }
        if (action != 0) {
            PowerPlayer.playAction(me, powerId, action, yaw, 0.0)
            if (power != null) PowerPlayer.lockUntilMs = now + power.lockMs
        }
        if (power == null) return
        if (action != 0) cooldownUntil[power.base] = now + power.cooldownSeconds * 1000L

        // The start time is backdated by ageMs so effects line up with the server's timing. Action
        // 0 sets no cooldown or animation: MARKS shapes cast and other shapes blink.
        val cast = PowerVfx.Cast(PlayerUpdate.myPlayerIndex, power, me.plane.toInt(), originX, originY, yaw,
            aimX, aimY, now - ageMs)
        when {
            action == 0 && power.shape?.kind == "MARKS" -> PowerVfx.cast(cast)
            action == 0 -> PowerVfx.blink(cast)
            else -> PowerVfx.cast(cast)
        }
    }

    fun refused(powerId: Int, reason: Int) {
        // Local animation and VFX stop for every refusal. Only reason 2 also drops the local
        // cooldown entry.
        PowerPlayer.stopLocal()
        PowerVfx.cancel(PlayerUpdate.myPlayerIndex)
        if (reason != 2) return
        val power = PowerTable.get(powerId) ?: return
        cooldownUntil.remove(power.base)
    }

    @JvmStatic
    fun cycle(seconds: Double) {
        held?.let { h ->
            val me = PlayerUpdate.MY_PLAYER
            // A missing player or leaving free mode cancels the hold. Once aiming is set it stays
            // set, so the outline is redrawn on every call.
            if (me == null || !CombatController.freeMode(me, KeyboardMovement.enabled)) {
                cancelAim()
            } else if (h.aiming || System.currentTimeMillis() - h.sinceMs >= HOLD_MS) {
                h.aiming = true
                outline(me, h)
            }
        }
        PowerRemote.cycle()
        PowerPlayer.cycle(seconds)
        PowerVfx.cycle()
        VfxDecorators.cycle()
    }

    fun clear() {
        held = null
        cooldownUntil.clear()
        PowerPlayer.clear()
        PowerRemote.clear()
        PowerVfx.clear()
    }

    /**
     * For example, slot 2 reads SLOT_VARP+1. A value of 0x123 gives kind 3 (ultimate) and
     * reference 0x12 = 18. Only kinds 2 and 3 yield a power; kind 1 is excluded.
     */
    fun slotPower(slot: Int): PowerTable.Power? {
        // Slot varp: low bits hold the slot kind, the power reference sits above them.
        val v = VarProviders.PLAYER_VAR_PROVIDER.getVarValue(SLOT_VARP + slot - 1)
        val kind = v and KIND_MASK
        if (kind !in KIND_SPECIAL..KIND_ULTIMATE || kind == KIND_SPECIAL) return null
        return PowerTable.get(v ushr REF_SHIFT and REF_MASK)
    }

    private fun predicts(power: PowerTable.Power): Boolean {
        val now = System.currentTimeMillis()
        if (PowerPlayer.locked()) return false
        val readyAt = cooldownUntil[power.base] ?: 0L
        if (readyAt > now) return false
        // The varp is divided by 10 before comparing with cost, so 550 allows costs up to 55.
        val spec = VarProviders.PLAYER_VAR_PROVIDER.getVarValue(SPEC_VARP) / 10
        return spec >= power.cost
    }

    fun aim(me: PlayerEntity, power: PowerTable.Power?): Aim {
        val base = Resource.mapRegion?.baseCoordinates
        val pos = me.absolutePosition.coords
        // The origin is in absolute world units: region base tile times 512, plus the local x or
        // z.
        val originX = (base?.x ?: 0) * TILE + pos.x.toInt()
        val originY = (base?.y ?: 0) * TILE + pos.z.toInt()
        val yaw = Math.floorMod(aimYaw(me).roundToInt(), TURN)
        val shape = power?.shape
        // Reach gets one extra tile. A shape with none of range, length or reach falls back to 3
        // tiles, as does a null shape.
        val rangeTiles = when {
            shape == null -> MELEE_SOFT_TILES
            shape.range > 0 -> shape.range
            shape.length > 0 -> shape.length
            shape.reach > 0 -> shape.reach + 1
            else -> MELEE_SOFT_TILES
        }
        val npc = softTarget(me, yaw, rangeTiles)
        var endDx = 0
        var endDy = 0
        if (shape != null && shape.range > 0) {
            if (npc != null) {
                val np = npc.absolutePosition.coords
                endDx = (base?.x ?: 0) * TILE + np.x.toInt() - originX
                endDy = (base?.y ?: 0) * TILE + np.z.toInt() - originY
            } else {
                // Yaw 0 maps to angle π, giving sin 0 and cos -1. With range 5 the endpoint is (0,
                // -2560).
                val angle = yaw * 2.0 * PI / TURN + PI
                val len = shape.range * TILE
                endDx = (sin(angle) * len).roundToInt()
                endDy = (cos(angle) * len).roundToInt()
            }
        }
        // Adding one to playerIndex keeps 0 free to mean no target.
        return Aim(yaw, npc?.let { it.playerIndex + 1 } ?: 0, endDx, endDy, originX, originY)
    }

    private var groundX = 0
    private var groundZ = 0
    /**
     * Int.MIN_VALUE means no hover has been recorded; aimYaw subtracts it as Long, so the test
     * never passes and nothing overflows.
     */
    private var groundCycle = Int.MIN_VALUE

    @JvmStatic
    fun hovered(x: Int, z: Int) {
        groundX = x
        groundZ = z
        groundCycle = Client.cycles
    }

    private val HOVER_CYCLES = 2

    private val MIN_HOVER_UNITS = 96.0

    /**
     * Yaw comes from the first source available, in this order: nextYaw, camera yaw while looking,
     * a hover point recorded within HOVER_CYCLES and at least 96 units away, then the player's
     * facing.
     */
    private fun aimYaw(me: PlayerEntity): Double {
        nextYaw?.let { return it.toDouble() }
        if (CombatController.looking()) return CombatController.cameraYaw()
        if (Client.cycles.toLong() - groundCycle <= HOVER_CYCLES) {
            val pos = me.absolutePosition.coords
            val dx = groundX - pos.x
            val dz = groundZ - pos.z
            if (hypot(dx, dz) >= MIN_HOVER_UNITS) return CombatController.yawToward(dx.toDouble(), dz.toDouble())
        }
        return me.yaw.rotation.toDouble()
    }

    fun softTarget(me: PlayerEntity, yaw: Int, tiles: Int): NpcEntity? {
        val pos = me.absolutePosition.coords
        val angle = yaw * 2.0 * PI / TURN + PI
        val fx = sin(angle)
        val fz = cos(angle)
        var best: NpcEntity? = null
        var bestScore = Double.MAX_VALUE
        for (i in 0 until Client.npcCount) {
            val npc = Client.NPC_ARRAY[i]?.value as? NpcEntity ?: continue
            val def = npc.definitions ?: continue
            if (def.combatLevel <= 0 || npc.plane != me.plane) continue
            val c = npc.absolutePosition.coords
            val dx = c.x - pos.x
            val dz = c.z - pos.z
            val distance = hypot(dx, dz)
            // The reach is widened by half a tile per unit of NPC size.
            if (distance > tiles * TILE + HALF_TILE * npc.size) continue
            // Under one unit the direction is undefined, so the NPC counts as dead ahead.
            val off = if (distance < 1.0) 0.0
                else Math.toDegrees(acos(((dx * fx + dz * fz) / distance).coerceIn(-1.0, 1.0)))
            if (off > SOFT_HALF_ARC) continue
            // Each 60° off-axis costs as much as one tile of distance. An NPC 1000 units away and
            // 30° off scores 1000 + 256 = 1256.
            val score = distance + off * TILE / SOFT_HALF_ARC
            if (score < bestScore) {
                bestScore = score
                best = npc
            }
        }
        return best
    }

    /**
     * The outline decal expires 60 ms after each draw, so it lapses once cycle stops redrawing it.
     */
    private val AIM_REFRESH_MS = 60L

    private fun outline(me: PlayerEntity, h: Held) {
        val power = slotPower(h.slot) ?: return
        val a = aim(me, power)
        val nowMs = System.currentTimeMillis()

        val colours = PowerTable.colours(power)
        val cast = PowerVfx.Cast(PlayerUpdate.myPlayerIndex, power, me.plane.toInt(), a.originX, a.originY,
            a.yaw, a.originX + a.endDx, a.originY + a.endDy, nowMs)

        clearOutline(h)
        // Only the first shape of the cast is outlined. The old decal is already removed even when
        // no shape exists.
        val shape = PowerVfx.shapes(cast).firstOrNull() ?: return
        val live = EnemyDecals.Live(shape, cast.plane, nowMs - 1L, longArrayOf(nowMs + AIM_REFRESH_MS),
            0, 0, 0, 1.0, colours[0], colours[1], -2, true)
        h.decal = live
        EnemyDecals.addPower(live)
    }

    private fun clearOutline(h: Held) {
        h.decal?.let { EnemyDecals.remove(it) }
        h.decal = null
    }

    private const val SLOT_VARP = 2723

    private const val SPEC_VARP = 300

    /**
     * A slot released before this many ms fires without ever drawing an outline.
     */
    const val HOLD_MS = 200L

    private const val HOLD_AIM_VARBIT = 11831

    private const val REF_SHIFT = 4

    private const val REF_MASK = 0xffff

    private const val KIND_MASK = 15

    private const val KIND_SPECIAL = 1

    private const val KIND_ULTIMATE = 3

    private const val TILE = 512

    private const val HALF_TILE = 256

    private const val TURN = 16384

    private const val SOFT_HALF_ARC = 60.0

    private const val MELEE_SOFT_TILES = 3

    private const val ECHO_WINDOW_MS = 1_500L

    private const val DASH_MS_PER_TILE = 60.0

    private const val DASH_MIN_MS = 120
}
