package com.obnoria.hud

import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.movement.Stamina
import com.allabex.game.runetek5.movement.combat.powers.PowerTable
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.vardomain.VarProviders
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * The health, stamina and special strip. It sits just above the hotbar when the hotbar has been
 * seen drawing recently, otherwise above where the hotbar would sit, and steps aside from the chat
 * box when the two would overlap.
 *
 * Hidden in cinematics, while onboarding hides the HUD, and during the sanctum flyby and tour.
 */
object VitalsHud {

    /** Last hotbar layer origin seen drawing, and when; stale after [BAR_STALE_NANOS]. */
    @Volatile private var barSeenNanos = 0L
    @Volatile private var barX = 0
    @Volatile private var barY = 0
    @Volatile private var barWidth = 0

    /** The chat box as drawn in the last complete frame, and when it was last seen. */
    @Volatile private var chat: Rect? = null
    @Volatile private var chatSeenNanos = 0L

    /** The chat box being grown from its frames during the current frame. */
    private var chatBuilding: Rect? = null
    private var chatFrame = -1

    private var placedX = Int.MIN_VALUE
    private var placedY = Int.MIN_VALUE

    private val trail = HealthTrail()
    private val readyWatch = ReadyWatch()
    private var lastSpec = -1
    private var risingUntilMs = 0L
    private var alpha = REST_ALPHA
    private var alphaAtMs = 0L

    private const val HOTBAR_INTERFACE = 1325
    /** The hotbar's layer component. */
    private const val HOTBAR_BAR = HOTBAR_INTERFACE shl 16 or 1
    /** The hotbar's slot artwork component. */
    private const val HOTBAR_BAR_ART = HOTBAR_INTERFACE shl 16 or 2

    /** Components that together make up the chat box. */
    private val CHAT_FRAMES = setOf(48889878, 48889879, 48889880, 35913732, 35913741)

    const val HOTBAR_ART_TOP = 12
    private const val HOTBAR_BOTTOM = 8
    private const val HOTBAR_HEIGHT = 58
    private const val HOTBAR_SLOT_VARP = 2723
    private const val SPECIAL_VARP = 300
    private const val SPECIAL_UNITS_PER_PERCENT = 10
    private const val LIFEPOINTS_VARBIT = 7198
    private const val NO_MOTION_VARBIT = 11814
    private const val HITPOINTS = 3
    private const val LIFEPOINTS_PER_LEVEL = 10

    // Hotbar slot varp layout: kind in the low nibble, reference above it, unavailable flags up top.
    private const val KIND_MASK = 0xF
    private const val KIND_WEAPON_SPECIAL = 1
    private const val KIND_STYLE_POWER = 2
    private const val REF_SHIFT = 4
    private const val REF_MASK = 0xFFFF
    private const val UNAVAILABLE = 0xE00000

    private const val BAR_STALE_NANOS = 500_000_000L

    const val WIDTH = 312
    const val HEIGHT = 46
    const val GAP = 4
    const val TOP_GAP = 6
    /** Room kept free for the minimap when the strip moves to the top. */
    const val MINIMAP_RESERVE = 232

    // -- Layout --
    private const val BAR_LEFT = 58
    private const val BAR_WIDTH = 180
    private const val LABEL_GAP = 6
    private const val VALUE_GAP = 6
    private const val HEALTH_TOP = 6
    private const val HEALTH_HEIGHT = 9
    private const val STAMINA_TOP = 21
    private const val STAMINA_HEIGHT = 5
    private const val SPECIAL_TOP = 32
    private const val SPECIAL_HEIGHT = 9
    private const val SPECIAL_CELLS = 10
    private const val CELL_GAP = 2
    private const val DIAMOND_RADIUS = 3

