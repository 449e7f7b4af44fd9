/*
 * Draws XpGlobes.globes each frame as a row or column of orbs, sized and coloured from the
 * XpGlobes settings. render lays out positions and returns the overlay size. renderProgressCircle
 * draws the cached ring images and the skill icon, and on hover adds a darkened layer, a
 * percentage label and a tooltip built by tooltipLines. render resets drawnGlobes and hoveredSkill
 * at the start of every frame. Hovering a globe also refreshes its timestamp so tick does not
 * expire it.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.PanelComponent
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Viewport

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.ceil

/**
 * Draws the [XpGlobes] orbs: a progress ring around each skill icon, a hover tooltip
 * overlay, and right-click actions ("Configure", "Flip").
 */
object XpGlobesOverlay : PanelOverlay("XpGlobesOverlay") {

    /**
     * Gap in pixels between consecutive orbs.
     */
    private const val MINIMUM_STEP = 10
    private const val PROGRESS_START_RADIUS = 90.0
    /**
     * Minimum ring thickness used for padding; the larger of this and the arc stroke width sets
     * imageOffset.
     */
    private const val PROGRESS_BACKGROUND_SIZE = 5
    private const val TOOLTIP_RECT_SIZE_X = 150
    /**
     * Icon side as a fraction of the orb size minus the stroke width.
     */
    private const val GLOBE_ICON_RATIO = 0.65
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val OPAQUE_BLACK = 0xFF000000.toInt()

    /**
     * Set during render: the number of globes drawn this frame and the skill under the mouse, or
     * -1 when there is none.
     */
    @JvmField var drawnGlobes = 0
    @JvmField var hoveredSkill = -1

    private val size = Size()
    /**
     * Ring images cached per skill index 0..24, created on first draw and updated every frame.
     */
    private val images = arrayOfNulls<XpGlobeImages>(25)
    /**
     * One panel is reused for every tooltip, and drawTooltip clears its lines before rebuilding
     * them.
     */
    private val tooltip = PanelComponent().also { it.preferredWidth = TOOLTIP_RECT_SIZE_X }

    init {
        position = OverlayPosition.TOP_CENTER
        addMenuEntry("Configure", "XP Globes overlay") { PluginManagerScreen.openSettings(XpGlobes.DESCRIPTOR.id) }
        addMenuEntry("Flip", "XP Globes overlay") { XpGlobes.flip() }
    }

    /** Percentage of progress between the [startXp] goal and the [goalXp] goal. */
    @JvmStatic
    fun skillProgress(startXp: Int, currentXp: Long, goalXp: Int): Double {
        // For example, start 1000, current 1500 and goal 2000 give 50.0; a goal at or below the
        // start counts as 100, and xp past the goal yields more than 100.
        val totalGoalXp = (goalXp - startXp).toDouble()
        return if (totalGoalXp <= 0.0) 100.0 else (currentXp - startXp) / totalGoalXp * 100.0
    }

