package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.scene.Scene
import kotlin.math.roundToInt

object ShotTrace {
    private class Followed(val projectile: Projectile, val seq: Int, val land: Int)

    private const val MAX_FOLLOWED = 32
    private val followed = ArrayList<Followed>()

    // Follows a projectile until its land cycle; at most MAX_FOLLOWED at a time.
    fun follow(projectile: Projectile, seq: Int, land: Int) {
        // Once 32 shots are being followed, any further calls are ignored rather than evicting
        // older entries, so the list never grows past MAX_FOLLOWED.
        if (followed.size < MAX_FOLLOWED) followed.add(Followed(projectile, seq, land))
    }

    // Reports every followed projectile's position, then forgets the ones past their land cycle
    // or dropped.
    fun cycle() {
        // With nothing followed, this returns early and prints nothing.
        if (followed.isEmpty()) return
        val it = followed.iterator()
        while (it.hasNext()) {
            val f = it.next()
            val p = f.projectile.absolutePosition.coords
            // A shot is treated as finished once the cycle count passes its land cycle, or when
            // the projectile reports dropped, whichever comes first. It is logged one last time
            // and then removed through the iterator, which is what allows removal during the loop.
            if (Client.cycles > f.land || f.projectile.dropped) {
                System.err.println(
                    "[ShotTrace] c=" + Client.cycles + " landed seq=" + f.seq +
                        " at=" + p.x.roundToInt() + "," + p.y.roundToInt() + "," + p.z.roundToInt() +
                        " dropped=" + f.projectile.dropped,
                )
                it.remove()
            } else {
                System.err.println(
                    "[ShotTrace] c=" + Client.cycles + " pos seq=" + f.seq +
                        " at=" + p.x.roundToInt() + "," + p.y.roundToInt() + "," + p.z.roundToInt() +
                        " lock=" + f.projectile.entityLockOn,
                )
            }
        }
    }

    fun selfSpot(graphic: Int, slot: Int) {
        System.err.println("[ShotTrace] c=" + Client.cycles + " selfspot gfx=" + graphic + " slot=" + slot)
    }

    // Spawns a spot animation at the given world position, keyed by its tile.
    fun puff(scene: Scene, graphic: Int, x: Int, y: Int, z: Int, plane: Int) {
        // Shifting right by 9 divides by 512, so 512 world units make one tile; for example x =
        // 1300 gives tile 2.
        val fx = x shr 9
        val fz = z shr 9
        // Both the start and end tile coordinates are the same tile, so the spot covers exactly
        // one tile on the given plane.
        val spot = SpotAnimation(scene, graphic, 0, plane, plane, x, y, z, fx, fx, fz, fz, 0, false)
        Client.ACTIVE_GFX.put(PositionedGfx(spot), (fx.toLong() shl 16) or fz.toLong())
    }

