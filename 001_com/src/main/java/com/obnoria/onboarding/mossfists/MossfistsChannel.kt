package com.obnoria.onboarding.mossfists

import com.obnoria.onboarding.OnboardingCamera
import com.obnoria.onboarding.OnboardingChannel
import com.obnoria.onboarding.OnboardingClient
import com.obnoria.onboarding.tutorial.TutorialFilm
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cinematic.CinematicSpace
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.movement.combat.CombatController
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Sergeant Mossfists: the entrance letterbox, the roar and telegraph tints, and
 * the boss health header during the fight, plus a QA auto-play mode.
 */
object MossfistsChannel : OnboardingChannel {

    /**
     * ENTRANCE and LOST lock input and hide the cursor; only FIGHT draws the telegraph and runs QA
     * auto-play.
     */
    private enum class Mode { IDLE, ENTRANCE, FIGHT, LOST }

    /** Seconds for one server cycle, used for timings the server prices in cycles. */
    private const val CYCLE_SECONDS = 0.02

    // Letterbox: the share of the canvas each bar takes at full frame, eased
    // with smoothstep over this many seconds.
    private const val LETTERBOX_SHARE = 0.115
    private const val LETTERBOX_SECONDS = 0.55

    // Name header easing. Both motions are fixed wall-clock durations.
    private const val HEADER_SECONDS = 0.45

    // HP-lag drain: the lag trail holds this long after the health drops, then
    // falls at this fraction of the bar per second.
    private const val LAG_HOLD_SECONDS = 0.45
    private const val LAG_DRAIN_PER_SECOND = 0.55

    // Bar palette.
    private const val BAR_RED = 0xB3261E
    private const val BAR_DARK = 0x2A0D0B
    private const val BAR_LAG = 0xF2D38A
    private const val FRAME = 0x0D0B08
    private const val GOLD = 0xC9A24A

    // Boss name colour.
    private const val NAME_COLOUR = 0xF0E2BD

    // Telegraph vignette and roar wash colours.
    private const val WARNING_RED = 0xD01A10
    private const val ROAR_WARM = 0xFFD9A0

    // QA capture times into the fight, in seconds.
    private const val FIGHT_CAPTURE_SECONDS = 10.0
    private const val FIGHT_LATE_CAPTURE_SECONDS = 28.0

    // QA auto-play attacks every this many ticks, and rolls on every other telegraph.
    private const val QA_SWING_CYCLES = 45

    // Ticks between a telegraph and the QA roll.
    private const val QA_ROLL_DELAY_CYCLES = 12

    // The eased letterbox amount above which the HUD stays hidden.
    private const val HUD_BACK_AT = 0.35

    // Tile Y of the arena's middle, which the QA roll heads towards.
    private const val ARENA_CENTRE_Y = 3218.5

    private var mode = Mode.IDLE

    private var letterboxFrom = 0.0
    private var letterboxTo = 0.0
    private var letterboxStart = 0L

    private var headerFrom = 0.0
    private var headerTo = 0.0
    private var headerStart = 0L

    private var health = 1.0
    private var lag = 1.0
    private var lagHoldUntil = 0L
    private var lastFrameNanos = 0L

    private var roarStart = 0L
    private var roarStrength = 0.0
    private var roarSeconds = 0.0

    private var telegraphStart = 0L
    private var telegraphSeconds = 0.0

    private var phaseTwoStart = 0L

    private var modeStart = 0L
    private val captured = HashSet<String>()

    /**
     * Read once when the object loads, so changing the property later has no effect.
     */
    private val qaAuto = System.getProperty("ns99.onboarding.qa.mossfists") == "auto"
    private var qaCycle = 0
    private var qaRollAt = -1
    private var qaTelegraphs = 0
    /**
     * −1 until a fight-start cue gives the boss's NPC index.
     */
    private var bossIndex = -1
    override fun onServer(
        kind: Int,
        cue: Int,
        dx: Int,
        dy: Int,
        flags: Int,
    ) {
        // Kind 0 begins the entrance, 1 carries a cue, 2 ends the encounter and 3 clears
        // everything.
        when (kind) {
            0 -> {
                reset()
                enter(Mode.ENTRANCE)
                // Easing starts from where the bars are now, so a repeat entrance continues
                // smoothly rather than snapping.
                letterbox(1.0) // the entrance plays behind the bars
            }
            1 -> cue(cue, dx, dy)
            2 -> {
                enter(Mode.IDLE)
                letterbox(0.0)
                header(0.0)
                FightFraming.stop()
            }
            3 -> reset()
        }
    }