    // -- Motion --
    private const val STAMINA_TICK_SP = 25.0
    private const val LOW_HEALTH = 0.3
    private const val LOW_PULSE_MS = 1000.0
    private const val LOW_EDGE_MIN = 0.35
    const val TRAIL_HOLD_MS = 450L
    const val TRAIL_DRAIN_MS = 220.0
    private const val TRAIL_SETTLED = 0.002
    const val FLASH_MS = 600.0
    private const val GLOW_PULSE_MS = 1300.0
    private const val GLOW_MIN = 0.35
    private const val SHIMMER_MS = 1400L
    private const val SHIMMER_WIDTH = 22
    private const val SHIMMER_LINGER_MS = 1500L
    private const val FADE_MS = 300.0

    // -- Alphas --
    private const val REST_ALPHA = 0.6
    private const val STAMINA_REST_ALPHA = 0.55
    private const val PANEL_ALPHA = 0.55
    private const val EDGE_ALPHA = 0.5
    private const val TRACK_ALPHA = 0.8
    private const val TRAIL_ALPHA = 0.85
    private const val BEVEL_ALPHA = 0.55
    private const val TICK_ALPHA = 0.6
    private const val HALO_ALPHA = 0.25
    private const val SHIMMER_ALPHA = 0.45
    private const val FLASH_ALPHA = 0.75
    private const val MARK_LINE_ALPHA = 0.7
    private const val LABEL_ALPHA = 0.9

    // -- Styling. 0xRRGGBB colours; alpha is applied by [argb]. --
    private const val BLEND = 1
    private const val PANEL = 0x091319
    private const val EDGE = 0x6F7A80
    private const val TRACK = 0x13242E
    private const val LABEL = 0xC9C1A6
    private const val TEXT = 0xF2EAD3
    private const val SHADOW = 0
    private const val MARKER = 0xF2F2F2
    private const val HEALTH = 0xC0302A
    private const val HEALTH_LOW = 0xFF5A46
    private const val HEALTH_BEVEL = 0xF08A78
    private const val HEALTH_TRAIL = 0xF2D6C8
    private const val HEALTH_LOW_TEXT = 0xFF8A7A
    private const val SPECIAL = 0x2FB8E8
    private const val SPECIAL_BEVEL = 0xC4F1FF
    private const val SPECIAL_DEEP = 0x14607E
    private const val SPECIAL_TRACK = 0x0E2733
    private const val SPECIAL_GLOW = 0x7FE3FF
    private const val SPECIAL_TEXT = 0x9FE6FF
    private const val SPECIAL_READY_TEXT = 0xE7FBFF
    private const val SHIMMER = 0xFFFFFF
    private const val DIAMOND_LIT = 0xE7BF68
    private const val DIAMOND_DIM = 0x6B6150

    /**
     * Where the strip goes inside the area: centred just above the hotbar art when [barSeen],
     * otherwise above where the hotbar would sit. If that overlaps [chat], it moves beside the chat
     * box, or failing that to the top of the area, clear of the minimap.
     */
    fun place(
        barSeen: Boolean, barX: Int, barY: Int, barWidth: Int,
        areaX: Int, areaY: Int, areaWidth: Int, areaHeight: Int, chat: Rect? = null,
    ): Box {
        val centre = if (barSeen) barX + barWidth / 2 else areaX + areaWidth / 2
        // The strip's bottom sits GAP above the hotbar art top. With no hotbar seen, the bar is
        // assumed to be HOTBAR_HEIGHT tall and HOTBAR_BOTTOM above the area bottom. For example,
        // areaY 0 and height 600 give 600 - 8 - 58 + 12 - 4 = 542.
        val bottom = if (barSeen) barY + HOTBAR_ART_TOP - GAP
                     else areaY + areaHeight - HOTBAR_BOTTOM - HOTBAR_HEIGHT + HOTBAR_ART_TOP - GAP
        // Clamping the upper bound to at least areaX keeps coerceIn valid when the area is
        // narrower than WIDTH; the strip then pins to the left edge.
        val maxX = (areaX + areaWidth - WIDTH).coerceAtLeast(areaX)
        val x = (centre - WIDTH / 2).coerceIn(areaX, maxX)
        val y = (bottom - HEIGHT).coerceIn(areaY, (areaY + areaHeight - HEIGHT).coerceAtLeast(areaY))
        if (chat != null && chat.overlaps(x, y, WIDTH, HEIGHT, GAP)) {
            val beside = chat.right + GAP
            // The beside spot is taken only if the whole strip plus a GAP margin fits right of the
            // chat box; otherwise the strip goes to the top.
            if (beside >= areaX && beside + WIDTH <= areaX + areaWidth - GAP) return Box(beside, y)
            // Centred at the top, but pulled left so it ends MINIMAP_RESERVE before the right
            // edge, then clamped back into the area. The final coerceIn wins, so a narrow area can
            // still push it under the minimap.
            val topX = (areaX + (areaWidth - WIDTH) / 2)
                .coerceAtMost(areaX + areaWidth - MINIMAP_RESERVE - WIDTH)
                .coerceIn(areaX, maxX)
            return Box(topX, areaY + TOP_GAP)
        }
        return Box(x, y)
    }

