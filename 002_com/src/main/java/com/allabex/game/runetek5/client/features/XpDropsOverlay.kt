/*
 * Draws one frame of XP drops inside the given viewport as a vertical stack hung from a single
 * anchor x: an optional XP counter, an optional progress bar to the next level, and then the live
 * drops. Each section takes the current top y and returns the top for the section below it, so
 * draw must call them in that order. boxX turns the shared anchor into a left edge by
 * XpDrops.position, which lines every box up centred, left or right. Drops rise and fade by their
 * age in client cycles, and drawnLastFrame counts the drops actually drawn.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.Viewport

/**
 * The display half of the XP drops plugin: it lays out, fades and draws the counter, the
 * progress bar and the drops within the viewport rectangle it is handed.
 */
object XpDropsOverlay {

    /** Pixel font for each [XpDrops.size] choice. */
    private val FONTS = intArrayOf(0, 0, 1, 2, 2)

    /** Room left for the minimap when the viewport starts at the canvas origin. */
    private const val MINIMAP_WIDTH = 215
    private const val MARGIN = 8
    private const val COUNTER_WIDTH = 130
    private const val BAR_HEIGHT = 14

    private const val BACKGROUND = -0x63b9c2ce.toInt()
    private const val BORDER = -0xe1e1e2.toInt()
    private const val BAR_BACKGROUND = -0xc2c7cf.toInt()
    private const val BAR_FILL = -0xd057d1.toInt()
    private const val WHITE = -0x1
    private const val BLACK = -0x1000000

    @JvmStatic
    fun draw(g: Graphics, view: Viewport) {
        // Reset before any early return, so a frame that draws nothing leaves the count at zero.
        XpDrops.drawnLastFrame = 0
        val client = XpDrops.context()?.client() ?: return
        val loggedIn = XpDrops.enabled && g.fontReady() &&
            client.gameState() == GameState.LOGGED_IN
        if (!loggedIn) return

        g.font(FONTS[XpDrops.size])
        // Text and icons share each row, so it is as tall as the taller of the two; iconHeight
        // falls back to 25 when the sprite reports no height.
        val rowHeight = maxOf(g.fontHeight(),
            if (XpDrops.hideSkillIcons) 0 else iconHeight(g, SkillSprites.ICONS[0]))
        // With the viewport at the canvas origin, the right-aligned anchor moves in by
        // MINIMAP_WIDTH: for example, width 1000 gives 1000 - 8 - 215 = 777.
        val wide = view.x == 0 && view.y == 0
        // These cases must stay in step with boxX, which aligns each box on this anchor.
        val anchorX = when (XpDrops.position) {
            1 -> view.x + view.width / 2
            2 -> view.x + MARGIN
            else -> view.x + view.width - MARGIN - (if (wide) MINIMAP_WIDTH else 0)
        }
        var topY = view.y + MARGIN
        topY = counter(g, client, anchorX, topY)
        topY = progressBar(g, client, anchorX, topY)
        drops(g, client, anchorX, topY, rowHeight)
    }

    /** Left edge of a box of [width] anchored at [anchorX]. */
    private fun boxX(anchorX: Int, width: Int): Int = when (XpDrops.position) {
        1 -> anchorX - width / 2
        2 -> anchorX
        else -> anchorX - width
    }

    /** Draws the lifetime-XP counter; returns the next row's top. */
    private fun counter(g: Graphics, client: ClientApi, anchorX: Int, top: Int): Int {
        // Counter 0 hides it; 2 shows only the last skill and waits until one is set; any other
        // value sums skills 0 to 24.
        if (XpDrops.counter == 0) return top
        val single = XpDrops.counter == 2
        if (single && XpDrops.lastSkill < 0) return top

        // The sum is kept in a Long so that 25 skill totals cannot overflow an Int.
        var xp = 0L
        if (single) {
            xp = client.skillXp(XpDrops.lastSkill).toLong()
        } else {
            for (skill in 0 until 25) xp += client.skillXp(skill).toLong()
        }
        val rowHeight = maxOf(g.fontHeight(),
            if (single) iconHeight(g, SkillSprites.ICONS[XpDrops.lastSkill]) else 0) + 4
        val left = boxX(anchorX, COUNTER_WIDTH)
        g.fillRect(left, top, COUNTER_WIDTH, rowHeight, BACKGROUND)
        g.drawRect(left, top, COUNTER_WIDTH, rowHeight, BORDER)
        if (single) {
            val icon = SkillSprites.ICONS[XpDrops.lastSkill]
            g.sprite(icon, left + 2, top + (rowHeight - iconHeight(g, icon)) / 2)
        } else {
            // The baseline centres the text in the row: with rowHeight 20 and fontHeight 12 it is
            // top + 10 + 6 - 2 = top + 14.
            g.text(left + 5, top + rowHeight / 2 + g.fontHeight() / 2 - 2, "XP:", WHITE, BLACK)
        }
        g.textRight(left + COUNTER_WIDTH - 5, top + rowHeight / 2 + g.fontHeight() / 2 - 2,
            GroundItemRules.withCommas(xp.toLong()), WHITE, BLACK)
        return top + rowHeight + 2
    }

