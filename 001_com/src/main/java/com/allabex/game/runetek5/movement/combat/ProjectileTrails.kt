package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberField
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons
import com.allabex.game.runetek5.movement.combat.powers.PowerVfx
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.hypot

/**
 * Continuous flight FX while a projectile is in the air: bow and crossbow shots get a ribbon streak,
 * ordinary spells an ember trail.
 *
 * Flags:
 * - -Ddarkan.combat.trails=false disables both.
 */
object ProjectileTrails {
    const val MAX_TRAILS = 4
    // Concurrent arrow/bolt streaks.
    const val MAX_STREAKS = 6
    // Owner id shared by every streak, so clear() can cancel them all at once.
    const val STREAK_OWNER = 7_995_393
    const val MAX_FIELD_EMITTERS = 32
    // Power-spell graphics have their own VFX and get neither trails nor streaks.
    private val POWER_VFX = 3256..3299
    private const val HALF_BOX = 18f
    private const val RATE = 70f
    private const val LIFE = 0.22f
    private const val SIZE = 0.75f
    private const val DRAG = 2.5f
    private const val BACK_SHARE = 0.35f
    private const val CYCLES_PER_SECOND = 50f
    @JvmField var enabled: Boolean = java.lang.Boolean.parseBoolean(System.getProperty("obnoria.combat.trails", "true"))

    private class Trail(val projectile: Projectile, val effect: Int, val land: Int) {
        var emitter: EmberEmitter? = null
    }

    private val trails = ArrayList<Trail>()

    /** Look of a streak: ribbon width, how long it lingers in milliseconds, and core/edge colours. */
    class StreakLook(@JvmField val width: Float, @JvmField val persistMs: Int, @JvmField val core: Int, @JvmField val edge: Int)

    @JvmField
    val ARROW: StreakLook = StreakLook(7.0f, 90, 0xE2D8C4, 0x46505E)
    @JvmField
    val BOLT: StreakLook = StreakLook(6.0f, 70, 0xD6E4F2, 0x3A4E6C)

    /** Streak look for a shot; null when disabled, for power-spell graphics, or for other kinds. */
    @JvmStatic
    fun streakLook(kind: ShotFlight.Kind, gfxId: Int): StreakLook? {
        if (!enabled || gfxId in POWER_VFX) return null
        return when (kind) {
            ShotFlight.Kind.BOW -> ARROW
            ShotFlight.Kind.CROSSBOW -> BOLT
            else -> null
        }
    }

    private const val MS_PER_CYCLE = 20
    private const val STREAK_SLACK_MS = 60
    /** End times of live streaks; expired ones are dropped on the next slot request. */
    private val streakEnds = ArrayList<Long>()

    /** Reserves a streak slot until [untilMs]; false when all slots are taken. */
    internal fun takeStreakSlot(nowMs: Long, untilMs: Long): Boolean {
        // Stale end times are pruned here rather than by a timer, so liveStreaks can overcount
        // until the next request.
        streakEnds.removeAll { it <= nowMs }
        if (streakEnds.size >= MAX_STREAKS) return false
        streakEnds.add(untilMs)
        return true
    }

    /**
     * True while the projectile hasn't been dropped and neither its landing cycle nor its
     * disappear cycle has passed.
     */
    internal fun flying(dropped: Boolean, cycle: Int, land: Int, disappear: Int) = !dropped && cycle <= land && cycle <= disappear

    @JvmStatic
    fun arrow(projectile: Projectile, kind: ShotFlight.Kind, land: Int) {
        val look = streakLook(kind, projectile.gfxId) ?: return

        // Cycles left until landing, at least one, at 20 ms each plus slack; e.g. landing 10
        // cycles ahead gives 10*20+60 = 260 ms.
        val flightMs = (land - Client.cycles).coerceAtLeast(1) * MS_PER_CYCLE + STREAK_SLACK_MS
        val now = System.currentTimeMillis()
        // The slot is held through the linger time too, so a fading streak still counts against
        // MAX_STREAKS.
        if (!takeStreakSlot(now, now + flightMs + look.persistMs)) return

        // Follows the live projectile while it is still in flight.
        val head = VfxRibbons.Anchor { out ->
            if (!flying(projectile.dropped, Client.cycles, land, projectile.cyclesUntilDisappear)) return@Anchor false
            val c = projectile.absolutePosition.coords
            out[0] = c.x
            out[1] = c.y
            out[2] = c.z
            true
        }
        val t0 = System.nanoTime()
        val queued = VfxRibbons.streak(STREAK_OWNER, head, flightMs, look.persistMs, look.width, look.core, look.edge, 0f, false)
        // The slot was added last by takeStreakSlot just above, so removing the final entry
        // returns it when the ribbon is not queued.
        if (!queued) streakEnds.removeAt(streakEnds.size - 1)

        if (HeldProjectiles.TRACE) HeldProjectiles.trace(
            "streak gfx=${projectile.gfxId} kind=$kind flightMs=$flightMs live=${liveStreaks(now)} " +
                "queued=$queued callUs=${(System.nanoTime() - t0) / 1000}",
        )
    }