    /**
     * The special costs to mark: the weapon special's cost from the first slot, and the style
     * power's cost from the second when it is available.
     */
    fun needs(slot1: Int, slot2: Int, godPowerCost: (Int) -> Int?): SpecialNeeds {
        val costs = ArrayList<Int>(2)
        if ((slot1 and KIND_MASK) == KIND_WEAPON_SPECIAL) {
            // For a weapon special, the reference bits hold the cost itself, not an id. Values
            // outside 1..100 are dropped.
            val cost = (slot1 ushr REF_SHIFT) and REF_MASK
            if (cost in 1..100) costs += cost
        }
        // A style power counts only when none of the UNAVAILABLE bits are set. Its id is resolved
        // through [godPowerCost], and an id of 0 is skipped.
        if ((slot2 and KIND_MASK) == KIND_STYLE_POWER && (slot2 and UNAVAILABLE) == 0) {
            val id = (slot2 ushr REF_SHIFT) and REF_MASK
            val cost = if (id != 0) godPowerCost(id) else null
            if (cost != null && cost in 1..100) costs += cost
        }
        // Duplicate costs collapse, so two equal costs draw one mark.
        return SpecialNeeds(costs.distinct().sorted())
    }

    /** Called as components draw: records the chat box frames and the hotbar layer's origin. */
    @JvmStatic
    fun noteComponent(component: Component, drawX: Int, drawY: Int) {
        val hash = component.idHash
        if (hash in CHAT_FRAMES) {
            noteChat(Rect(drawX, drawY, component.width, component.height))
            return
        }
        // Only the layer itself (slotId < 0) gives the origin; the per-slot children share the
        // same idHash.
        if (hash == HOTBAR_BAR && component.slotId < 0) {
            barX = drawX; barY = drawY; barWidth = component.width
            barSeenNanos = System.nanoTime()
        }
    }

    /** Grows this frame's chat box; the first frame seen in a new frame publishes the last one. */
    private fun noteChat(rect: Rect) {
        // Zero-sized frames are ignored so they cannot stretch the union towards their origin.
        if (rect.width <= 0 || rect.height <= 0) return
        val frame = Client.cycles
        // A new Client.cycles value means the previous frame's union is complete, so it is
        // published to [chat] before a new one starts. The chat read by draw is therefore always
        // one frame behind.
        if (frame != chatFrame) {
            chatBuilding?.let { chat = it }
            chatBuilding = rect
            chatFrame = frame
        } else {
            chatBuilding = chatBuilding?.union(rect) ?: rect
        }
        chatSeenNanos = System.nanoTime()
    }

    /** Skip hotbar slot artwork that pokes above the bar's art top, where the strip draws. */
    @JvmStatic
    fun skipsComponent(component: Component): Boolean =
        component.idHash == HOTBAR_BAR_ART && component.slotId >= 0 && component.y < HOTBAR_ART_TOP

