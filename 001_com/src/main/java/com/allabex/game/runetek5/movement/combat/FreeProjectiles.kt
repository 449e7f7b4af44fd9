package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.sin

/**
 * Client-side prediction of the local player's projectiles. A server-sent profile describes the
 * shot of the wielded weapon; predicted shots are held and later reconciled with the server's echo.
 */
object FreeProjectiles {
    private var profile: Profile? = null

    /** Predicted shots awaiting the server's echo of the same projectile, matched by graphic. */
    private val echoes = ProjectileEchoes()

    /** Whether the shot tables have been loaded in the background (see [warmTables]). */
    private var warmed = false

    init {
        // Held shots ask for their spec at the moment they need it, so a profile or spell change
        // made while a shot is held is picked up.
        HeldProjectiles.currentSpec = { specFor(it, autocastValue()) }
    }

    fun receive(message: FreeCombatNet.Incoming) {
        profile = Profile(
            message.action,
            message.yaw,
            message.target,
            message.tileX - 1,
            message.dx,
            message.dy,
            message.endDx,
            message.endDy,
            message.extra,
        )
        // Confirms the server's spell selection for this weapon; 0 when the profile is not magic.
        CombatSpellSelection.confirm(
            if (message.extra and 2 != 0) message.target else 0,
            message.tileX - 1,
        )
        FreeCombatNet.trace(
            "projectile profile graphic=${message.action} weapon=${message.tileX - 1} " +
                "spell=${message.target} ready=${message.extra and 1 != 0}",
        )
        warmTables()
    }

    /** Loads the shot muzzle and spell tables once, on a low-priority daemon thread. */
    private fun warmTables() {
        // Only the first profile starts the loader thread; later profiles never load the tables
        // again.
        if (warmed) return
        warmed = true
        thread(name = "shot-tables", isDaemon = true, priority = Thread.MIN_PRIORITY, start = true) {
            ShotMuzzles.warm()
            SpellTable.warm()
        }
    }

    fun attackStarted(player: PlayerEntity, yaw: Double, releaseSeconds: Double, seq: Int = -1) {
        if (!FreeCombatNet.predictsProjectiles() || releaseSeconds.isNaN()) return
        val spec = specFor(player, autocastValue()) ?: return
        val region = Resource.mapRegion ?: return
        if (region.scene == null) return
        val due = Client.cycles + releaseCycles(releaseSeconds)
        // The prediction is registered before `begin` so a shot launched synchronously finds its token.
        val token = echoes.expect(spec.graphic, FreeCombatNet.clockMs().toLong())
        val shot = HeldProjectiles.begin(player, spec, yaw, due, seq) { launched ->
            if (launched) echoes.launched(token) else echoes.cancel(token)
        }
        // No shot was held, so the registered prediction is withdrawn and an echo for it is not
        // suppressed.
        if (shot == null) {
            echoes.cancel(token)
        } else {
            echoes.held(token)
            FreeCombatNet.trace("predict held graphic=${spec.graphic} seq=$seq release=${due - Client.cycles} cycles")
        }
    }

    /**
     * The shot for the current profile, or for the [selected] spell config when it differs from the
     * profile's own selection.
     */
    private fun specFor(player: PlayerEntity, selected: Int): HeldProjectiles.Spec? {
        val current = profile ?: return null
        val eq = WeaponFamily.equipment(player.playerAppearance)
        // A profile belongs to one weapon; while another weapon is wielded nothing is predicted.
        if (eq.weapon != current.weapon) return null
        var kind = current.graphic
        var magic = current.flags and 2 != 0
        var range = current.range
        // With a spell selected that the profile does not describe, the readiness flag and the
        // 0xFFFF graphic test below do not apply.
        if (!matchesSelection(current.flags, current.spell, selected)) {
            // Fall back to the selected spell's own projectile; spells without one fire nothing.
            val spell = SpellTable.spell(selected) ?: return null
            if (selected <= 0 || spell.projectile < 0) return null
            kind = spell.projectile
            magic = true
            // Spell shots use a fixed range of 10 tiles.
            range = 10
            FreeCombatNet.trace("predict from the spell table config=$selected graphic=$kind (profile spell=${current.spell})")
        } else if (current.flags and 1 == 0 || current.graphic == 0xFFFF) {
            // The profile must be marked ready and carry a graphic (0xFFFF means none).
            return null
        }
        // Range is clamped to 1..16 tiles of 512 units; non-magic shots reach half a tile further,
        // and the lead always includes that half tile.
        val cells = range.coerceIn(1, 16) * 512.0
        val reach = cells + if (magic) 0.0 else HALF_TILE
        return HeldProjectiles.Spec(
            graphic = kind,
            magic = magic,
            weapon = current.weapon,
            reach,
            cells + HALF_TILE,
            startHeight = quantizedHeight(current.startHeight),
            ShotFlight.kindOf(WeaponFamily.familyOf(eq), magic),
            // Only magic shots carry the selected spell's element.
            element = if (magic) SpellTable.spell(selected)?.element else null,
        )
    }

    fun cycle() {
        HeldProjectiles.cycle()
    }