    private fun cue(
        cue: Int,
        dx: Int,
        dy: Int,
    ) {
        val now = System.nanoTime()
        when (cue) {
            // Roar: dx is the strength in percent, dy the length in cycles.
            1 -> {
                roarStart = now
                // Strength is clamped to 0–100 %; dy is raised to at least one cycle, so 0 or a
                // negative value gives a 0.02 s roar rather than a zero divisor.
                roarStrength = dx.coerceIn(0, 100) / 100.0
                roarSeconds = dy.coerceAtLeast(1) * CYCLE_SECONDS
            }
            // Fight start: dx is the health in per mille, dy the boss's NPC index.
            2 -> {
                enter(Mode.FIGHT)
                letterbox(0.0)
                header(1.0)
                // The fight opens with health and lag trail set together, so no drain shows at the
                // start.
                setHealth(dx, instant = true)
                bossIndex = dy
                FightFraming.start()
            }
            3 -> setHealth(dx, instant = false)
            4 -> phaseTwoStart = now
            // Telegraph: dx is its length in cycles.
            5 -> {
                telegraphStart = now
                telegraphSeconds = dx.coerceAtLeast(1) * CYCLE_SECONDS
                if (qaAuto && mode == Mode.FIGHT) {
                    // Only even-numbered telegraphs (first, third, …) schedule a QA roll, twelve
                    // cycles later.
                    val slot = qaTelegraphs++
                    if (slot % 2 == 0) qaRollAt = qaCycle + QA_ROLL_DELAY_CYCLES
                }
            }
            6 -> {
                enter(Mode.LOST)
                header(0.0)
                FightFraming.stop()
            }
        }
    }

    private fun enter(next: Mode) {
        mode = next
        modeStart = System.nanoTime()
    }

    private fun setHealth(
        perMille: Int,
        instant: Boolean,
    ) {
        // Per mille is clamped to 0–1000; 750 gives 0.75 of the bar.
        val next = perMille.coerceIn(0, 1000) / 1000.0
        if (instant) {
            health = next
            lag = next
            return
        }
        // Damage starts the drain hold. The lag trail never sits under the fill:
        // a heal carries it up behind.
        if (next < health) lagHoldUntil = System.nanoTime() + (LAG_HOLD_SECONDS * 1_000_000_000).toLong()
        health = next
        if (lag < health) lag = health
    }

    private fun letterbox(target: Double) {
        // The new easing starts from the value shown now, not the old target, so a retarget
        // mid-motion does not jump.
        letterboxFrom = eased(letterboxFrom, letterboxTo, letterboxStart, LETTERBOX_SECONDS)
        letterboxTo = target
        letterboxStart = System.nanoTime()
    }

    private fun header(target: Double) {
        headerFrom = eased(headerFrom, headerTo, headerStart, HEADER_SECONDS)
        headerTo = target
        headerStart = System.nanoTime()
    }

    /** Smoothstep from [from] to [to] over [seconds] of wall time from [start]. */
    private fun eased(
        from: Double,
        to: Double,
        start: Long,
        seconds: Double,
    ): Double {
        val u = ((System.nanoTime() - start) / 1_000_000_000.0 / seconds).coerceIn(0.0, 1.0)
        // Smoothstep 3u² − 2u³: at u = 0.5 the value is halfway, with zero speed at both ends.
        return from + (to - from) * u * u * (3 - 2 * u)
    }

    private fun seconds(since: Long): Double = (System.nanoTime() - since) / 1_000_000_000.0

    override fun tick() {
        if (mode != Mode.FIGHT || !qaAuto) return
        // The counter advances only in FIGHT, so swing timing and roll slots count fight ticks
        // alone.
        qaCycle++
        if (qaCycle % QA_SWING_CYCLES == 0) CombatController.attack()
        if (qaRollAt >= 0 && qaCycle >= qaRollAt) {
            qaRollAt = -1
            qaRoll()
        }
    }

    /**
     * QA only: rolls sideways to the boss, towards the middle of the arena.
     */
    private fun qaRoll() {
        val (px, py) = OnboardingCamera.playerTile() ?: run {
            CombatController.rollPressed(false, 0.0, 0.0)
            return
        }
        val node = Client.NPC_MAP.get(bossIndex) as ObjectNode?
        val boss = node?.value as? NpcEntity
        val region = Resource.mapRegion
        val base = region?.baseCoordinates
        if (boss == null || base == null) {
            CombatController.rollPressed(false, 0.0, 0.0)
            return
        }
        val at = boss.absolutePosition.coords
        // The boss's local position in world units becomes absolute tiles (÷ 512 plus the region
        // base) and is then made relative to the player's tile.
        val ax = base.x + at.x / 512.0 - px
        val ay = base.y + at.z / 512.0 - py
        val length = hypot(ax, ay)
        if (length <= 0.0) {
            CombatController.rollPressed(false, 0.0, 0.0)
            return
        }
        // Rotating the player-to-boss vector by 90° gives a unit sideways direction.
        var sx = -ay / length
        var sy = ax / length
        // Pick the sideways direction that heads towards the middle of the arena.
        val towardsMiddle = (ARENA_CENTRE_Y - (py - CinematicSpace.dy)) * sy
        if (towardsMiddle < 0.0) {
            sx = -sx
            sy = -sy
        }
        CombatController.rollPressed(true, sx, sy)
    }

