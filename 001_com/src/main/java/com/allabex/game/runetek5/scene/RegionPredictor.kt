package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.movement.KeyboardMovement
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Predicts the scene the player is about to enter from keyboard movement, the
 * minimap flag or recent position history, and learns from observed crossings
 * which boundary rule decides the new scene centre.
 */
class RegionPredictor {

    /** The boundary rule the model settles on. */
    enum class Rule {
        UNKNOWN,
        CLASSIC,
        STICKY,
    }

    /** A predicted target, the estimated time until the crossing, and what the velocity came from. */
    class Prediction(
        @JvmField val target: Target,
        @JvmField val etaMs: Int,
        @JvmField val source: String,
    )

    /**
     * A scene about to become current. `sizeId` is the `MapSize` id and `size` its tile
     * span; [centreX]/[centreY] are the scene centre in chunks. The derived
     * [baseX]/[baseY] (the scene's south-west tile) and [regionIds] follow from the
     * centre and size.
     */
    data class Target(
        val sizeId: Int,
        val size: Int,
        val centreX: Int,
        val centreY: Int,
    ) {
        /**
         * Centre and size are both in chunks here; size shr 4 is half the scene's chunk span, so a
         * 104-tile scene centred at chunk 400 has its base at chunk 394, which is tile 3152.
         */
        val baseX: Int get() = (centreX - (size shr 4)) * 8

        val baseY: Int get() = (centreY - (size shr 4)) * 8

        fun regionIds(): IntArray = regionIdsFor(centreX, centreY, size)
    }

    /**
     * Candidate centres for a crossing, carrying both boundary rules. The predictor
     * deduces the rule from observation and then consumes its agreed output.
     */
    data class Candidates(
        val classicX: Int,
        val classicY: Int,
        val stickyX: Int,
        val stickyY: Int,
        val etaSeconds: Double,
    )

    // position history (a coarse ring) and the poll-to-poll stability gate
    private val historyT = LongArray(HISTORY)

    private val historyX = DoubleArray(HISTORY)

    private val historyY = DoubleArray(HISTORY)

    private var historySize = 0

    private var historyHead = 0

    private var historyBaseX = Int.MIN_VALUE

    // Scene base the history was sampled in; a base change drops the history so
    // samples from different bases don't mix into the velocity.
    private var historyBaseY = Int.MIN_VALUE

    private var lastCandidate: Target? = null

    private var stableCount = 0

    /** The reason for the last poll's outcome. */
    @Volatile
    var lastReason: String = "none"
        private set

    /** The boundary rule settled from observed crossings. */
    @Volatile
    var rule: Rule = initialRule()
        private set

    private var contrary = 0