    // Logs the drawn muzzle point against the table point (`tableErr`) and against the fitted
    // spawn point (`spawnErr`), together with the fit, timing and pose state of the player.
    fun probe(player: PlayerEntity, seq: Int, weapon: Int) {
        val model = memoModel(player)
        if (model == null) {
            System.err.println("[ShotTrace] c=" + Client.cycles + " probe=none seq=" + seq + " (no drawn body model)")
            return
        }
        if (model.vertexGroups == null || model.verticesX == null) {
            System.err.println("[ShotTrace] c=" + Client.cycles + " probe=none seq=" + seq + " (no vertex groups)")
            return
        }
        val m = player.motion
        val clipName = m.action.clip?.name
        // Prefer the memoized solve time, then the shown action time, then the action's own time.
        val mtime = memoTime(player)
        // A NaN time means the source has no value for it, so the chain falls through to the next
        // source. The action's own time is used last and is never checked for NaN.
        val t = when {
            !mtime.isNaN() -> mtime
            !m.shownActionTime.isNaN() -> m.shownActionTime
            else -> m.action.time
        }
        val probe = ShotMuzzles.Local()
        // When there is no appearance, -1 is passed as the bas id.
        val basId = player.playerAppearance?.basId ?: -1
        if (!ShotMuzzles.probePoint(clipName, t, basId, weapon, probe)) {
            System.err.println("[ShotTrace] c=" + Client.cycles + " probe=none seq=" + seq +
                " (no probe point for clip=" + clipName + " weapon=" + weapon + ")")
            return
        }
        val draw = DoubleArray(3)
        if (!ShotMuzzles.drawnPoint(model, probe.kind, draw)) {
            System.err.println("[ShotTrace] c=" + Client.cycles + " probe=none seq=" + seq +
                " (no weapon label)")
            return
        }
        val dx = draw[0]; val dy = draw[1]; val dz = draw[2]
        // tableErr: distance from the table point to the drawn point. spawnErr: distance from the
        // table point after the last fit was applied to the drawn point.
        val tErr = kotlin.math.sqrt(
            (dx - probe.restX) * (dx - probe.restX) + (dy - probe.restY) * (dy - probe.restY) +
                (dz - probe.restZ) * (dz - probe.restZ),
        )
        val fit = ShotMuzzles.lastFit
        val probeT = ShotMuzzles.Local()
        probeT.x = probe.restX; probeT.y = probe.restY; probeT.z = probe.restZ
        // The table point is copied into probeT first, so apply changes only the copy; probe keeps
        // the raw table values that tErr and the table field print.
        ShotMuzzles.apply(fit, probeT)
        val spawnErr = kotlin.math.sqrt(
            (dx - probeT.x) * (dx - probeT.x) + (dy - probeT.y) * (dy - probeT.y) +
                (dz - probeT.z) * (dz - probeT.z),
        )
        // Bows count vertex group 200 when it is present and non-empty; otherwise group 50.
        val bowBase = if (probe.kind == ShotMuzzles.Kind.BOW || probe.kind == ShotMuzzles.Kind.LONGBOW)
            // A group that is present but empty falls back to group 50, the same as a missing
            // group.
            model.vertexGroups?.getOrNull(200)?.takeIf { it.isNotEmpty() } else null
        // For non-bow kinds, bowBase is always null, so group 50 is the only one counted.
        val chestVerts = bowBase ?: model.vertexGroups?.getOrNull(50)
        System.err.println("[ShotTrace] c=" + Client.cycles + " probe=" + dx.roundToInt() + "," + dy.roundToInt() + "," + dz.roundToInt() +
            " seq=" + seq + " kind=" + probe.kind +
            " table=" + probe.restX.roundToInt() + "," + probe.restY.roundToInt() + "," + probe.restZ.roundToInt() +
            " tableErr=" + String.format("%.1f", tErr) +
            " spawnErr=" + String.format("%.1f", spawnErr) +
            " fit=" + (if (fit.active) "on" else "off") +
            " fitTurn=" + String.format("%.1f", Math.toDegrees(kotlin.math.atan2(fit.sin.toDouble(), fit.cos.toDouble()))) +
            " fitOffset=" + fit.dx.roundToInt() + "," + fit.dy.roundToInt() + "," + fit.dz.roundToInt() +
            " drawnT=" + String.format("%.3f", t) +
            " lag=" + String.format("%.3f", m.action.time - t) +
            " clip=" + clipName + " drawnClip=" + player.drawnPoseClip +
            " vertices=" + (chestVerts?.size ?: 0) +
            " pose=" + memoSource(player) +
            " partial=" + m.action.partial +
            " bas=" + (player.playerAppearance?.basId ?: -1) +
            " equipRot=" + (player.equipmentRotations?.joinToString("/") ?: "none") +
            " yaw=" + player.yaw.rotation)
    }

    // Reflective, read-only access to PlayerEntity's private pose memo fields; null when a field
    // cannot be found or made accessible.
    private val memoField by lazy {
        // Any failure while finding the field or making it accessible is caught, and the field is
        // left null. The lookup runs only once, on first use.
        try {
            PlayerEntity::class.java.getDeclaredField("poseMemoModel").apply { isAccessible = true }
        } catch (e: Throwable) { null }
    }
    private val memoTimeField by lazy {
        try {
            PlayerEntity::class.java.getDeclaredField("poseMemoActionTime").apply { isAccessible = true }
        } catch (e: Throwable) { null }
    }
    private val memoSourceField by lazy {
        try {
            PlayerEntity::class.java.getDeclaredField("poseMemoSource").apply { isAccessible = true }
        } catch (e: Throwable) { null }
    }
    /**
     * A missing field or a value that is not a ModelGL gives null, which probe reports as no drawn
     * body model.
     */
    private fun memoModel(player: PlayerEntity): ModelGL? =
        memoField?.get(player) as? ModelGL
    /**
     * A field that is missing or not a Double reads as NaN, which makes the time choice in probe
     * fall through to the next source.
     */
    private fun memoTime(player: PlayerEntity): Double =
        memoTimeField?.get(player) as? Double ?: Double.NaN
    // Names the path that computed the drawn pose: 0 motion, 1 server-seq, 2 move-seq.
    private fun memoSource(player: PlayerEntity): String =
        when (memoSourceField?.get(player) as? Int) { 0 -> "motion"; 1 -> "server-seq"; 2 -> "move-seq"; else -> "?" }

}