    override fun drawScreen() {
        // Nothing is drawn only once idle, with both targets at zero and the bars almost gone, so
        // the closing ease still plays out.
        if (mode == Mode.IDLE && letterboxTo == 0.0 && headerTo == 0.0 &&
            eased(letterboxFrom, letterboxTo, letterboxStart, LETTERBOX_SECONDS) < 0.002
        ) {
            return
        }
        val w = OverlayKit.canvasWidth()
        val h = OverlayKit.canvasHeight()
        if (w <= 0 || h <= 0) return
        val kit = OverlayKit.toolkit ?: return
        kit.resetClipping()
        val now = System.nanoTime()
        // The frame gap is capped at 0.1 s, so a stall drains the lag trail by at most 0.055 of
        // the bar; the first frame gives 0.
        val dt = if (lastFrameNanos == 0L) 0.0 else ((now - lastFrameNanos) / 1_000_000_000.0).coerceAtMost(0.1)
        lastFrameNanos = now
        // The order is the draw order: vignettes first, then the bars, and the header on top.
        drawTelegraph(w, h)
        drawRoar(w, h)
        drawLetterbox(w, h)
        drawHeader(w, h, dt)
        qa()
    }

    private fun drawLetterbox(
        w: Int,
        h: Int,
    ) {
        val amount = eased(letterboxFrom, letterboxTo, letterboxStart, LETTERBOX_SECONDS)
        if (amount <= 0.002) return
        // At full amount on a 1000 px canvas each bar is round(115) px; the roar shake adds up to
        // ±12 px at full jolt.
        var bar = (h * LETTERBOX_SHARE * amount).roundToInt()
        // The roar kicks the frame: a damped twitch on the bar heights.
        val jolt = roarJolt()
        if (jolt > 0.0) {
            val shake = sin(seconds(roarStart) * 2 * PI * 13.0) * jolt * h * 0.012
            bar += shake.roundToInt()
        }
        // A negative shake can push the height below zero, so it is floored.
        bar = bar.coerceAtLeast(0)
        OverlayKit.rect(0, 0, w, bar, 0x000000, 1.0)
        OverlayKit.rect(0, h - bar, w, bar, 0x000000, 1.0)
    }

    private fun roarJolt(): Double {
        if (roarStart == 0L || roarSeconds <= 0.0) return 0.0
        val age = seconds(roarStart)
        if (age >= roarSeconds) return 0.0
        // Exponential decay, faded out to nothing by the end of the roar.
        return roarStrength * exp(-age * 3.0) * (1.0 - age / roarSeconds)
    }

    private fun drawRoar(
        w: Int,
        h: Int,
    ) {
        val jolt = roarJolt()
        if (jolt <= 0.003) return
        // Warm wash over the whole canvas, then a dark vignette.
        OverlayKit.rect(0, 0, w, h, ROAR_WARM, jolt * 0.14, layer = 2)
        OverlayKit.vignette(w, h)?.draw(0, 0, 0, OverlayKit.argb(jolt * 0.55, 0x000000), 1)
    }

    /** The red vignette while a telegraph is up. */
    private fun drawTelegraph(
        w: Int,
        h: Int,
    ) {
        if (mode != Mode.FIGHT || telegraphStart == 0L || telegraphSeconds <= 0.0) return
        val alpha = MossfistsTelegraph.alpha(seconds(telegraphStart), telegraphSeconds)
        if (alpha <= 0.003) return
        OverlayKit.vignette(w, h)?.draw(0, 0, 0, OverlayKit.argb(alpha, WARNING_RED), 1)
    }

