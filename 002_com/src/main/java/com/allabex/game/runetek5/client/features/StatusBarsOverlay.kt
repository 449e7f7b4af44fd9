package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Widget
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Renders two bars beside the side panel, or left of the panel's parent when there is no room
 * on the right.
 */
object StatusBarsOverlay {

    const val FIXED: Int = 548
    const val RESIZABLE: Int = 746

    private const val FIXED_FIRST_TAB = 202
    private const val RESIZABLE_FIRST_TAB = 86

    private const val OFFSET_Y: Int = 4
    private const val HEIGHT: Int = 252
    private const val GAP: Int = 4

    const val BACKGROUND: Int = 0x96000000.toInt()

    const val OVERHEAL = 0x96D8FF8B.toInt()

    const val HEALTH = 0x7DE12300
    const val POISONED = 0x96009100.toInt()
    const val DISEASE = 0xB5FFC14B.toInt()

    const val HEAL = 0x96FF7006.toInt()

    const val PRAYER = 0xAF32C8C8.toInt()
    const val ACTIVE_PRAYER = 0xE139FFBA.toInt()

    const val PRAYER_HEAL = 0x4B39FFBA

    const val ENERGY = 0xDCC7AE00.toInt()
    const val RUN_RESTING = 0xFFA07C48.toInt()
    const val ENERGY_HEAL = 0xDAC77600.toInt()

    const val SPECIAL_ATTACK = 0xC3039900.toInt()

    const val SUMMONING = 0xC83C9999.toInt()
    const val SUMMONING_HEAL = 0x5A3C9999

    private const val BORDER: Int = 1
    private const val SKILL_ICON_HEIGHT: Int = 35
    private const val COUNTER_ICON_HEIGHT: Int = 18
    private const val MIN_ICON_AND_COUNTER_WIDTH: Int = 16

    private const val HEALTH_ORB = 748
    private const val HEALTH_ICON = 7
    private const val PRAYER_ORB = 749
    private const val PRAYER_ICON = 5
    private const val ENERGY_ORB = 750
    private const val ENERGY_ICON = 6
    private const val SUMMONING_ORB = 747
    private const val SUMMONING_ICON = 6

    // Sprites the icons fall back to when the orb widget has none.
    private const val HEART = 1197
    private const val PRAYER_SPRITE = 1198
    private const val RUN_SPRITE = 1199
    private const val SUMMONING_SPRITE = 1200

    private const val ATTACK_ICON = 197
    private const val ATTACK_ICON_SIZE = 18

    /**
     * Finds the side panel, climbing to the outermost parent with the same bounds; false when it is
     * not shown: out filled with the panel's x, y, width and height, then its parent's.
     */
    @JvmStatic
    fun sidePanel(client: ClientApi, out: IntArray): Boolean {
        val top = client.topInterface()
        val firstTab = when (top) {
            FIXED -> FIXED_FIRST_TAB
            RESIZABLE -> RESIZABLE_FIRST_TAB
            else -> return false
        }
        val tab = client.widget(top, firstTab) ?: return false
        var sidePanel = tab
        var parent = container(client, sidePanel)
        // Caps the upward walk at 8 steps so a parent chain that loops cannot hang the frame.
        var depth = 0 // bound the climb against a malformed parent chain
        while (parent != null && depth++ < 8) {
            sidePanel = parent
            parent = container(client, sidePanel)
        }
        if (!shown(client, sidePanel)) return false
        // A zero-sized panel would put the bars at meaningless positions, so it counts as not
        // shown.
        if (sidePanel.width() <= 0 || sidePanel.height() <= 0) return false
        out[0] = sidePanel.screenX()
        out[1] = sidePanel.screenY()
        out[2] = sidePanel.width()
        out[3] = sidePanel.height()
        // The parent's bounds, used when the bars don't fit beside the panel.
        val panelParent = if (sidePanel.parentId() == -1) null else client.widgetById(sidePanel.parentId())
        // Without a parent, the panel's own bounds are used as the fallback area.
        val fallback = panelParent ?: sidePanel
        out[4] = fallback.screenX()
        out[5] = fallback.screenY()
        out[6] = fallback.width()
        out[7] = fallback.height()
        return true
    }

    /** Where the bars were last drawn; all zeros when nothing was drawn. */
    @JvmField val drawn: IntArray = IntArray(4) // [leftX, rightX, y, height]