    /** Draws the to-next-level progress bar; returns the next row's top. */
    private fun progressBar(g: Graphics, client: ClientApi, anchorX: Int, top: Int): Int {
        if (XpDrops.progressBar == 0) return top
        // Value 1 follows the last skill; values from 2 up pick a fixed skill, value - 2, so 2
        // means skill 0.
        val skill = if (XpDrops.progressBar == 1) XpDrops.lastSkill else XpDrops.progressBar - 2
        if (skill < 0) return top
        val xp = client.skillXp(skill)
        val level = XpDrops.levelForXp(xp)
        val floorXp = XpDrops.xpForLevel(level)
        val roofXp = if (level >= 126) 200_000_000 else XpDrops.xpForLevel(level + 1)
        // For example, with floor 1000, roof 2000 and xp 1500 the fraction is 0.5, which fills 65
        // of the 130 pixels; a roof not above the floor shows a full bar.
        val fraction = if (roofXp <= floorXp) 1.0
            else (xp - floorXp).toDouble() / (roofXp - floorXp)

        val left = boxX(anchorX, COUNTER_WIDTH)
        g.fillRect(left, top, COUNTER_WIDTH, BAR_HEIGHT, BAR_BACKGROUND)
        // The clamp keeps the fill inside the box when xp lies outside the floor-to-roof range.
        g.fillRect(left, top, (COUNTER_WIDTH * fraction).toInt().coerceIn(0, COUNTER_WIDTH),
            BAR_HEIGHT, BAR_FILL)
        g.drawRect(left, top, COUNTER_WIDTH, BAR_HEIGHT, BORDER)

        // Labels use font 0, and the configured font is restored afterwards for the drops.
        g.font(0)
        val baseline = top + BAR_HEIGHT - 3
        g.text(left + 3, baseline, Skill.NAMES[skill] + " " + level, WHITE, BLACK)
        g.textRight(left + COUNTER_WIDTH - 3, baseline,
            (fraction * 100).toInt().coerceIn(0, 100).toString() + "%", WHITE, BLACK)
        g.font(FONTS[XpDrops.size])
        return top + BAR_HEIGHT + 2
    }

    /** Draws the live drops, fading them out over the last quarter of their life. */
    private fun drops(g: Graphics, client: ClientApi, anchorX: Int, top: Int, rowHeight: Int) {
        val now = client.clientCycle()
        val lifetime = XpDrops.LIFETIMES[XpDrops.duration]
        val rise = XpDrops.RISES[XpDrops.speed]
        val count = XpDrops.drops.size

        for (i in 0 until count) {
            val drop = XpDrops.drops[i]
            val age = now - drop.cycle
            // Drops stamped in the future or past their lifetime are skipped, but they still count
            // in count, so their rows stay empty.
            if (age < 0 || age >= lifetime) continue
            // The last entry sits at the top row and earlier ones sit below it; each starts rise
            // pixels lower and climbs linearly. With rise 40 and lifetime 100, age 50 leaves it 20
            // pixels low.
            val rowY = top + rise + (count - 1 - i) * (rowHeight + 2) - age * rise / lifetime
            // Fully opaque until three quarters of its lifetime: with lifetime 100, age 90 gives
            // 255 * 10 * 4 / 100 = 102.
            val alpha = if (age * 4 < lifetime * 3) 255 else 255 * (lifetime - age) * 4 / lifetime
            drawDrop(g, drop, anchorX, rowY, rowHeight, alpha.coerceIn(0, 255))
            XpDrops.drawnLastFrame++
        }
    }

    /** Size used for a sprite that reports no size of its own. */
    private const val ICON_FALLBACK = 25

    private fun iconWidth(g: Graphics, id: Int): Int {
        val width = g.spriteWidth(id)
        return if (width > 0) width else ICON_FALLBACK
    }

    private fun iconHeight(g: Graphics, id: Int): Int {
        val height = g.spriteHeight(id)
        return if (height > 0) height else ICON_FALLBACK
    }

    private fun drawDrop(g: Graphics, drop: XpDrops.Drop, anchorX: Int, top: Int, rowHeight: Int, alpha: Int) {
        val text = "+" + GroundItemRules.withCommas(drop.amount.toLong())
        var iconsWidth = 0
        if (!XpDrops.hideSkillIcons) {
            // The whole width is measured first so that boxX can align icons and text as one box;
            // each icon adds a 2 pixel gap.
            for (skill in drop.skills) iconsWidth += iconWidth(g, SkillSprites.ICONS[skill]) + 2
        }
        val width = iconsWidth + g.textWidth(text)
        var x = boxX(anchorX, width)
        if (!XpDrops.hideSkillIcons) {
            for (skill in drop.skills) {
                val icon = SkillSprites.ICONS[skill]
                g.sprite(icon, x, top + (rowHeight - iconHeight(g, icon)) / 2)
                x += iconWidth(g, icon) + 2
            }
        }
        val baseline = top + rowHeight / 2 + g.fontHeight() / 2 - 2
        // The fade alpha replaces the drop colour's top byte, and the black shadow fades with the
        // same alpha.
        val colour = (alpha shl 24) or (drop.colour and 0xFFFFFF)
        g.text(x, baseline, text, colour, (alpha shl 24) or 0x000000)
    }
}