    internal fun liveStreaks(nowMs: Long) = streakEnds.count { it > nowMs }

    /** Ember effect for a combat element; unknown or missing elements use the air effect. */
    @JvmStatic
    fun effectFor(element: String?) = when (element) {
        "fire" -> 0
        "water" -> 11
        "earth" -> 5
        "air" -> 1
        else -> 1
    }

    @JvmStatic
    fun spell(projectile: Projectile, element: String?, land: Int) {
        if (!enabled || projectile.gfxId in POWER_VFX) return
        if (trails.size >= MAX_TRAILS) return
        // A new trail is refused when the shared field is already full, leaving room for other
        // emitters.
        if (EmberField.emitters.size >= MAX_FIELD_EMITTERS) return
        trails.add(Trail(projectile, effectFor(element), land))
    }

    @JvmStatic
    fun cycle() {
        // Resetting here keeps the idle gap from being added as one large step when trails resume.
        if (trails.isEmpty()) { clockNanos = 0; return }
        advanceClock()

        val each = trails.iterator()
        while (each.hasNext()) {
            val t = each.next()
            val p = t.projectile
            // Every emitter is rebuilt each cycle around the current position, so last cycle's one
            // is always removed first.
            t.emitter?.let(EmberField.emitters::remove)
            t.emitter = null
            if (p.dropped || Client.cycles > t.land || Client.cycles > p.cyclesUntilDisappear) { each.remove(); continue }
            // Launched-but-held or not yet launched projectiles stay tracked but emit nothing this
            // cycle.
            if (!p.launched || p.held) continue
            val c = p.absolutePosition.coords
            // Clamped to 1 so a stationary shot still gets a size factor; e.g. speed 50 gives
            // 0.75*(0.8+0.1) = 0.675.
            val speed = hypot(p.stepX, p.stepZ).toFloat().coerceAtLeast(1f) // per flight cycle (~50/sec)
            // Embers are thrown backwards along the flight step, scaled to BACK_SHARE of a second's travel.
            val back = -BACK_SHARE * CYCLES_PER_SECOND
            val emitter = EmberEmitter(
                (c.x - HALF_BOX), (c.y - HALF_BOX), (c.z - HALF_BOX), (c.x + HALF_BOX), (c.y + HALF_BOX), (c.z + HALF_BOX),
                /*anchored*/ false, RATE, LIFE, 0f, 0f,
                (p.stepX * back).toFloat(), (p.verticalSpeed * back).toFloat(), (p.stepZ * back).toFloat(),
                DRAG, /*emis*/ 0f, /*omni*/ false,
                // Faster shots get slightly larger embers.
                SIZE * (0.8f + 0.2f * (speed / 100f).coerceAtMost(1f)), t.effect,
            )
            // The field may have filled since spell() checked, in which case the trail skips
            // emitting this cycle.
            if (EmberField.emitters.size < MAX_FIELD_EMITTERS) {
                EmberField.emitters.add(emitter)
                t.emitter = emitter
            }
        }
    }

    /**
     * Drives the shared ember field clock, but only while every emitter in the field is one of
     * ours or a power VFX's, and at least one is ours.
     */
    private fun advanceClock() {
        val nanos = System.nanoTime()
        val ours = trails.mapNotNullTo(HashSet()) { it.emitter }
        // Advancing the shared clock while a foreign emitter is present would change its timing,
        // so the clock is only moved when every emitter is ours or a power VFX's.
        val drivable = EmberField.emitters.all { it in ours || PowerVfx.owns(it) } && ours.isNotEmpty()
        // A zero timestamp means no previous sample, so the first cycle only records time and adds
        // no jump.
        if (clockNanos != 0L && drivable) {
            EmberField.now += (nanos - clockNanos) / 1_000_000_000.0
        }
        clockNanos = nanos
    }

    /** The previous particle-clock timestamp; 0 while no flight trail is running. */
    private var clockNanos: Long = 0L

    fun clear() {
        for (t in trails) t.emitter?.let(EmberField.emitters::remove)
        trails.clear()
        // Cancelling by the shared owner stops every streak at once; skipped when none were
        // reserved.
        if (streakEnds.isNotEmpty()) VfxRibbons.cancel(STREAK_OWNER)
        streakEnds.clear()
        clockNanos = 0
    }

    /** How many spell projectiles are currently trailed. */
    val active: Int get() = trails.size
}