    fun poll(nowNs: Long): Prediction? {
        val lp = Resource.mapRegion
        val player = PlayerUpdate.MY_PLAYER
        if (lp == null || player == null || Client.gameState != GameState.LOGGED_INGAME) {
            return reset("not ingame")
        }
        if (lp.loadingType != RegionLoadingType.STANDARD
            || Client.CURRENT_CUTSCENE != -1
            || Client.MAP_LOADING_STAGE == 2
        ) {
            return reset("instance/cutscene")
        }
        val interior = lp.sceneSizeX
        if (interior <= 0 || interior != lp.sceneSizeY || lp.scene == null) {
            return reset("no scene")
        }
        val mapSize =
            MapSize.allMapsizes().firstOrNull { it.size == interior } ?: return reset("size")
        val sizeId = mapSize.id
        val base = lp.baseCoordinates
        val baseX = base.x
        val baseY = base.y
        // A base change drops the history, so the velocity is never taken across two scene bases.
        if (baseX != historyBaseX || baseY != historyBaseY) {
            historySize = 0
            historyBaseX = baseX
            historyBaseY = baseY
        }
        val renderX = baseX + player.basePosition.coords.x / TILE_UNITS
        val renderY = baseY + player.basePosition.coords.z / TILE_UNITS
        record(nowNs, renderX, renderY)

        var px = renderX
        var py = renderY
        var vx = 0.0
        var vy = 0.0
        var source = "delta"
        var maxTravel = Double.MAX_VALUE
        // Keyboard movement takes priority over both the minimap flag and the history velocity.
        val keys = KeyboardMovement.predictionSample(nowNs)
        if (keys != null) {
            // keyboard movement supplies its own position and velocity, in body units
            px = keys[0] / TILE_UNITS
            py = keys[1] / TILE_UNITS
            vx = keys[2] / TILE_UNITS
            vy = keys[3] / TILE_UNITS
            source = "keys"
        } else {
            val dv = historyVelocity(nowNs)
            val flagX = ComponentMinimap.minimapFlagX
            val flagY = ComponentMinimap.minimapFlagY
            if (flagX >= 0 && flagY >= 0) {
                val gx = baseX + flagX + 0.5
                val gy = baseY + flagY + 0.5
                val dx = gx - renderX
                val dy = gy - renderY
                val dist = hypot(dx, dy)
                if (dist > 0.5) {
                    // The speed is never below walk speed once history exists; without history,
                    // run speed is assumed.
                    val speed = if (dv != null) hypot(dv[0], dv[1]).coerceAtLeast(WALK_TILES_PER_SECOND) else RUN_TILES_PER_SECOND
                    vx = dx / dist * speed
                    vy = dy / dist * speed
                    // Capping the travel at the flag distance keeps a crossing beyond the flag
                    // from being predicted.
                    maxTravel = dist
                    source = "flag"
                }
            } else if (dv != null) {
                vx = dv[0]
                vy = dv[1]
            }
        }
        if (hypot(vx, vy) < MIN_TILES_PER_SECOND) {
            return reset(REASON_STILL)
        }
        // The centre is the base chunk plus half the chunk span; for base tile 3152 and size 104
        // that gives 394 + 6 = 400.
        val centreX = (baseX shr 3) + (interior shr 4)
        val centreY = (baseY shr 3) + (interior shr 4)
        val candidates =
            predict(interior, centreX, centreY, px, py, vx, vy, HORIZON_SECONDS, maxTravel)
                ?: return reset("far")
        val target =
            choose(sizeId, interior, candidates, rule) ?: return reset("rule unknown")
        // A prediction fires only after the same target has been chosen for STABLE_POLLS
        // consecutive polls; any change restarts the count at 1.
        if (target == lastCandidate) {
            stableCount++
        } else {
            lastCandidate = target
            stableCount = 1
        }
        if (stableCount < STABLE_POLLS) {
            lastReason = "settling"
            return null
        }
        lastReason = "ok"
        // The ETA is truncated to whole milliseconds.
        return Prediction(target, (candidates.etaSeconds * 1000).toInt(), source)
    }

    /**
     * Build a not-firing decision: wipe the stability state, record [reason], return null.
     */
    private fun reset(reason: String): Prediction? {
        lastCandidate = null
        stableCount = 0
        lastReason = reason
        return null
    }

    /** Push a tile-coordinate sample onto the small history ring. */
    private fun record(nowNs: Long, x: Double, y: Double) {
        historyT[historyHead] = nowNs
        historyX[historyHead] = x
        historyY[historyHead] = y
        // Once the ring is full, the head overwrites the oldest sample and the size stays at
        // HISTORY.
        historyHead = (historyHead + 1) % HISTORY
        if (historySize < HISTORY) {
            historySize++
        }
    }

