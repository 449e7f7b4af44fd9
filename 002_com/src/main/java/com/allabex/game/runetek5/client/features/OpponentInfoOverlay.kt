package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport

/**
 * The opponent panel of [OpponentInfo]: the opponent's name and its health, as hitpoints when its
 * maximum is known, else as a percentage of its health bar.
 */
object OpponentInfoOverlay {
    /** The name drawn last frame, null when the panel drew nothing. */
    @JvmField var drawnName: String? = null

    /** The health label drawn last frame, null when none. */
    @JvmField var drawnLabel: String? = null

    /** The last health ratio and scale seen, kept while the health bar is hidden. */
    private var lastRatio = -1
    private var lastScale = -1

    /** Forgets the last drawn opponent and its health. */
    @JvmStatic
    fun reset() {
        drawnName = null
        drawnLabel = null
        lastRatio = -1
        lastScale = -1
    }

    /**
     * The health label for a bar at [ratio] of [scale]: "h/max", "p%" or "h/max (p%)" by
     * [style]; the percentage alone when [maxHealth] is unknown.
     */
    @JvmStatic
    fun label(ratio: Int, scale: Int, maxHealth: Int?, style: Int): String {
        // ratio 7 of scale 30 gives "23.3%". String.format uses the default locale, so the decimal
        // mark may be a comma. Callers must pass scale > 0, because 0 gives a non-finite value.
        val percent = String.format("%.1f%%", ratio * 100.0 / scale)
        if (maxHealth == null || style == OpponentInfo.STYLE_PERCENTAGE) return percent
        // ratio 7/30 with maxHealth 85 gives round(19.83) = 20, so "20/85", or "20/85 (23.3%)" for
        // STYLE_BOTH. ratio 1/30 with maxHealth 10 rounds to 0 and is raised to 1 below.
        var health = Math.round(ratio.toDouble() * maxHealth / scale).toInt()
        // A bar that is not empty always stands for at least one hitpoint.
        if (ratio > 0 && health < 1) health = 1
        val hitpoints = "$health/$maxHealth"
        return if (style == OpponentInfo.STYLE_BOTH) "$hitpoints ($percent)" else hitpoints
    }

    @JvmField
    val panel: PanelOverlay = object : OverlayPanel("OpponentInfoOverlay") {
        override fun render(g: Graphics, view: Viewport): Size? {
            val opponent = OpponentInfo.lastOpponent
            if (!OpponentInfo.enabled || !OpponentInfo.showOpponentHealthOverlay || opponent == null) {
                reset()
                return null
            }
            // Returns without reset(), so drawnName and drawnLabel keep the previous frame's
            // values until the font is ready.
            if (!g.fontReady()) return null
            // An opponent with no name clears the panel state, like having no opponent.
            val name = OpponentInfo.nameOf(opponent) ?: run { reset(); return null }
            val ratio = opponent.healthRatio()
            val scale = opponent.healthScale()
            // A negative ratio or a zero scale means no bar this frame. The last good pair is
            // kept, so the label stays while the bar is hidden.
            if (ratio >= 0 && scale > 0) {
                lastRatio = ratio
                lastScale = scale
            }
            panelComponent.addLine(name, -1, "", -1)
            var label: String? = null
            if (lastRatio >= 0 && lastScale > 0) {
                label = label(lastRatio, lastScale, OpponentInfo.maxHealthOf(opponent), OpponentInfo.hitpointsDisplayStyle)
                panelComponent.addLine("Health", -1, label, -1)
            }
            // The drawn fields are set only when the panel reports a size, so tests see null when
            // nothing was drawn.
            return super.render(g, view).also {
                drawnName = if (it != null) name else null
                drawnLabel = if (it != null) label else null
            }
        }
    }
}
