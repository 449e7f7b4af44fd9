package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.Widget

/**
 * What [BarrowsBrothers] draws: the brothers' letters on the minimap, the crypt panel listing the
 * brothers and the reward potential, and the outline around the puzzle door's answer. Each part
 * records what it drew last frame.
 */
object BarrowsOverlay {
    /**
     * Both colours are opaque ARGB: the shadow is black and the answer outline is green.
     */
    private const val SHADOW = -0x1000000
    private const val ANSWER_COLOUR = -0xff0100

    /** Letters drawn on the minimap last frame. */
    @JvmField var drawnLetters: Int = 0

    /** Brother lines the panel drew last frame. */
    @JvmField var drawnLines: Int = 0

    /** The reward potential text the panel drew last frame, null when it drew nothing. */
    @JvmField var drawnPotential: String? = null

    /** The puzzle choice outlined last frame, null when none. */
    @JvmField var drawnAnswer: Widget? = null

    private val area = IntArray(4)
    private val point = IntArray(2)

    /** The crypt panel: one line per brother, coloured living or slain, then the reward potential. */
    @JvmField
    val panel: PanelOverlay = object : OverlayPanel("BarrowsOverlay") {
        override fun render(g: Graphics, view: Viewport): Size? {
            // These are cleared first, so a frame that draws nothing reports zero lines and no
            // potential.
            drawnLines = 0
            drawnPotential = null
            val client = BarrowsBrothers.context()?.client() ?: return null
            if (!BarrowsBrothers.enabled || !BarrowsBrothers.overlayOpen) return null
            if (!g.fontReady()) return null
            var lines = 0
            for (brother in BarrowsBrothers.BROTHERS) {
                val slain = BarrowsBrothers.isSlain(client, brother)
                val colour = if (slain) BarrowsBrothers.deadBrotherLocColour else BarrowsBrothers.brotherLocColour
                panelComponent.addLine(brother.name, -1, if (slain) "Slain" else "Alive", colour)
                lines++
            }
            val potential = BarrowsBrothers.rewardPotential()
            // Multiplying before dividing keeps small potentials from rounding to zero. The
            // integer division still rounds down.
            val percent = "${potential * 100 / BarrowsBrothers.MAX_POTENTIAL}%"
            panelComponent.addLine("Potential:", -1, percent, -1)
            // The counts are recorded only when the panel actually returned a size, meaning it
            // drew.
            return super.render(g, view).also {
                if (it != null) {
                    drawnLines = lines
                    drawnPotential = percent
                }
            }
        }
    }

    /** Outlines the puzzle door's answer while the puzzle is open. */
    @JvmStatic
    fun drawFrame(g: Graphics, client: ClientApi) {
        drawnAnswer = null
        if (!BarrowsBrothers.enabled || !BarrowsBrothers.showPuzzleAnswer) return
        // Without a puzzle answer nothing is outlined, and drawnAnswer stays null.
        val answer = BarrowsBrothers.puzzleAnswer(client) ?: return
        if (answer.isHidden()) return
        g.drawRect(answer.screenX(), answer.screenY(), answer.width(), answer.height(), ANSWER_COLOUR)
        drawnAnswer = answer
    }

    /** Letters each brother's mound on the minimap while the barrows surface is loaded. */
    @JvmStatic
    fun drawMinimap(g: Graphics, client: ClientApi) {
        drawnLetters = 0
        if (!BarrowsBrothers.enabled || !BarrowsBrothers.showBrotherLoc || !g.fontReady()) return
        if (!BarrowsBrothers.isBarrowsLoaded(client) || !client.minimapArea(area)) return
        // Clipping to the minimap area keeps letters near its edge from spilling out. The clip is
        // lifted after the loop.
        g.clip(area[0], area[1], area[2], area[3])
        var letters = 0
        for (brother in BarrowsBrothers.BROTHERS) {
            // Brothers that do not project onto the minimap are skipped and not counted.
            if (!client.projectMinimap(brother.x, brother.y, point)) continue
            val colour = if (BarrowsBrothers.isSlain(client, brother)) BarrowsBrothers.deadBrotherLocColour
            else BarrowsBrothers.brotherLocColour
            g.textCentered(point[0], point[1], brother.name.substring(0, 1), colour, SHADOW)
            letters++
        }
        g.unclip()
        drawnLetters = letters
    }
}
