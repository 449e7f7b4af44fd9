/*
 * Draws an XP box for each skill in the tracker's canvas list, each as its own resizable panel
 * overlay. sync rebuilds the registered panels whenever XpTracker.canvas no longer equals the
 * added list, reusing cached SkillPanel instances. Each panel's render checks tracker state, then
 * calls box, which draws the header lines and calls bar for the progress bar. The drawn flag
 * records whether the last render produced a box, which drawnLastFrame counts. forget clears only
 * the added list, so the next sync re-adds panels without removing earlier ones first.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Viewport

/** The on-screen XP lines for every skill on the canvas, one panel box per skill. */
object XpTrackerOverlay {

    private const val WIDTH = 150
    private const val ICON = 25
    private const val BAR_HEIGHT = 12
    private const val BAR_BACKGROUND = 0xFF3D3831.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val BLACK = 0xFF000000.toInt()

    /** One skill's panel box, with a menu entry opening the plugin settings. */
    class SkillPanel(@JvmField val skill: Int) :
        PanelOverlay("XpInfoBoxOverlay_" + Skill.name(skill)) {
        @JvmField
        var drawn: Boolean = false
        private val size = Size()

        init {
            resizable = true
            addMenuEntry("Configure", "XP Tracker overlay") {
                PluginManagerScreen.openSettings(XpTracker.DESCRIPTOR.id)
            }
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            // Reset before any early return, so a skipped frame leaves drawn false and
            // drawnLastFrame stays accurate.
            drawn = false
            val context = XpTracker.context() ?: return null
            val client = context.client() ?: return null
            if (!XpTracker.enabled || !g.fontReady() ||
                client.gameState() != GameState.LOGGED_IN ||
                skill !in XpTracker.canvasShown()
            ) return null
            val state = XpTracker.states[skill] ?: return null
            g.font(0)
            // A positive preferredWidth (set when the panel is resized) wins; otherwise the
            // default of 150 is used.
            val width = if (preferredWidth > 0) preferredWidth else WIDTH
            val height = box(g, skill, state, 0, 0, width, backgroundColour)
            drawn = true
            return size.set(width, height)
        }
    }

    /**
     * Indexed by skill id and kept across syncs, so a skill that comes back reuses its earlier
     * panel instance.
     */
    private val panels = arrayOfNulls<SkillPanel>(25)
    private val added = ArrayList<Int>()

    /** How many skill boxes were drawn last frame. */
    @JvmStatic
    fun drawnLastFrame(): Int = added.count { panels[it]?.drawn == true }

    /** Keeps one [SkillPanel] per canvas skill registered on the overlay layer. */
    @JvmStatic
    fun sync(context: PluginContext) {
        val canvas = XpTracker.canvas
        // Equal lists mean nothing changed, so this skips removing and re-adding every panel on
        // each call.
        if (canvas == added) return
        // Every added panel is removed first, then the whole canvas list is added back in its
        // order.
        for (skill in added) panels[skill]?.let { context.removeOverlay(it) }
        added.clear()
        for (skill in canvas) {
            val panel = panels[skill] ?: SkillPanel(skill).also { panels[skill] = it }
            context.addOverlay(panel)
            added.add(skill)
        }
    }

    /** Forgets which panels were added, without removing them from the context. */
    @JvmStatic
    fun forget() {
        added.clear()
    }

    /** Draws one skill box and returns its height. */
    private fun box(
        g: Graphics,
        skill: Int,
        state: XpTrackerState,
        x: Int,
        y: Int,
        width: Int,
        background: Int,
    ): Int {
        val lineHeight = g.fontHeight()
        // The header fits the icon or two text lines, whichever is taller; with a font height of
        // 12, 2 + max(25, 24) = 27, giving a total height of 27 + 2 + 12 + 2 = 43.
        val headerHeight = 2 + maxOf(ICON, lineHeight * 2)
        val height = headerHeight + 2 + BAR_HEIGHT + 2
        PanelComponent.background(g, x, y, width, height, background)
        g.sprite(SkillSprites.ICONS[skill], x + 3, y + 2)

        val textX = x + 3 + ICON + 4
        val right = x + width - 4
        var baseline = y + 2 + lineHeight
        // Two rows, top mode then bottom mode, each showing a label and its value for this state.
        for (label in intArrayOf(XpTracker.onScreenDisplayMode, XpTracker.onScreenDisplayModeBottom)) {
            g.text(textX, baseline, XpTracker.LABELS[label] + ":", WHITE, BLACK)
            g.textRight(right, baseline, XpTracker.labelValue(label, state), WHITE, BLACK)
            baseline += lineHeight
        }
        bar(g, skill, state, x + 3, y + headerHeight + 2, width - 6)
        return height
    }

    /** The coloured progress bar with level labels around it. */
    private fun bar(g: Graphics, skill: Int, state: XpTrackerState, x: Int, y: Int, width: Int) {
        g.fillRect(x, y, width, BAR_HEIGHT, BAR_BACKGROUND)
        // progress() is a percentage; a 144-pixel bar at 50 fills 72 pixels, and the clamp keeps
        // out-of-range values inside the bar.
        val filled = (width * (state.progress() / 100.0)).toInt().coerceIn(0, width)
        // The colour table value gets a full alpha byte ORed into it before filling.
        g.fillRect(x, y, filled, BAR_HEIGHT, (0xFF shl 24) or SkillSprites.COLOURS[skill])
        val baseline = y + BAR_HEIGHT - 2
        val start = XpTrackerState.levelForXp(state.startLevelExp)
        // An end of 200,000,000 XP is shown as "200M" instead of a level number.
        val end = if (state.endLevelExp == 200_000_000) "200M"
        else XpTrackerState.levelForXp(state.endLevelExp).toString()
        g.text(x + 2, baseline, start.toString(), WHITE, BLACK)
        g.textRight(x + width - 2, baseline, end, WHITE, BLACK)
        g.textCentered(
            x + width / 2, baseline, XpTracker.twoDecimals(state.progress()) + "%", WHITE, BLACK,
        )
    }
}
