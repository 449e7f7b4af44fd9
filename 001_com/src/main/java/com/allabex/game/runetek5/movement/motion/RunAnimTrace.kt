package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement

/**
 * Diagnostic trace of a player's run animation. Off by default
 * - turn it on with -Ddarkan.runanimtrace=true (optionally
 * -Ddarkan.runanimtrace.player=<name> to follow another player instead of
 * the local one).
 *
 * Two kinds of line, written to stderr, with times in milliseconds since
 * this object was initialised:
 *
 * C <t> c= Client.cycles
 * base= current map base, followed by SWAP dx=/dy=/wall= when it changed
 * scene= local-scene coords
 * world= base*512 + scene
 * drive= 1/0 - whether keyboard movement drives the player
 * mov= id/frame of the moving sequence, cur= same for the
 * current sequence ("-" = none)
 * <state> - PlayerMotion.traceState() dump
 *
 * F <t> gap= ms since the subject's last traced frame
 * f= scenes rendered counter a= render pulse alpha src= none|rs|motion
 * rs= animation id/frame while src=rs
 * key= pose key while src=motion
 */
object RunAnimTrace {

    /**
     * Read once when the object initialises, so the property must be set at launch; changing it
     * later has no effect.
     */
    @JvmField
    val ON: Boolean = System.getProperty("obnoria.runanimtrace") == "true"

    /**
     * A blank name counts as unset, so the trace falls back to the local player.
     */
    private val subjectName: String? = System.getProperty("obnoria.runanimtrace.player")?.takeIf { it.isNotBlank() }

    private val start = System.nanoTime()
    /**
     * Int.MIN_VALUE marks "no base seen yet", so the first C line never reports a SWAP.
     */
    private var lastBaseX = Int.MIN_VALUE
    private var lastBaseY = Int.MIN_VALUE
    private var lastFrame = -1
    private var lastFrameNs = 0L

    /**
     * With a subject name set, the local player is never traced even if its name matches; names
     * compare case-insensitively and a null display name never matches.
     */
    private fun traced(player: PlayerEntity): Boolean {
        val name = subjectName
        return if (name != null) {
            player !== PlayerUpdate.MY_PLAYER && player.displayName?.equals(name, ignoreCase = true) == true
        } else {
            player === PlayerUpdate.MY_PLAYER
        }
    }

    /**
     * Elapsed time since start, e.g. 2,500,000 ns gives "2.5".
     */
    private fun ms(now: Long) = String.format("%.1f", (now - start) / 1_000_000.0)

    @JvmStatic
    fun cycle(player: PlayerEntity, motion: PlayerMotion) {
        if (!traced(player)) return
        val now = System.nanoTime()
        val region = Resource.mapRegion
        val base = region?.baseCoordinates
        val baseX = base?.x ?: 0
        val baseY = base?.y ?: 0
        // Only a change after the first traced cycle is reported; a missing map region reads as
        // base 0,0 and can itself show as a swap.
        val swap = lastBaseX != Int.MIN_VALUE && (baseX != lastBaseX || baseY != lastBaseY)
        val swapNote = if (swap) " SWAP dx=${baseX - lastBaseX} dy=${baseY - lastBaseY} wall=${System.currentTimeMillis()}" else ""
        lastBaseX = baseX
        lastBaseY = baseY
        val scene = player.absolutePosition.coords
        err("C t=${ms(now)} c=${Client.cycles} base=$baseX,$baseY$swapNote" +
                " scene=${scene.x.toInt()},${scene.z.toInt()}" +
                " world=${baseX * 512 + scene.x.toInt()},${baseY * 512 + scene.z.toInt()}" +
                " drive=${if (KeyboardMovement.drives(player)) 1 else 0}" +
                " mov=${seq(player.movingSequence)} cur=${seq(player.currentSequence)} ${motion.traceState()}")
    }

    @JvmStatic
    fun frame(player: PlayerEntity, moveAnimation: Sequence?, motionPose: Sequence?) {
        if (!traced(player)) return
        val frame = Client.timesSceneRendered
        // Several calls within one rendered scene are collapsed into a single F line.
        if (frame == lastFrame) return
        lastFrame = frame
        val now = System.nanoTime()
        // The first traced frame reports a gap of 0 because there is no earlier frame to measure
        // from.
        val gap = if (lastFrameNs == 0L) 0.0 else (now - lastFrameNs) / 1_000_000.0
        lastFrameNs = now
        // A motion pose only counts when a move animation is also present.
        val src = when {
            moveAnimation == null -> "none"
            motionPose != null -> "motion"
            else -> "rs"
        }
        err("F t=${ms(now)} gap=${String.format("%.1f", gap)} f=$frame c=${Client.cycles}" +
                " a=${String.format("%.2f", GameShell.renderPulseAlpha)} src=$src" +
                (if (src == "rs") " rs=${seq(moveAnimation)}" else "") +
                (if (src == "motion") " key=${player.motion.poseKey()}" else ""))
    }

    private fun seq(s: Sequence?): String =
        if (s == null || !s.hasType()) "-" else "${s.id}/${s.currentFrameId}"

    private fun err(line: String) {
        System.err.println("[RunAnim] $line")
    }
}