    /** The parent when it has exactly the child's bounds, else null. */
    private fun container(client: ClientApi, child: Widget): Widget? {
        val parent = if (child.parentId() == -1) null else client.widgetById(child.parentId())
        // Null-safe reads: the null check on parent comes on the next line, after these pairs are
        // built.
        val (px, py) = parent?.screenX() to parent?.screenY()
        val (cx, cy) = child.screenX() to child.screenY()
        if (parent == null || px != cx || py != cy || parent.width() != child.width() ||
            parent.height() != child.height()) return null
        return parent
    }

    /** True when neither the widget nor any of its parents is hidden. */
    private fun shown(client: ClientApi, widget: Widget): Boolean {
        var current: Widget? = widget
        var depth = 0
        // Caps the walk at 32 ancestors; a longer or looping chain is treated as shown.
        while (current != null && depth++ < 32) {
            if (current.isHidden()) return false
            current = if (current.parentId() == -1) null else client.widgetById(current.parentId())
        }
        return true
    }

    /** Each frame while the status bars are enabled and displayed; a hidden side panel draws nothing. */
    @JvmStatic
    fun draw(g: Graphics, client: ClientApi, screenWidth: Int) {
        // Clearing first leaves zeros behind whenever this frame draws nothing.
        drawn.fill(0)
        if (!sidePanel(client, panel)) return
        // The configured width only applies to the resizable layout; the fixed layout always uses
        // the default width.
        val width = if (client.topInterface() == RESIZABLE) StatusBars.barWidth else StatusBars.DEFAULT_WIDTH
        // The bar is shortened to fit panels smaller than its full height.
        var height = min(HEIGHT, panel[3] - OFFSET_Y)
        var top = panel[1] + OFFSET_Y
        var leftX = panel[0] - width
        var rightX = panel[0] + panel[2]
        // When the right bar would leave the screen, both bars go left of the panel's parent.
        if (rightX + width > screenWidth) {
            top = panel[5]
            height = panel[7]
            // Both bars sit left of the parent: the right bar just inside, the left bar a further
            // width and gap beyond it.
            rightX = panel[4] - GAP - width
            leftX = rightX - GAP - width
        }
        if (StatusBars.leftBarMode != StatusBars.DISABLED) renderBar(g, client, StatusBars.leftBarMode, leftX, top, width, height)
        if (StatusBars.rightBarMode != StatusBars.DISABLED) renderBar(g, client, StatusBars.rightBarMode, rightX, top, width, height)
        drawn[0] = leftX
        drawn[1] = rightX
        drawn[2] = top
        drawn[3] = height
    }

    /**
     * Reused on every frame so no array is allocated per draw; it is filled by sidePanel before
     * any read.
     */
    private val panel = IntArray(8)

    private fun renderBar(g: Graphics, client: ClientApi, mode: Int, x: Int, y: Int, width: Int, height: Int) {
        // Guards against a zero maximum (e.g. base level not yet loaded), which would divide by
        // zero.
        val max = max(1, StatusBars.maximum(client, mode))
        val current = StatusBars.current(client, mode)
        val filledCurrent = barHeight(max, current, height)

        g.drawRect(x, y, width, height, BACKGROUND)
        g.fillRect(x, y, width, height, BACKGROUND)
        // The fill rises from the bottom and is inset by the border on each side, e.g. height 252
        // with a fill of 126 starts 126 pixels down.
        g.fillRect(x + BORDER, y + BORDER + (height - filledCurrent), width - 2 * BORDER, filledCurrent - 2 * BORDER, colour(client, mode))

        if (StatusBars.enableRestorationBars) renderRestore(g, client, mode, x, y, width, height, max, filledCurrent)
        // Icons and counters are skipped on bars narrower than 16 pixels, where they would not
        // fit.
        if ((StatusBars.enableSkillIcon || StatusBars.enableCounter) && width >= MIN_ICON_AND_COUNTER_WIDTH) {
            renderIconAndCounter(g, client, mode, x, y, width, current)
        }
    }

    /**
     * Draws the hovered item's restore above the current fill, or fills the rest of the bar in the
     * overheal colour when it would pass the maximum.
     */
    private fun renderRestore(
        g: Graphics, client: ClientApi, mode: Int, x: Int, y: Int, width: Int, height: Int,
        max: Int, filledCurrent: Int,
    ) {
        val heal = StatusBars.restore(client, mode)
        if (heal <= 0) return
        // The restore uses the same scale as the fill, so the two heights add up in pixels.
        val filledHeal = barHeight(max, heal, height)
        when {
            // When current plus restore passes the bar's height, everything above the current fill
            // is drawn in the overheal colour.
            filledHeal + filledCurrent > height -> g.fillRect(
                x + BORDER, y + BORDER, width - 2 * BORDER,
                height - filledCurrent - BORDER, OVERHEAL,
            )
            else -> g.fillRect(
                x + BORDER, y + BORDER + height - (filledCurrent + filledHeal),
                width - 2 * BORDER, filledHeal, healColour(mode),
            )
        }
    }

