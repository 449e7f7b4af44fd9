package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.EntityHitbarDisplayDetails
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Strike reach: a cone in front of the player. A swing that touches nothing is a miss.
 * Distances are client units, 256 to a tile.
 */
internal object CombatImpact {

    /** Brief freeze on a connecting hit; turned off with the `obnoria.combat.hitstop` property. */
    @JvmField
    var hitStop: Boolean =
        java.lang.Boolean.parseBoolean(java.lang.System.getProperty("obnoria.combat.hitstop", "true"))

    @JvmField
    var shake: Boolean =
        java.lang.Boolean.parseBoolean(java.lang.System.getProperty("obnoria.combat.shake", "true"))

    /** Freeze length on a normal connecting hit, seconds. */
    const val HIT_STOP_SECONDS = 0.06

    /** A heavy hit freezes a touch longer. */
    const val HEAVY_HIT_STOP_SECONDS = 0.08

    /** Shake strength 0..1 on a heavy hit. */
    const val SHAKE_STRENGTH = 0.15

    /** Default reach when no weapon is taken into account. */
    const val REACH_UNITS = 450.0
    const val HALF_ARC_DEGREES = 60.0

    const val UNARMED_REACH = 360.0
    const val DAGGER_REACH = 380.0
    const val MELEE_REACH = 440.0
    const val TWO_HANDED_REACH = 520.0
    const val SPRINT_EXTRA_REACH = 80.0
    const val THRUST_HALF_ARC_DEGREES = 40.0
    const val WIDE_HALF_ARC_DEGREES = 85.0

    class Reach(@JvmField val units: Double, @JvmField val halfArcDegrees: Double)

    /** Reach for a weapon kind. Unarmed is short; a two-hander reaches furthest with the widest arc. */
    @JvmStatic fun reachFor(
        unarmed: Boolean, dagger: Boolean, twoHanded: Boolean, sprint: Boolean,
    ): Reach {
        /**
         * The literals repeat the reach constants above; change both together or the named values
         * stop describing what this returns.
         */
        val bonus = if (sprint) 80.0 else 0.0
        /**
         * Order decides overlaps: unarmed wins over everything, and a two-hander wins over a
         * dagger name.
         */
        return when {
            unarmed -> Reach(360.0 + bonus, 60.0)
            twoHanded -> Reach(520.0 + bonus, 85.0)
            dagger -> Reach(380.0 + bonus, 40.0)
            else -> Reach(440.0 + bonus, 60.0)
        }
    }

    /** Our own weapon's reach, from what we actually wear. An unreadable item name counts as no dagger. */
    fun localReach(player: PlayerEntity, sprint: Boolean): Reach {
        val equipment = WeaponFamily.equipment(player.playerAppearance)
        val unarmed = equipment.weapon == -1
        // A missing item list or a null name yields an empty name, which holds no "dagger" and
        // falls through to plain melee reach.
        val name = if (unarmed) "" else TypeLists.OBJ?.list(equipment.weapon)?.name ?: ""
        return reachFor(
            unarmed, name.contains("dagger", ignoreCase = true),
            equipment.twoHanded, sprint,
        )
    }

    /** Taken off an npc's half-tile-per-size body radius. */
    const val BODY_INSET_UNITS = 40.0
    private const val HALF_TILE = 256.0

    /**
     * Yaw units to a full circle, so 4096 is a quarter turn.
     */
    private const val TURN = 16384.0

    /** The first npc the last [touching] call found within reach. */
    @JvmField var lastTouched: NpcEntity? = null

    /** Counts the attackable npcs a swing from (x, z) facing [yaw] reaches. */
    fun touching(x: Double, z: Double, yaw: Int, reach: Reach = Reach(REACH_UNITS, HALF_ARC_DEGREES)): Int {
        var touched = 0
        // Cleared first so a swing that touches nothing leaves no stale target from the previous
        // call.
        lastTouched = null
        for (index in 0 until Client.npcCount) {
            val npc = attackable(index) ?: continue
            val at = npc.absolutePosition.coords
            if (touches(x, z, yaw, reach.units, reach.halfArcDegrees, at.x.toDouble(), at.z.toDouble(), bodyRadius(npc))) {
                touched++
                if (lastTouched == null) lastTouched = npc
            }
        }
        return touched
    }

    /** Our own body radius, added to an npc's when keeping us out of it. */
    const val PLAYER_BODY_UNITS = 80.0

    /** Keeps [move] from carrying us into an attackable npc's body. */
    fun blockMove(x: Double, z: Double, move: DoubleArray) {
        // A zero move cannot enter any body, so the npc scan is skipped.
        if (move[0] == 0.0 && move[1] == 0.0) return
        for (index in 0 until Client.npcCount) {
            val npc = attackable(index) ?: continue
            val c = npc.absolutePosition.coords
            slide(x, z, move, c.x.toDouble(), c.z.toDouble(), bodyRadius(npc) + PLAYER_BODY_UNITS)
        }
    }

    /** Shortens [travel] so it stops at the first npc body it would enter. */
    fun stopTravel(x: Double, z: Double, travel: DoubleArray) {
        // Takes the smallest fraction over all npcs, so travel stops at the nearest body along the
        // path; 1.0 leaves it whole.
        var share = 1.0
        for (index in 0 until Client.npcCount) {
            val npc = attackable(index) ?: continue
            val c = npc.absolutePosition.coords
            share = min(share, travelShare(x, z, travel[0], travel[1], c.x.toDouble(), c.z.toDouble(), bodyRadius(npc) + PLAYER_BODY_UNITS))
        }
        travel[0] *= share
        travel[1] *= share
    }