    /** Whether an incoming projectile from the local player matches a predicted shot and should be dropped. */
    @JvmStatic
    fun suppresses(source: Int, graphic: Int): Boolean {
        // Only projectiles sourced from the local player count; player sources are encoded as the
        // negated index plus one.
        if (!FreeCombatNet.predictsProjectiles() || source != -(PlayerUpdate.myPlayerIndex + 1)) return false
        val echo = echoes.consume(graphic, FreeCombatNet.clockMs().toLong()) ?: return false
        FreeCombatNet.trace("predict reconciled graphic=$graphic source=$source launched=${echo.launched} held=${echo.held}")
        // An echo that was cancelled is still consumed here but does not suppress the server's
        // projectile.
        return echo.launched || echo.held
    }

    /**
     * The attackable NPC on the player's plane that a shot along [yaw] would reach within
     * [rangeUnits].
     */
    fun aimedNpc(player: PlayerEntity, yaw: Double, rangeUnits: Double, assistRank: Double = rangeUnits): NpcEntity? =
        aimedAmong(
            bodies = (0 until Client.npcCount).mapNotNull { CombatImpact.attackable(it)?.takeIf { n -> n.plane == player.plane } },
            fromX = player.absolutePosition.coords.x,
            fromZ = player.absolutePosition.coords.z,
            yaw = yaw,
            rangeUnits = rangeUnits,
            assistRank = assistRank,
            x = { it.absolutePosition.coords.x },
            z = { it.absolutePosition.coords.z },
            size = { it.size },
        )

    /**
     * The trajectory test behind [aimedNpc]. A body the shot's axis passes through ranks by its
     * distance along the axis; other bodies within the assist cone rank by [assistRank] plus their
     * angular offset. The lowest rank wins.
     */
    internal fun <T> aimedAmong(
        bodies: Iterable<T>,
        fromX: Float,
        fromZ: Float,
        yaw: Double,
        rangeUnits: Double,
        assistRank: Double,
        x: (T) -> Float,
        z: (T) -> Float,
        size: (T) -> Int,
    ): T? {
        // Yaw runs 0..16383 for a full turn, so 4096 is a quarter turn; a yaw of 0 faces the
        // negative z axis.
        val radians = yaw * 2 * PI / 16384.0
        val fx = -sin(radians)
        val fz = -kotlin.math.cos(radians)
        var best = Double.MAX_VALUE
        var aimed: T? = null
        for (body in bodies) {
            val dx = x(body) - fromX
            val dz = z(body) - fromZ
            val along = dx * fx + dz * fz
            // Example: a size-1 NPC gets 256 - 40 + 48 = 264 units of radius.
            val radius = size(body) * HALF_TILE - BODY_INSET + PROJECTILE_RADIUS
            // Bodies behind the shooter or past the range plus their own radius are skipped; a
            // body exactly at the origin has along 0 and never ranks.
            if (along <= 0.0 || along > rangeUnits + radius) continue
            val across = abs(dx * fz - dz * fx)
            // Angular offset from the body's edge rather than its centre, so a body the axis
            // already touches gets 0 degrees.
            val off = Math.toDegrees(atan2((across - radius).coerceAtLeast(0.0), along))
            if (off > AIM_ASSIST_DEGREES) continue
            // A hit through the body ranks by distance alone, while an assisted body ranks at
            // least assistRank, so any body the axis passes through within assistRank beats every
            // assisted one.
            val score = if (across <= radius) along else assistRank + off
            if (score < best) {
                best = score
                aimed = body
            }
        }
        return aimed
    }

    /**
     * Release time is clamped to 0..2 seconds and counted in 20 ms cycles, rounding up; 0.05 s
     * gives 3 cycles and anything over 2 s gives 100.
     */
    internal fun releaseCycles(seconds: Double): Int =
        ceil(seconds.coerceIn(0.0, 2.0) / 0.02).toInt()

    /** Quarters the height, dropping the remainder, and rescales it by 16. */
    internal fun quantizedHeight(height: Int): Int = height / 4 * 16

    /**
     * Whether the profile's shot is the selected one: both non-magic, or both magic with the same
     * spell.
     */
    internal fun matchesSelection(flags: Int, spell: Int, selectedSpell: Int): Boolean {
        val magic = flags and 2 != 0
        // A selected spell of 0 or less means no spell, so a magic profile never matches it.
        return magic == (selectedSpell > 0) && (!magic || spell == selectedSpell)
    }

    /**
     * Profile, pending echoes and held shots are reset together so no echo can outlive its
     * profile.
     */
    fun clear() {
        profile = null
        echoes.clear()
        HeldProjectiles.clear()
    }

    /** Drops every held shot. */
    fun cancelQueued() = HeldProjectiles.dropAll()

    private data class Profile(
        val graphic: Int,
        val yaw: Int,
        val spell: Int,
        val weapon: Int,
        val startHeight: Int,
        val endHeight: Int,
        val speed: Int,
        val range: Int,
        val flags: Int,
    )

    private const val HALF_TILE = 256.0 // half a tile in scene units
    private const val BODY_INSET = 40.0
    private const val PROJECTILE_RADIUS = 48.0
    private const val AIM_ASSIST_DEGREES = 8.0
}