    override fun render(g: Graphics, view: Viewport): Size? {
        drawnGlobes = 0
        hoveredSkill = -1

        val c = XpGlobes.context() ?: return null // no context (pre-start) → overlay renders nothing
        val client = c.client()
        val globes = XpGlobes.globes
        if (!XpGlobes.enabled || globes.isEmpty() || client.gameState() != GameState.LOGGED_IN) {
            return null // renders nothing
        }

        val orbSize = XpGlobes.xpOrbSize
        // Padding around each orb so the ring fits: stroke 2 gives ceil(5/2) = 3, and stroke 9
        // gives ceil(9/2) = 5. With orb size 40 the step is 50, so orbs start at 3, 53 and 103
        // along the main axis.
        val imageOffset = ceil(maxOf(PROGRESS_BACKGROUND_SIZE, XpGlobes.progressArcStrokeWidth) / 2.0).toInt()
        val step = MINIMUM_STEP + orbSize
        var imagePosition = imageOffset

        // translate coordinates to fit overlay
        val mouseX = OverlayLayout.mouseX() - boundsX
        val mouseY = OverlayLayout.mouseY() - boundsY

        for (xpGlobe in globes) {
            val state = XpGlobes.state(xpGlobe.skill)
            // Tracker goals are preferred; without a state, the range falls back to the xp band of
            // the globe's current level.
            val startXp = if (state != null) state.startLevelExp else XpTrackerState.xpForLevel(xpGlobe.currentLevel)
            val endXp = if (state != null) state.endLevelExp else XpTrackerState.xpForLevel(xpGlobe.currentLevel + 1)
            if (XpGlobes.alignOrbsVertically) {
                renderProgressCircle(g, xpGlobe, state, startXp, endXp, imageOffset, imagePosition, imageOffset, mouseX, mouseY)
            } else {
                renderProgressCircle(g, xpGlobe, state, startXp, endXp, imagePosition, imageOffset, imageOffset, mouseX, mouseY)
            }

            imagePosition += step
            drawnGlobes++
        }

        // For example, 3 globes with orb 40 and offset 3 give 3*43 + 10*2 = 149 along the main
        // axis and 40 + 6 = 46 across it.
        val spaceBetween = MINIMUM_STEP * (globes.size - 1)
        val length = globes.size * (orbSize + imageOffset) + spaceBetween
        return if (XpGlobes.alignOrbsVertically) size.set(orbSize + imageOffset * 2, length)
        else size.set(length, orbSize + imageOffset * 2)
    }

    private fun renderProgressCircle(
        g: Graphics, xpGlobe: XpGlobes.XpGlobe, state: XpTrackerState?, startXp: Int, endXp: Int,
        x: Int, y: Int, imageOffset: Int, mouseX: Int, mouseY: Int,
    ) {
        val orbSize = XpGlobes.xpOrbSize
        val globeRadius = orbSize / 2.0
        val globeCentreX = x + globeRadius
        val globeCentreY = y + globeRadius

        // A full circle is 360 degrees, so 50% progress gives -180.
        val progressArcAngle = -(3.6 * skillProgress(startXp, xpGlobe.currentXp, endXp)) // counter-clockwise from middle
        // OR-ing with OPAQUE_BLACK forces full alpha on the skill colour.
        val skillBarColor = if (XpGlobes.enableCustomArcColor) XpGlobes.progressArcColor
        else (SkillSprites.COLOURS[xpGlobe.skill] or OPAQUE_BLACK)

        var xpGlobeImages = images[xpGlobe.skill]
        if (xpGlobeImages == null) {
            xpGlobeImages = XpGlobeImages()
            images[xpGlobe.skill] = xpGlobeImages
        }
        // Receives the current settings and arc angle on every frame.
        xpGlobeImages.update(
            orbSize, orbSize + imageOffset * 2,
            XpGlobes.progressOrbBackgroundColor, XpGlobes.progressOrbOutLineColor,
            PROGRESS_BACKGROUND_SIZE, skillBarColor, XpGlobes.progressArcStrokeWidth,
            PROGRESS_START_RADIUS, progressArcAngle,
        )

        // Draw order is the under layer, then the skill icon, then the hover layers, then the over
        // layer on top.
        xpGlobeImages.under?.let { g.image(it, x - imageOffset, y - imageOffset) }

        drawSkillImage(g, xpGlobe, x, y)

        // hovered only inside the circle
        if ((mouseX - globeCentreX) * (mouseX - globeCentreX) + (mouseY - globeCentreY) * (mouseY - globeCentreY)
            <= globeRadius * globeRadius
        ) {
            // The hover test compares the squared distance from the centre with the squared
            // radius. An orb of 40 at (3,3) has its centre at (23,23), so the mouse at (37,37)
            // gives 392 ≤ 400 and hovers, while (38,38) gives 450 and does not.
            hoveredSkill = xpGlobe.skill

            xpGlobeImages.dark?.let { g.image(it, x - imageOffset, y - imageOffset) }
            drawProgressLabel(g, xpGlobe, startXp, endXp, globeCentreX.toInt(), globeCentreY.toInt())

            if (XpGlobes.enableTooltips) {
                drawTooltip(xpGlobe, state, endXp)
            }
        }

        xpGlobeImages.over?.let { g.image(it, x - imageOffset, y - imageOffset) }
    }