    /** Stops motion at the circle's edge and slides the remainder along it. */
    fun slide(x: Double, z: Double, move: DoubleArray, cx: Double, cz: Double, reach: Double) {
        val before = hypot(x - cx, z - cz)
        val after = hypot(x + move[0] - cx, z + move[1] - cz)
        // Nothing to do when the step ends outside the circle, or, starting inside, it does not
        // end closer than it began; moving outward is never blocked.
        if (after >= min(reach, before)) return
        // Starting outside, advance to the edge; starting inside, no forward part is allowed and
        // the whole move becomes remainder.
        val share = if (before > reach) travelShare(x, z, move[0], move[1], cx, cz, reach) else 0.0
        val px = x + move[0] * share
        val pz = z + move[1] * share
        val restX = move[0] * (1 - share)
        val restZ = move[1] * (1 - share)
        move[0] = px - x
        move[1] = pz - z
        val out = hypot(px - cx, pz - cz)
        val rest = hypot(restX, restZ)
        // Guards the normal's division when standing on the centre, and skips sliding when nothing
        // is left over.
        if (out < 1e-6 || rest < 1e-6) return
        val nx = (px - cx) / out
        val nz = (pz - cz) / out
        // Negative means the remainder points into the circle.
        val inward = restX * nx + restZ * nz
        val sideX = restX - inward * nx
        val sideZ = restZ - inward * nz
        // An outward remainder is kept whole; an inward one keeps only its sideways part, scaled by how glancing it is.
        val glance = if (inward < 0) hypot(sideX, sideZ) / rest else 1.0
        move[0] += if (inward < 0) sideX * glance else restX * glance
        move[1] += if (inward < 0) sideZ * glance else restZ * glance
    }

    /** First fraction of this step that reaches the circle, or 1 when it does not enter. */
    fun travelShare(px: Double, pz: Double, tx: Double, tz: Double, cx: Double, cz: Double, reach: Double): Double {
        val fx = px - cx; val fz = pz - cz
        // Quadratic in the step fraction t: a t^2 + b t + c = 0 where distance equals reach.
        val a = tx * tx + tz * tz
        if (a == 0.0) return 1.0
        val b = 2 * (fx * tx + fz * tz)
        val c = fx * fx + fz * fz - reach * reach
        // Already inside or on the edge: blocked when heading inward, free when heading outward.
        if (c <= 0) return if (b < 0) 0.0 else 1.0
        val disc = b * b - 4 * a * c
        if (disc < 0) return 1.0
        // The smaller root is the first crossing; a root outside 0..1 means the circle is not
        // reached this step.
        val t = (-b - sqrt(disc)) / (2 * a)
        return if (t in 0.0..1.0) t else 1.0
    }

    /** The npc at [index], if something we could still hit. */
    internal fun attackable(index: Int): NpcEntity? {
        val npc = Client.NPC_ARRAY[index]?.value as? NpcEntity ?: return null
        // Whatever offers an Attack option and is still alive is a target; a prop or a corpse is not.
        val attackable = npc.definitions?.actions?.any { it.equals(ATTACK, ignoreCase = true) } == true
        return if (attackable && !dying(npc)) npc else null
    }

    /** Some hitbar's latest reading has run down to zero, so the npc is down. */
    private fun dying(npc: NpcEntity): Boolean {
        var bar = npc.entityHitbars.first
        while (bar != null) {
            var last: EntityHitbarDisplayDetails? = null
            var entry = bar.entityList.first
            // Walks to the newest entry, since only the latest reading counts.
            while (entry != null) { last = entry; entry = bar.entityList.next }
            if (last != null && last.toPercentage == 0) return true
            bar = npc.entityHitbars.next
        }
        return false
    }

    /** How big this body is, in our units. */
    private fun bodyRadius(npc: NpcEntity): Double = HALF_TILE * npc.size - BODY_INSET_UNITS

    /** Whether a body at (cx, cz) lies within [reach] and inside the arc ahead of [yaw]. */
    fun touches(
        x: Double, z: Double, yaw: Int,
        reach: Double, halfArc: Double,
        cx: Double, cz: Double, radius: Double,
    ): Boolean {
        val dx = cx - x; val dz = cz - z
        val distance = hypot(dx, dz)
        // Standing inside the body always counts, whatever the facing.
        if (distance <= radius) return true
        if (distance - radius > reach) return false
        val theta = yaw * 2 * PI / TURN
        // Yaw 0 faces negative z; the sign flips make facing point the way the model looks.
        val fx = -sin(theta); val fz = -cos(theta)
        // Clamped because rounding can push the cosine just past 1 and make acos return NaN.
        val off = Math.toDegrees(acos(((dx * fx + dz * fz) / distance).coerceIn(-1.0, 1.0)))
        // Widens the arc by the body's angular half-size, so a large npc just off to the side
        // still counts.
        val widen = Math.toDegrees(asin(minOf(1.0, radius / distance)))
        return off - widen <= halfArc
    }

    private const val ATTACK = "Attack"
}