    /** Draw the strip inside the area at ([x], [y]) of [w] x [h]. */
    @JvmStatic
    fun draw(x: Int, y: Int, w: Int, h: Int) {
        if (hidden()) return
        val toolkit = Renderers.activeToolkit ?: return
        try {
            val now = System.currentTimeMillis()
            val nowNanos = System.nanoTime()
            // Hotbar and chat positions count only if seen within BAR_STALE_NANOS (half a second).
            // Otherwise placement falls back as if neither existed.
            val seen = nowNanos - barSeenNanos < BAR_STALE_NANOS
            val chatBox = chat?.takeIf { nowNanos - chatSeenNanos < BAR_STALE_NANOS }
            val box = place(seen, barX, barY, barWidth, x, y, w, h, chatBox)
            // The placement is logged only when it changes, not every frame.
            if (box.x != placedX || box.y != placedY) {
                placedX = box.x
                placedY = box.y
                val chatText = chatBox?.let { "${it.x},${it.y} ${it.width}x${it.height}" } ?: "none"
                System.err.println("[Vitals] at $placedX,$placedY in area $x,$y ${w}x$h (hotbar " +
                    (if (seen) "$barX,$barY w$barWidth" else "none") + ", chat $chatText)")
            }
            val vars = VarProviders.PLAYER_VAR_PROVIDER
            val noMotion = vars.getVarBitValue(NO_MOTION_VARBIT) == 1
            // coerceAtLeast(1) keeps maxHp non-zero, so the health share never divides by zero
            // before skill levels load.
            val maxHp = (Client.SKILL_LEVEL_ACTUAL[HITPOINTS] * LIFEPOINTS_PER_LEVEL).coerceAtLeast(1)
            val hp = vars.getVarBitValue(LIFEPOINTS_VARBIT).coerceIn(0, maxHp)
            // The varp holds tenths of a percent. For example, 1000 becomes 100% and 455 becomes
            // 45%.
            val spec = (vars.getVarValue(SPECIAL_VARP) / SPECIAL_UNITS_PER_PERCENT).coerceIn(0, 100)
            // The shimmer is armed only on a rise from a real earlier reading. The initial
            // lastSpec of -1 keeps the first frame from counting as a rise.
            if (lastSpec in 0 until spec) risingUntilMs = now + SHIMMER_LINGER_MS
            lastSpec = spec
            val needs = needs(vars.getVarValue(HOTBAR_SLOT_VARP), vars.getVarValue(HOTBAR_SLOT_VARP + 1)) {
                PowerTable.get(it)?.cost
            }
            // ReadyWatch is updated every frame even when nothing is drawn for it, so its edge
            // detection sees each transition.
            val ready = readyWatch.update(needs.readyAt(spec), now)
            val stamina = staminaLook()
            // Full health and special with nothing else going on rests at a lower alpha.
            val active = hp < maxHp || spec < 100 ||
                (stamina != null && stamina.alpha > 0.0) || readyWatch.flash(now) > 0.0
            fadeTo(if (active) 1.0 else REST_ALPHA, now)
            panel(toolkit, box)
            healthRow(toolkit, box.x + BAR_LEFT, box.y + HEALTH_TOP, hp, maxHp, now, noMotion)
            staminaRow(toolkit, box.x + BAR_LEFT, box.y + STAMINA_TOP, stamina)
            specialRow(toolkit, box.x + BAR_LEFT, box.y + SPECIAL_TOP, spec, needs, ready, now, noMotion)
        } catch (exception: RuntimeException) {
            System.err.println("[Vitals] draw failed: $exception")
        }
    }

    private fun hidden(): Boolean =
        CinematicDirector.uiLocked() ||
            OnboardingClient.hudHidden ||
            SanctumFlyby.hidesHud() ||
            SanctumTour.hidesHud()

