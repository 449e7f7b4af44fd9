package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.InfoBoxes
import com.allabex.game.runetek5.plugin.PluginImage
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Task
import com.allabex.game.runetek5.plugin.api.Viewport
import kotlin.math.max

object BoostsOverlay {
    @JvmField
    var panelRows: List<String>? = null
    @JvmField
    var compactRows: List<String>? = null

    /** Opens this feature's settings screen; offered from both overlays' menus. */
    private fun configure(): Task = Task {
        PluginManagerScreen.openSettings(Boosts.DESCRIPTOR.id)
    }

    /**
     * The full panel display: the next-restore countdowns, then one row per skill selected in
     * [Boosts.toDisplay]. Shows nothing unless [Boosts.displayPanel] and [Boosts.active].
     */
    @JvmField
    val panel: PanelOverlay = object : OverlayPanel("BoostsOverlay") {
        init {
            priority = 0.5f
            addMenuEntry("Configure", "Boosts overlay", configure())
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            // Cleared before any early return, so a frame that draws nothing never leaves the
            // previous frame's rows behind.
            panelRows = null
            val client = Boosts.context()?.client() ?: return null
            if (!Boosts.active(client) || !Boosts.displayPanel) return null
            if (!g.fontReady()) return null

            val rows = mutableListOf<String>()
            // Minus one means no pending restore; that countdown is then omitted.
            var restoreTicks = Boosts.changeDownTicks(client)
            if (restoreTicks != -1) {
                val restore = Boosts.changeDownSeconds(client).toString()
                panelComponent.addLine("Next + restore in", -1, restore, -1)
                rows.add("Next + restore in $restore")
            }
            restoreTicks = Boosts.changeUpTicks(client)
            if (restoreTicks != -1) {
                val restore = Boosts.changeUpSeconds(client).toString()
                panelComponent.addLine("Next - restore in", -1, restore, -1)
                rows.add("Next - restore in $restore")
            }
            // Skill indices 0 to 24 are used directly into toDisplay and the sprite table, so both
            // must hold at least 25 entries.
            for (skill in 0 until 25) {
                if (!Boosts.toDisplay[skill]) continue
                val level = client.skillLevel(skill)
                val base = client.skillBaseLevel(skill)
                val change = level - base
                val colour = Boosts.colour(change)
                // Relative mode shows just the delta; absolute mode shows boosted/base, with the
                // boosted level carrying the change colour.
                val value = if (Boosts.relativeBoost) {
                    Boosts.relative(change)
                } else {
                    "${colourTag(colour)}$level${colourTag(-1)}/$base"
                }
                panelComponent.addLine(Skill.name(skill), -1, value, colour)
                // The text row drops the colour tags, so absolute mode records plain "level/base"
                // rather than the tagged value.
                rows.add("${Skill.name(skill)} ${if (Boosts.relativeBoost) value else "$level/$base"}")
            }
            // Rows are published only when the panel actually rendered a size; a null render keeps
            // panelRows null.
            return super.render(g, view).also { if (it != null) panelRows = rows }
        }
    }

    /**
     * The compact display: a column of skill icons, each with its value beside it, one row per
     * displayed skill with a non-zero boost, followed by the restore countdowns. Sized to the
     * drawn content.
     */
    @JvmField
    val compact: PanelOverlay = object : PanelOverlay("CompactBoostsOverlay") {
        private val size = Size()
        private var curY = 0
        private var maxX = 0

        init {
            priority = 0.5f
            addMenuEntry("Configure", "Boosts overlay", configure())
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            compactRows = null
            val client = Boosts.context()?.client() ?: return null
            if (!Boosts.active(client) || !Boosts.compactDisplay) return null
            if (!g.fontReady()) return null

            // Position and width are per-frame state; resetting here keeps rows from stacking
            // below the last frame's.
            curY = 0
            maxX = 0
            val rows = mutableListOf<String>()
            val fontHeight = g.fontHeight()
            for (skill in 0 until 25) {
                val level = client.skillLevel(skill)
                val change = level - client.skillBaseLevel(skill)
                // Unlike the panel, the compact view skips skills sitting at their base level.
                if (!Boosts.toDisplay[skill] || change == 0) continue
                val label = if (Boosts.relativeBoost) Boosts.relative(change) else "$level"
                drawBoost(g, fontHeight, SkillSprites.ICONS[skill], null, Boosts.colour(change), label)
                rows.add("${Skill.name(skill)} $label")
            }

            // The countdowns come after the skills here, minus first then plus, the reverse of the
            // panel's order.
            var restoreTicks = Boosts.changeUpTicks(client)
            if (restoreTicks != -1) {
                val restore = Boosts.changeUpSeconds(client).toString()
                drawBoost(g, fontHeight, -1, debuffed, Boosts.timeColour(restoreTicks), restore)
                rows.add("- $restore")
            }

            restoreTicks = Boosts.changeDownTicks(client)
            if (restoreTicks != -1) {
                val restore = Boosts.changeDownSeconds(client).toString()
                drawBoost(g, fontHeight, -1, buffed, Boosts.timeColour(restoreTicks), restore)
                rows.add("+ $restore")
            }

            // Nothing drawn - report no size.
            if (rows.isEmpty()) {
                return null
            }
            compactRows = rows
            return size.set(maxX, curY)
        }

        /**
         * Draws [image], or [spriteId] scaled to the icon size when [image] is null, at the left,
         * then [text] right-aligned in the fixed-width column beside it, and moves down one row.
         */
        private fun drawBoost(g: Graphics, fontHeight: Int, spriteId: Int, image: PluginImage?, colour: Int, text: String) {
            val imageWidth = SMALL_ICON
            val imageHeight = SMALL_ICON
            if (image != null) {
                g.image(image as Image, 0, curY)
            } else {
                g.spriteScaled(spriteId, 0, curY, imageWidth, imageHeight)
            }

            // Right-aligns inside the value column: with a 10-pixel text, x = 16 + 2 + (22 - 10) =
            // 30. Text wider than 22 pixels starts further left and overlaps the padding.
            val xOffset = imageWidth + H_PADDING + (TEXT_WIDTH - g.textWidth(text))
            // The y passed is the text baseline, one font height below the row's top.
            InfoBoxes.outlined(g, xOffset, curY + fontHeight, text, colour)

            // The row advances by the taller of icon and font, so e.g. a 12-pixel font still gives
            // 16 + 1 = 17 pixels per row.
            curY += max(imageHeight, fontHeight) + V_PADDING
            // Width is fixed per row, not measured, so every row reports 16 + 2 + 22 = 40.
            maxX = max(maxX, imageWidth + H_PADDING + TEXT_WIDTH)
        }
    }

    private val debuffed: PluginImage = BoostImages.debuffedSmall()
    private val buffed: PluginImage = BoostImages.buffedSmall()

    /** Builds a `<col=rrggbb>` tag from the colour's RGB part. */
    private fun colourTag(argb: Int): String {
        // The alpha byte is masked off and the hex padded to six digits, e.g. 0xFF00FF00 gives
        // "<col=00ff00>"; -1 gives "<col=ffffff>".
        val hex = (argb and 0xFFFFFF).toString(16).padStart(6, '0')
        return "<col=$hex>"
    }

    private const val H_PADDING = 2
    private const val V_PADDING = 1
    /** Fixed width of the value column right of the icon. */
    private const val TEXT_WIDTH = 22
    /** Width and height the icons are drawn at. */
    private const val SMALL_ICON = 16
}