    /**
     * Velocity in tiles per second over roughly the last [VELOCITY_WINDOW_NS], or null
     * without enough history.
     */
    private fun historyVelocity(nowNs: Long): DoubleArray? {
        // At least three samples are required before any velocity is derived.
        if (historySize < 3) {
            return null
        }
        val newest = (historyHead - 1 + HISTORY) % HISTORY
        var oldest = newest
        // The loop walks back from the newest sample and stops at the first sample at least
        // VELOCITY_WINDOW_NS old. If none is that old, it ends on the oldest sample held.
        for (i in 1 until historySize) {
            val idx = (newest - i + HISTORY) % HISTORY
            oldest = idx
            if (nowNs - historyT[idx] >= VELOCITY_WINDOW_NS) {
                break
            }
        }
        val dt = (historyT[newest] - historyT[oldest]) / 1e9
        // A span under a quarter second is rejected as too short for a steady velocity.
        if (dt < 0.25) {
            return null
        }
        return doubleArrayOf(
            (historyX[newest] - historyX[oldest]) / dt,
            (historyY[newest] - historyY[oldest]) / dt,
        )
    }

    /**
     * Feed one crossing's [evidence] in and settle the rule, switching only after
     * [RULE_FLIP_EVIDENCE] contrary samples.
     */
    fun observe(
        size: Int,
        oldCentreX: Int,
        oldCentreY: Int,
        newCentreX: Int,
        newCentreY: Int,
        knownX: Int,
        knownY: Int,
        bodyX: Int,
        bodyY: Int,
        bodyLeads: Boolean,
    ) {
        val seen = evidence(
            size,
            oldCentreX,
            oldCentreY,
            newCentreX,
            newCentreY,
            knownX,
            knownY,
            bodyX,
            bodyY,
            bodyLeads,
        )
        rule = settle(rule, seen)
    }

    /** One crossing's verdict against the current rule. UNKNOWN never flips it. */
    private fun settle(current: Rule, seen: Rule): Rule {
        if (seen == Rule.UNKNOWN) {
            return current
        }
        // An UNKNOWN rule adopts the first real verdict immediately. Agreement clears the contrary
        // count.
        if (current == Rule.UNKNOWN || seen == current) {
            contrary = 0
            return seen
        }
        // A switch needs RULE_FLIP_EVIDENCE contrary verdicts in a row, because any agreeing
        // verdict resets the count.
        if (++contrary >= RULE_FLIP_EVIDENCE) {
            contrary = 0
            return seen
        }
        return current
    }