    /** Eases the strip's alpha towards [target] over [FADE_MS]. */
    private fun fadeTo(target: Double, nowMs: Long) {
        // The elapsed time is capped at FADE_MS, so a long pause jumps straight to the target
        // instead of overshooting. A clock going backwards gives 0 and no change.
        val dt = (nowMs - alphaAtMs).toDouble().coerceIn(0.0, FADE_MS)
        alphaAtMs = nowMs
        // Each step covers dt/FADE_MS of the remaining distance. For example, 150 ms moves half
        // way from 0.6 to 1.0, giving 0.8.
        alpha += (target - alpha) * (dt / FADE_MS)
    }

    /** The stamina row's state, or null when stamina isn't being predicted. */
    private fun staminaLook(): StaminaRow? {
        if (!Stamina.predicting()) return null
        val m = Stamina.model
        if (m.pool <= 0.0) return null
        val look = StaminaBar.look(m.sp, m.pool, m.winded, m.zone, m.pauseLeft > 0.0,
            Stamina.msSinceSpend(), Stamina.msSinceRefusal())
        val share = (m.sp / m.pool).coerceIn(0.0, 1.0)
        // A tick every STAMINA_TICK_SP points, as a share of the pool.
        val ticks = (1 until (m.pool / STAMINA_TICK_SP).toInt() + 1)
            .map { it * STAMINA_TICK_SP / m.pool }
            .filter { it < 1.0 }
        // With no look, the row uses alpha 0.0. staminaRow then draws it at STAMINA_REST_ALPHA,
        // and the strip does not count it as active.
        if (look == null) return StaminaRow(share, 0xC9C24A, 0.0, 0, ticks, -1.0)
        val marker = if (look.marker >= 0) look.marker.toDouble() / look.width else -1.0
        return StaminaRow(share, look.colour, look.alpha, look.shake, ticks, marker)
    }

    private fun panel(toolkit: AbstractToolkit, box: Box) {
        toolkit.drawFilledRectangle(box.x, box.y, WIDTH, HEIGHT, argb(PANEL_ALPHA, PANEL), BLEND)
        toolkit.drawRectangleOutline(box.x, box.y, WIDTH, HEIGHT, argb(EDGE_ALPHA, EDGE), BLEND)
    }

    private fun healthRow(toolkit: AbstractToolkit, left: Int, top: Int, hp: Int, maxHp: Int, now: Long, noMotion: Boolean) {
        val share = hp.toDouble() / maxHp
        val lost = trail.next(share, now, noMotion)
        label("Health", left, top + HEALTH_HEIGHT)
        toolkit.drawFilledRectangle(left, top, BAR_WIDTH, HEALTH_HEIGHT, argb(alpha * TRACK_ALPHA, TRACK), BLEND)
        val filled = (BAR_WIDTH * share).roundToInt()
        // The trail's share is at least the fill's, so it is drawn only in the gap between the
        // fill and the trail end.
        val trailEnd = (BAR_WIDTH * lost).roundToInt()
        // The recently lost health, draining behind the fill.
        if (trailEnd > filled) toolkit.drawFilledRectangle(left + filled, top, trailEnd - filled, HEALTH_HEIGHT,
            argb(alpha * TRAIL_ALPHA, HEALTH_TRAIL), BLEND)
        // Below LOW_HEALTH the fill pulses towards the low colour, or holds it without motion.
        val low = share < LOW_HEALTH
        // The pulse runs from 0 to 1 once per LOW_PULSE_MS; without motion it is held at full low
        // colour.
        val pulse = if (low && !noMotion) 0.5 + 0.5 * Math.sin(2 * Math.PI * now / LOW_PULSE_MS)
                    else if (low) 1.0 else 0.0
        if (filled > 0) {
            toolkit.drawFilledRectangle(left, top, filled, HEALTH_HEIGHT,
                argb(alpha, mix(HEALTH, HEALTH_LOW, pulse)), BLEND)
            toolkit.drawFilledRectangle(left, top, filled, 1, argb(alpha * BEVEL_ALPHA, HEALTH_BEVEL), BLEND)
        }
        if (low) {
            toolkit.drawRectangleOutline(
                left - 1, top - 1, BAR_WIDTH + 2, HEALTH_HEIGHT + 2,
                argb(alpha * (LOW_EDGE_MIN + 0.65 * pulse), HEALTH_LOW), BLEND)
        }
        value("$hp / $maxHp", left + BAR_WIDTH + VALUE_GAP, top + HEALTH_HEIGHT, if (low) HEALTH_LOW_TEXT else TEXT)
    }

