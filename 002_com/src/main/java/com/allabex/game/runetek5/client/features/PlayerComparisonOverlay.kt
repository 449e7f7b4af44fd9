package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Viewport

/**
 * Compares your combat levels with a player opponent's looked-up hiscore levels: a title, a
 * header, and one row per combat skill, coloured by who is higher.
 */
object PlayerComparisonOverlay {
    /**
     * Signed ARGB ints: -0xff0100 is 0xFF00FF00, -0x10000 is 0xFFFF0000, and -1 is 0xFFFFFFFF.
     */
    private const val HIGHER = -0xff0100
    private const val LOWER = -0x10000
    private const val EQUAL = -1

    /** Attack, Strength, Defence, Hitpoints, Ranged, Magic and Prayer. */
    @JvmField val COMBAT_SKILLS = intArrayOf(0, 2, 1, 3, 4, 6, 5)

    /** Rows drawn last frame (title and header included), 0 when none. */
    @JvmField var drawnRows: Int = 0

    @JvmField
    val panel: PanelOverlay = object : OverlayPanel("PlayerComparisonOverlay") {
        override fun render(g: Graphics, view: Viewport): Size? {
            // Reset first so every early return reports 0.
            drawnRows = 0
            // Only player opponents have hiscores; npcs draw nothing.
            val opponent = OpponentInfo.lastOpponent as? Player ?: return null
            if (!OpponentInfo.enabled) return null
            val client = OpponentInfo.context()?.client() ?: return null
            if (!g.fontReady()) return null
            val name = OpponentInfo.nameOf(opponent) ?: return null
            val theirs = HiscoreLookup.lookup(name)?.levels ?: return null
            panelComponent.addLine(name, -1, "", -1)
            panelComponent.addLine("Skill", -1, "You/Them", -1)
            var rows = 2
            for (skill in COMBAT_SKILLS) {
                // A skill past the end of the looked-up levels, or with a negative level, is
                // skipped, so there may be fewer than seven skill rows.
                val them = if (skill < theirs.size) theirs[skill] else -1
                if (them < 0) continue
                val mine = client.skillBaseLevel(skill)
                val colour = if (mine > them) HIGHER else if (mine < them) LOWER else EQUAL
                panelComponent.addLine(Skill.name(skill), -1, "$mine/$them", colour)
                rows++
            }
            return super.render(g, view).also { if (it != null) drawnRows = rows }
        }
    }
}