    companion object {
        /** Body units per tile. */
        const val TILE_UNITS: Double = 512.0

        /** Position-history ring depth. */
        const val HISTORY: Int = 16

        /** Consecutive polls the candidate must survive before a predict fires. */
        const val STABLE_POLLS: Int = 3

        /** Reason recorded when the player isn't moving. */
        const val REASON_STILL: String = "still"

        /** How far ahead the boundary extrapolation looks, in seconds. */
        const val HORIZON_SECONDS: Double = 4.0

        /** Speed below which the player is treated as stationary (no usable motion). */
        const val MIN_TILES_PER_SECOND: Double = 0.8

        /** A modest-but-real walk speed, applied as the synthesized scalar on minimap steering. */
        const val WALK_TILES_PER_SECOND: Double = 1.6

        /** Run speed for minimap steering's synthesized velocity. */
        const val RUN_TILES_PER_SECOND: Double = 3.3

        /** Time span the history velocity is measured over. */
        private const val VELOCITY_WINDOW_NS = 800_000_000L

        /** Chunks of drift from the centre the sticky rule keeps the centre for. */
        const val STICKY_KEEP_CHUNKS: Int = 1

        /** Contrary observations needed before the settled rule switches. */
        private const val RULE_FLIP_EVIDENCE = 2

        /** The start-up rule, optionally forced through the `render.predict.rule` property. */
        private fun initialRule(): Rule {
            // Any value other than classic or sticky, including an absent property, leaves the
            // rule to be learned from crossings.
            val forced = System.getProperty("render.predict.rule")?.lowercase(Locale.ROOT)
            return when (forced) {
                "classic" -> Rule.CLASSIC
                "sticky" -> Rule.STICKY
                else -> Rule.UNKNOWN
            }
        }

        /** Chunks on a square-`size` side. */
        @JvmStatic
        fun chunksOf(size: Int): Int = size shr 3

        /** Chunks in from the scene's base where the low boundary lies. */
        @JvmStatic
        fun marginChunks(size: Int): Int =
            max(2, chunksOf(size) / 2 - 4)

        /** Chunks in from the scene's base where the high boundary lies. */
        @JvmStatic
        fun limitChunks(size: Int): Int =
            chunksOf(size) - marginChunks(size)

        /**
         * The `x<<8|y` ids of each region a scene centred at the given chunk overlaps.
         */
        @JvmStatic
        fun regionIdsFor(centreX: Int, centreY: Int, size: Int): IntArray {
            val half = size shr 4
            // Dividing a chunk by 8 gives the 64-tile region; the region id packs x in the high
            // byte and y in the low byte.
            val minX = (centreX - half) / 8
            val maxX = (centreX + half) / 8
            val minZ = (centreY - half) / 8
            val maxZ = (centreY + half) / 8
            val ids = IntArray((maxX - minX + 1) * (maxZ - minZ + 1))
            var i = 0
            for (rx in minX..maxX) {
                for (rz in minZ..maxZ) {
                    ids[i++] = rz + (rx shl 8)
                }
            }
            return ids
        }

        /**
         * Candidate scene centres for the player's next boundary crossing. Returns null
         * when the player is outside the boundaries, the crossing lies beyond the horizon,
         * or it needs more travel than [maxTravel].
         *
         * @param size this scene's size in tiles
         * @param centreX current scene centre x, chunks
         * @param centreY current scene centre y, chunks
         * @param posX player x position, tiles
         * @param posY player y position, tiles
         * @param velX x velocity, tiles/s
         * @param velY y velocity, tiles/s
         * @param horizonSeconds how far ahead to look, seconds
         * @param maxTravel give up beyond this travel distance, tiles
         * @return the candidates or null
         */
        @JvmStatic
        fun predict(
            size: Int,
            centreX: Int,
            centreY: Int,
            posX: Double,
            posY: Double,
            velX: Double,
            velY: Double,
            horizonSeconds: Double,
            maxTravel: Double = Double.MAX_VALUE,
        ): Candidates? {
            val half = size shr 4
            val baseX = centreX - half
            val baseY = centreY - half
            val margin = marginChunks(size)
            val limit = limitChunks(size)
            val lowX = (baseX + margin) * 8
            val highX = (baseX + limit) * 8
            val lowZ = (baseY + margin) * 8
            val highZ = (baseY + limit) * 8
            val x = floor(posX).toInt()
            val y = floor(posY).toInt()
            // A player already outside the boundary band gives no prediction.
            if (x < lowX || x >= highX || y < lowZ || y >= highZ) {
                return null
            }
            val txX = exitTime(posX, velX, lowX, highX)
            val txY = exitTime(posY, velY, lowZ, highZ)
            val tx = min(txX, txY)
            if (tx > horizonSeconds) {
                return null
            }
            // The distance is speed times time to the first exit, compared against the
            // straight-line cap.
            if (hypot(velX, velY) * tx > maxTravel) {
                return null
            }
            val exitX = if (txX <= tx) {
                // An exit through the low edge lands on the tile just below the boundary, so the
                // floor division yields the outer chunk.
                if (velX > 0) highX.toDouble() else (lowX - 1).toDouble()
            } else {
                // For the axis that hasn't reached its boundary, the position is extrapolated to
                // the exit time.
                posX + velX * tx
            }
            val exitZ = if (txY <= tx) {
                if (velY > 0) highZ.toDouble() else (lowZ - 1).toDouble()
            } else {
                posY + velY * tx
            }
            val classicX = floor(exitX / 8).toInt()
            val classicY = floor(exitZ / 8).toInt()
            val crossedX = txX <= tx
            val crossedY = txY <= tx
            val stickyX =
                if (!crossedX && abs(classicX - centreX) <= STICKY_KEEP_CHUNKS) centreX else classicX
            val stickyY =
                if (!crossedY && abs(classicY - centreY) <= STICKY_KEEP_CHUNKS) centreY else classicY
            return Candidates(classicX, classicY, stickyX, stickyY, tx)
        }

        /**
         * Seconds until [pos] moving at [vel] leaves `[low, high)` along one axis.
         *
         * @return the exit time, or [Double.MAX_VALUE] when not moving on this axis
         */
        private fun exitTime(pos: Double, vel: Double, low: Int, high: Int): Double =
            when {
                vel > 1e-6 -> (high - pos) / vel
                // The tiny extra term on the negative side makes a tie between axes resolve to the
                // positive-moving axis.
                vel < -1e-6 -> (pos - low) / -vel + 1e-6
                else -> Double.MAX_VALUE
            }

        /**
         * Emit the candidates as a target: agreement leaves nothing to choose,
         * disagreement follows the rule —
         * - `UNKNOWN → null`
         * - `CLASSIC → Target(classic)`
         * - `STICKY → Target(sticky)`
         */
        @JvmStatic
        fun choose(
            sizeId: Int,
            size: Int,
            c: Candidates,
            rule: Rule,
        ): Target? {
            val agree =
                c.classicX == c.stickyX && c.classicY == c.stickyY
            // When the candidates agree, the rule doesn't matter, so even UNKNOWN yields a target.
            if (agree || rule == Rule.CLASSIC) {
                return Target(sizeId, size, c.classicX, c.classicY)
            }
            if (rule == Rule.STICKY) {
                return Target(sizeId, size, c.stickyX, c.stickyY)
            }
            return null
        }

        /**
         * Classify one crossing — evidence only. The centre must have moved to a boundary
         * exit on exactly one axis; a one-chunk step on the other axis is evidence for
         * CLASSIC, no step there with the player off-centre on that axis is evidence for
         * STICKY, and anything else is UNKNOWN.
         */
        @JvmStatic
        fun evidence(
            size: Int,
            oldCentreX: Int,
            oldCentreY: Int,
            newCentreX: Int,
            newCentreY: Int,
            knownX: Int,
            knownY: Int,
            bodyX: Int,
            bodyY: Int,
            bodyLeads: Boolean,
        ): Rule {
            val stepX = newCentreX - oldCentreX
            val stepZ = newCentreY - oldCentreY
            // This is the centre step a crossing through the high boundary produces: for a
            // 104-tile scene, 11 - 6 = 5. Through the low boundary it is 2 - 1 - 6 = -5.
            val qualifying = limitChunks(size) - (size shr 4)
            val foreign = marginChunks(size) - 1 - (size shr 4)
            // The newly known position must also lie within one chunk of the new centre for the
            // step to count along that axis.
            val alongX = (stepX == qualifying || stepX == foreign) && abs((knownX shr 3) - newCentreX) <= 1
            val alongZ = (stepZ == qualifying || stepZ == foreign) && abs((knownY shr 3) - newCentreY) <= 1
            // A step that qualifies on both axes or on neither is ambiguous and yields UNKNOWN.
            if (alongX == alongZ) {
                return Rule.UNKNOWN
            }
            val across = if (alongX) stepZ else stepX
            if (abs(across) == 1) {
                return Rule.CLASSIC
            }
            if (across == 0) {
                // offsets from the old centre on the axis that didn't step
                val lead = if (alongX) (knownY shr 3) - oldCentreY else (knownX shr 3) - oldCentreX
                val body = if (alongX) (bodyY shr 3) - oldCentreY else (bodyX shr 3) - oldCentreX
                val driftsTowardsForeign =
                    if (bodyLeads) {
                        // When the body leads, the known position must be off-centre in the same
                        // direction as the body. Otherwise, two chunks of drift alone are enough.
                        lead != 0 && lead.sign == body.sign
                    } else {
                        abs(lead) >= 2
                    }
                if (driftsTowardsForeign) {
                    return Rule.STICKY
                }
            }
            return Rule.UNKNOWN
        }
    }
}