    private fun drawProgressLabel(g: Graphics, xpGlobe: XpGlobes.XpGlobe, startXp: Int, endXp: Int, cx: Int, cy: Int) {
        // No label is drawn once the goal is reached or before the font is ready; the percentage
        // is truncated, so 99.9 shows as 99%.
        if (endXp <= xpGlobe.currentXp || !g.fontReady()) return
        g.font(1)
        val progressText = skillProgress(startXp, xpGlobe.currentXp, endXp).toInt().toString() + "%"
        g.text(cx - g.textWidth(progressText) / 2, cy + g.fontHeight() / 2, progressText, WHITE, OPAQUE_BLACK)
    }

    private fun drawSkillImage(g: Graphics, xpGlobe: XpGlobes.XpGlobe, x: Int, y: Int) {
        val orbSize = XpGlobes.xpOrbSize
        // For example, orb 40 with stroke 2 gives 38 * 0.65 = 24.7, truncated to 24, placed at 20
        // - 12 = 8 from the orb's corner so it is centred.
        val iconSize = ((orbSize - XpGlobes.progressArcStrokeWidth) * GLOBE_ICON_RATIO).toInt()
        if (iconSize > 0) {
            g.spriteScaled(
                SkillSprites.ICONS[xpGlobe.skill],
                x + orbSize / 2 - iconSize / 2, y + orbSize / 2 - iconSize / 2, iconSize, iconSize,
            )
        }
    }

    /**
     * Stamping the time while the globe is hovered keeps tick from expiring it and makes it the
     * newest for eviction.
     */
    private fun drawTooltip(xpGlobe: XpGlobes.XpGlobe, state: XpTrackerState?, endXp: Int) {
        xpGlobe.time = XpGlobes.clock() // reset global disappear timer
        val ctx = XpGlobes.context() ?: return
        val client = ctx.client()

        tooltip.children.clear()
        tooltipLines(tooltip, xpGlobe, state, endXp)
        client.addTooltip(tooltip)
    }

    /** The tooltip's lines, split out from [drawTooltip]. */
    @JvmStatic
    fun tooltipLines(panel: PanelComponent, globe: XpGlobes.XpGlobe, state: XpTrackerState?, goalXp: Int) {
        // The name with level and the current xp always appear; the remaining rows need the goal
        // to be above current xp.
        panel.addLine(Skill.name(globe.skill), WHITE, globe.currentLevel.toString(), WHITE)
        panel.addLine("Current XP:", XpGlobes.ORANGE, InventoryValue.withCommas(globe.currentXp), WHITE)
        if (goalXp <= globe.currentXp) return
        if (XpGlobes.showActionsLeft && state != null) {
            val actionsLeft = state.actionsRemaining()
            // Int.MAX_VALUE for actions and 0 for xp per hour act as no-estimate markers and hide
            // their rows.
            if (actionsLeft != Int.MAX_VALUE) {
                panel.addLine("Actions left:", XpGlobes.ORANGE, InventoryValue.withCommas(actionsLeft), WHITE)
            }
        }
        if (XpGlobes.showXpLeft) {
            panel.addLine("XP left:", XpGlobes.ORANGE, InventoryValue.withCommas(goalXp - globe.currentXp), WHITE)
        }
        if (XpGlobes.showXpHour && state != null) {
            val xpHr = state.xpPerHour()
            if (xpHr != 0) {
                panel.addLine("XP per hour:", XpGlobes.ORANGE, InventoryValue.withCommas(xpHr), WHITE)
            }
        }
        if (XpGlobes.showTimeTilGoal && state != null) {
            // Shown whenever a state exists, with no check on the returned text.
            panel.addLine("Time left:", XpGlobes.ORANGE, state.timeTillLevel(0), WHITE)
        }
    }
}