    private fun staminaRow(toolkit: AbstractToolkit, left: Int, top: Int, row: StaminaRow?) {
        if (row == null) return
        val rowAlpha = alpha * (if (row.alpha <= 0.0) STAMINA_REST_ALPHA else row.alpha)
        label("Stamina", left, top + STAMINA_HEIGHT + 2)
        val bar = left + row.shake
        toolkit.drawFilledRectangle(bar, top, BAR_WIDTH, STAMINA_HEIGHT, argb(rowAlpha * TRACK_ALPHA, TRACK), BLEND)
        val filled = (BAR_WIDTH * row.share).roundToInt()
        if (filled > 0) toolkit.drawFilledRectangle(bar, top, filled, STAMINA_HEIGHT, argb(rowAlpha, row.colour), BLEND)
        for (tick in row.ticks) {
            toolkit.drawFilledRectangle(bar + (BAR_WIDTH * tick).roundToInt(), top, 1, STAMINA_HEIGHT,
                argb(rowAlpha * TICK_ALPHA, TRACK), BLEND)
        }
        if (row.marker >= 0.0) toolkit.drawFilledRectangle(
            bar + (BAR_WIDTH * row.marker).roundToInt(), top - 2, 1, STAMINA_HEIGHT + 4,
            argb(rowAlpha, MARKER), BLEND
        )
    }