    private fun drawHeader(
        w: Int,
        h: Int,
        dt: Double,
    ) {
        val shown = eased(headerFrom, headerTo, headerStart, HEADER_SECONDS)
        if (shown <= 0.003) return
        // Drain the lag trail once the hold has expired.
        if (System.nanoTime() >= lagHoldUntil && lag > health) {
            // Floored at the health, so the trail stops at the fill.
            lag = (lag - LAG_DRAIN_PER_SECOND * dt).coerceAtLeast(health)
        }
        val barW = (w * 0.30).roundToInt().coerceIn(260, 560)
        val barH = (h * 0.012).roundToInt().coerceIn(8, 14)
        val nameSize = (h * 0.026f).coerceIn(15f, 28f)
        // The header slides down from 3 % of the height above its place as it eases in.
        val top = (h * 0.035).roundToInt() + ((1.0 - shown) * -h * 0.03).roundToInt()

        // The boss name, centred above the bar.
        val name = OverlayKit.text("Sergeant Mossfists", nameSize, NAME_COLOUR)
        val nameBaseline = top + nameSize.roundToInt()
        name?.let { OverlayKit.drawText(it, w / 2, nameBaseline, shown) }

        val x = w / 2 - barW / 2
        val y = nameBaseline + (nameSize * 0.45f).roundToInt()

        val flash = if (phaseTwoStart != 0L) exp(-seconds(phaseTwoStart) * 2.5) else 0.0

        // Frame with a fixed 3px pad each side.
        OverlayKit.rect(x - 3, y - 3, barW + 6, barH + 6, FRAME, 0.85 * shown)
        // Gold hairline just inside the frame, four edges
        OverlayKit.rect(x - 2, y - 2, barW + 4, 1, GOLD, 0.9 * shown)
        OverlayKit.rect(x - 2, y + barH + 1, barW + 4, 1, GOLD, 0.9 * shown)
        OverlayKit.rect(x - 2, y - 2, 1, barH + 4, GOLD, 0.9 * shown)
        OverlayKit.rect(x + barW + 1, y - 2, 1, barH + 4, GOLD, 0.9 * shown)
        OverlayKit.rect(x, y, barW, barH, BAR_DARK, 0.95 * shown)
        // The lag bar is drawn first and the fill over it, so only the lag beyond the health
        // shows.
        val lagW = (barW * lag).roundToInt()
        val fillW = (barW * health).roundToInt()
        OverlayKit.rect(x, y, lagW, barH, BAR_LAG, 0.9 * shown)
        OverlayKit.rect(x, y, fillW, barH, BAR_RED, 1.0 * shown)
        OverlayKit.rect(x, y, fillW, (barH / 3).coerceAtLeast(1), 0xFFFFFF, 0.16 * shown, layer = 2)
        // The phase flash: a bright pass over the fill when phase two starts.
        if (flash > 0.003) OverlayKit.rect(x, y, fillW, barH, 0xFF6040, flash * 0.6 * shown, layer = 2)
    }

    private fun qa() {
        if (OnboardingClient.qaDirectory == null) return
        val inMode = seconds(modeStart)
        when (mode) {
            Mode.ENTRANCE -> {
                once("mossfists-entrance", inMode >= 3.3)
                if (roarStart != 0L) once("mossfists-roar", seconds(roarStart) >= 0.35)
            }
            Mode.FIGHT -> {
                once("mossfists-fight", inMode >= FIGHT_CAPTURE_SECONDS)
                once("mossfists-fight-late", inMode >= FIGHT_LATE_CAPTURE_SECONDS)
            }
            Mode.LOST -> once("mossfists-lost", inMode >= 0.2)
            Mode.IDLE -> {}
        }
        if (mode != Mode.IDLE) TutorialFilm.frame()
    }

    private fun once(
        name: String,
        due: Boolean,
    ) {
        // Each capture fires at most once per reset, because the set records names already taken.
        if (due && captured.add(name)) OnboardingClient.capture(name)
    }

    override fun locksInput(): Boolean = mode == Mode.ENTRANCE || mode == Mode.LOST

    // The HUD stays hidden while the letterbox is heading in or still mostly shown.
    override fun hidesHud(): Boolean = letterboxTo > 0.0 || eased(letterboxFrom, letterboxTo, letterboxStart, LETTERBOX_SECONDS) > HUD_BACK_AT

    override fun hidesCursor(): Boolean = mode == Mode.ENTRANCE || mode == Mode.LOST

    override fun reset() {
        mode = Mode.IDLE
        letterboxFrom = 0.0
        letterboxTo = 0.0
        headerFrom = 0.0
        headerTo = 0.0
        health = 1.0
        lag = 1.0
        roarStart = 0L
        telegraphStart = 0L
        phaseTwoStart = 0L
        lastFrameNanos = 0L
        captured.clear()
        qaCycle = 0
        qaRollAt = -1
        qaTelegraphs = 0
        bossIndex = -1
        // This also removes the reach limit, so a reset mid-fight leaves no limit on the camera.
        FightFraming.stop()
    }
}