    private fun renderIconAndCounter(
        g: Graphics, client: ClientApi, mode: Int, x: Int, y: Int, width: Int,
        current: Int,
    ) {
        if (StatusBars.enableSkillIcon) {
            if (mode == StatusBars.SPECIAL_ATTACK) {
                // Special attack uses the attack icon, scaled to a fixed size.
                g.spriteScaled(ATTACK_ICON, x + width / 2 - ATTACK_ICON_SIZE / 2, y + OFFSET_Y, ATTACK_ICON_SIZE, ATTACK_ICON_SIZE)
            } else {
                val icon = icon(client, mode)
                g.sprite(icon, x + width / 2 - g.spriteWidth(icon) / 2, y + OFFSET_Y)
            }
        }
        // The counter is skipped until the font has loaded.
        if (StatusBars.enableCounter && g.fontReady()) {
            g.font(0)
            val text = current.toString()
            // The counter sits lower when an icon is drawn above it.
            val yOffset = if (StatusBars.enableSkillIcon) SKILL_ICON_HEIGHT else COUNTER_ICON_HEIGHT
            g.text(x + width / 2 - g.textWidth(text) / 2, y + yOffset, text, -1, 0xFF000000.toInt())
        }
    }

    /** The filled part of a bar of the given height, rounded to the nearest pixel; full at or past the maximum. */
    @JvmStatic
    fun barHeight(max: Int, current: Int, height: Int): Int {
        val fraction = current.toDouble() / max
        // A fraction at or above 1 fills the bar, so over-maximum values never overdraw it; e.g.
        // 45 of 99 in 252 pixels rounds to 115.
        return if (fraction >= 1) height else round(fraction * height).toInt()
    }

    /**
     * The bar's fill colour: hitpoints changes when poisoned, then diseased; prayer while a prayer is
     * active; run energy while resting.
     */
    @JvmStatic
    fun colour(client: ClientApi, mode: Int): Int = when (mode) {
        StatusBars.HITPOINTS -> when {
            // Poison takes priority over disease when both varps are set.
            client.varp(StatusBars.POISON_VARP) > 0 -> POISONED
            client.varp(StatusBars.DISEASE_VARP) > 0 -> DISEASE
            else -> HEALTH
        }
        StatusBars.PRAYER -> if (prayerActive(client)) ACTIVE_PRAYER else PRAYER
        StatusBars.RUN_ENERGY -> if (client.varp(StatusBars.MOVEMENT_VARP) == StatusBars.RESTING) RUN_RESTING else ENERGY
        StatusBars.SPECIAL_ATTACK -> SPECIAL_ATTACK
        else -> SUMMONING
    }

    /**
     * Special attack has no heal colour of its own and uses the summoning one.
     */
    private fun healColour(mode: Int): Int = when (mode) {
        StatusBars.HITPOINTS -> HEAL
        StatusBars.PRAYER -> PRAYER_HEAL
        StatusBars.RUN_ENERGY -> ENERGY_HEAL
        else -> SUMMONING_HEAL
    }

    /** True when a prayer is active; with curses in use a separate varp is read. */
    @JvmStatic
    fun prayerActive(client: ClientApi): Boolean = client.varp(
        if (client.varp(1584) == 1) 1582 else 1395,
    ) != 0

    private fun icon(client: ClientApi, mode: Int): Int {
        val (orb, child, fallback) = when (mode) {
            StatusBars.HITPOINTS -> Triple(HEALTH_ORB, HEALTH_ICON, HEART)
            StatusBars.PRAYER -> Triple(PRAYER_ORB, PRAYER_ICON, PRAYER_SPRITE)
            StatusBars.RUN_ENERGY -> Triple(ENERGY_ORB, ENERGY_ICON, RUN_SPRITE)
            else -> Triple(SUMMONING_ORB, SUMMONING_ICON, SUMMONING_SPRITE)
        }
        val widget = client.widget(orb, child)
        val sprite = widget?.spriteId() ?: -1
        // A negative sprite id means the orb widget has no sprite, so the fixed fallback sprite is
        // used.
        return if (sprite >= 0) sprite else fallback
    }
}