    private fun specialRow(
        toolkit: AbstractToolkit, left: Int, top: Int, spec: Int, needs: SpecialNeeds,
        ready: Boolean, now: Long, noMotion: Boolean,
    ) {
        label("Special", left, top + SPECIAL_HEIGHT)
        // A breathing halo while some marked cost is affordable.
        val glow = if (!ready) 0.0
                   else if (noMotion) 1.0
                   else GLOW_MIN + 0.65 * (0.5 + 0.5 * Math.sin(2 * Math.PI * now / GLOW_PULSE_MS))
        if (ready) {
            toolkit.drawFilledRectangle(left - 2, top - 2, BAR_WIDTH + 4, SPECIAL_HEIGHT + 4,
                argb(alpha * HALO_ALPHA * glow, SPECIAL_GLOW), BLEND)
            toolkit.drawRectangleOutline(left - 1, top - 1, BAR_WIDTH + 2, SPECIAL_HEIGHT + 2,
                argb(alpha * glow, SPECIAL_GLOW), BLEND)
        }
        // Ten cells of ten percent each.
        val cellWidth = (BAR_WIDTH - (SPECIAL_CELLS - 1) * CELL_GAP) / SPECIAL_CELLS
        for (cell in 0 until SPECIAL_CELLS) {
            val cellLeft = left + cell * (cellWidth + CELL_GAP)
            toolkit.drawFilledRectangle(cellLeft, top, cellWidth, SPECIAL_HEIGHT,
                argb(alpha * TRACK_ALPHA, SPECIAL_TRACK), BLEND)
            // Cell n fills by how far spec goes past n*10. For example, spec 45 gives cells 0 to 3
            // full, cell 4 at half, and the rest empty.
            val fill = ((spec - cell * 10) / 10.0).coerceIn(0.0, 1.0)
            val width = (cellWidth * fill).roundToInt()
            if (width > 0) {
                toolkit.drawFilledRectangle(cellLeft, top, width, SPECIAL_HEIGHT, argb(alpha, SPECIAL), BLEND)
                toolkit.drawFilledRectangle(cellLeft, top, width, 2, argb(alpha * BEVEL_ALPHA, SPECIAL_BEVEL), BLEND)
                toolkit.drawFilledRectangle(cellLeft, top + SPECIAL_HEIGHT - 1, width, 1,
                    argb(alpha * BEVEL_ALPHA, SPECIAL_DEEP), BLEND)
            }
        }
        // While special is rising, a band sweeps across the filled part.
        val filled = (BAR_WIDTH * spec / 100.0).roundToInt()
        // The shimmer needs the fill to be wider than the band, and stops at 100% or once
        // SHIMMER_LINGER_MS has passed since the last rise.
        if (!noMotion && spec < 100 && now < risingUntilMs && filled > SHIMMER_WIDTH) {
            // The band starts SHIMMER_WIDTH left of the fill and travels to its end over
            // SHIMMER_MS. It is clipped to [0, filled], so it enters and leaves smoothly.
            val sweep = ((now % SHIMMER_MS).toDouble() / SHIMMER_MS * (filled + SHIMMER_WIDTH)).roundToInt() - SHIMMER_WIDTH
            val from = sweep.coerceIn(0, filled)
            val to = (sweep + SHIMMER_WIDTH).coerceIn(0, filled)
            if (to > from) toolkit.drawFilledRectangle(left + from, top, to - from, SPECIAL_HEIGHT,
                argb(alpha * SHIMMER_ALPHA, SHIMMER), BLEND)
        }
        // A short white flash when the special becomes ready.
        val flash = if (noMotion) 0.0 else readyWatch.flash(now)
        if (flash > 0.0) toolkit.drawFilledRectangle(left - 2, top - 2, BAR_WIDTH + 4, SPECIAL_HEIGHT + 4,
            argb(alpha * flash * FLASH_ALPHA, SHIMMER), BLEND)
        for (cost in needs.costs) {
            diamond(toolkit, left + (BAR_WIDTH * cost / 100.0).roundToInt(), top - 1, spec >= cost)
        }
        value(if (ready) "$spec% READY" else "$spec%", left + BAR_WIDTH + VALUE_GAP, top + SPECIAL_HEIGHT,
            if (ready) SPECIAL_READY_TEXT else SPECIAL_TEXT)
    }

    /** A cost mark: a small stepped cap above the bar with a line down through it. */
    private fun diamond(toolkit: AbstractToolkit, centreX: Int, centreY: Int, lit: Boolean) {
        val colour = if (lit) DIAMOND_LIT else DIAMOND_DIM
        // Rows narrow upward from 2*radius+1 px to 1 px, forming a stepped cap that points up
        // above centreY.
        for (row in 0..DIAMOND_RADIUS) {
            val half = DIAMOND_RADIUS - row
            toolkit.drawFilledRectangle(centreX - half, centreY - row, half * 2 + 1, 1, argb(alpha, colour), BLEND)
        }
        toolkit.drawFilledRectangle(centreX, centreY + 1, 1, SPECIAL_HEIGHT, argb(alpha * MARK_LINE_ALPHA, colour), BLEND)
    }

    private fun label(text: String, barLeft: Int, baseline: Int) {
        Renderers.FONT_RENDERER?.renderLeftAligned(text, barLeft - LABEL_GAP, baseline,
            argb(alpha * LABEL_ALPHA, LABEL), argb(alpha, SHADOW))
    }

    private fun value(text: String, x: Int, baseline: Int, colour: Int) {
        Renderers.FONT_RENDERER?.renderPlain(text, x, baseline, argb(alpha, colour), argb(alpha, SHADOW))
    }

    /** Linear RGB lerp between two 0xRRGGBB colours. */
    private fun mix(from: Int, to: Int, t: Double): Int {
        val u = t.coerceIn(0.0, 1.0)
        fun channel(shift: Int): Int =
            (((from shr shift) and 0xFF) + (((to shr shift) and 0xFF) - ((from shr shift) and 0xFF)) * u)
                .roundToInt() and 0xFF
        return (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
    }

    /** 0xRRGGBB with [alpha] (0..1) in the top byte. */
    private fun argb(alpha: Double, rgb: Int): Int =
        ((alpha.coerceIn(0.0, 1.0) * 255.0).toInt() shl 24) or (rgb and 0xFFFFFF)

    /** A resolved strip placement in screen pixels. */
    class Box(val x: Int, val y: Int)

    /**
     * The lost-health trail: snaps up on gains, holds briefly after a drop, then drains towards
     * the real share. Without motion it follows the share exactly.
     */
    class HealthTrail {
        var value = Double.NaN
            private set

        private var lastShare = Double.NaN
        private var holdUntilMs = 0L
        private var lastMs = 0L

        /** The trail's share this frame. */
        fun next(share: Double, nowMs: Long, noMotion: Boolean): Double {
            val dt = (nowMs - lastMs).toDouble().coerceAtLeast(0.0)
            lastMs = nowMs
            // The first reading, any gain, and no-motion mode all snap the trail to the real
            // share.
            if (value.isNaN() || noMotion || share >= value) {
                value = share
            } else {
                // Each further drop restarts the hold, so a run of hits drains only after the last
                // one.
                if (share < lastShare) holdUntilMs = nowMs + TRAIL_HOLD_MS
                // Exponential drain with a time constant of TRAIL_DRAIN_MS. After 220 ms, about
                // 37% of the gap remains.
                if (nowMs >= holdUntilMs) value = share + (value - share) * Math.exp(-dt / TRAIL_DRAIN_MS)
                // A gap under TRAIL_SETTLED is snapped shut, so the trail does not leave a sliver
                // that never quite goes.
                if (value - share < TRAIL_SETTLED) value = share
            }
            lastShare = share
            return value
        }
    }

    /** Watches for the special becoming ready; the first reading never flashes. */
    class ReadyWatch {
        private var seen = false
        private var wasReady = false
        private var flashAtMs = Long.MIN_VALUE

        /** Feed the latest [ready]; returns it back. */
        fun update(ready: Boolean, nowMs: Long): Boolean {
            // A flash fires only on a false-to-true edge after at least one earlier reading.
            if (ready && !wasReady && seen) flashAtMs = nowMs
            seen = true
            wasReady = ready
            return ready
        }

        /** 0..1: 1 when readiness began, linear to 0 at [FLASH_MS]. */
        fun flash(nowMs: Long): Double {
            if (flashAtMs == Long.MIN_VALUE) return 0.0
            val t = (nowMs - flashAtMs) / FLASH_MS
            // A clock that has gone backwards (t < 0) gives no flash rather than a value above 1.
            return if (t < 0 || t >= 1) 0.0 else 1.0 - t
        }
    }

    /** A screen rectangle in pixels. */
    class Rect(val x: Int, val y: Int, val width: Int, val height: Int) {
        val right get() = x + width
        val bottom get() = y + height

        /** Whether the given box comes within [margin] pixels of this one. */
        fun overlaps(left: Int, top: Int, w: Int, h: Int, margin: Int) =
            left < right + margin && left + w > x - margin &&
                top < bottom + margin && top + h > y - margin

        /** Bounding box of the two. */
        fun union(other: Rect): Rect {
            val left = minOf(x, other.x)
            val top = minOf(y, other.y)
            return Rect(left, top, maxOf(right, other.right) - left, maxOf(bottom, other.bottom) - top)
        }
    }

    /** The special costs to mark, in percent, ascending. */
    class SpecialNeeds(val costs: List<Int>) {
        /**
         * The strip is ready when the smallest marked cost is affordable; an empty list is never
         * ready.
         */
        fun readyAt(percent: Int) = costs.any { percent >= it }
    }

    private class StaminaRow(
        val share: Double,
        val colour: Int,
        val alpha: Double,
        val shake: Int,
        val ticks: List<Double>,
        val marker: Double,
    )
}
