/*
 * Draws a block of tip text inside an anchored box, using a font built from the sprite and font
 * archives. isCached must report both files for item.fileId as present before initialize builds
 * frontRenderer, and draw relies on that renderer. When its flag is true, draw finds the box
 * position from the anchors against the game dimensions plus offsets. It then lays the text out
 * within the item's width and height, using its colours, alignments and line spacing.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.gametip.component.AnchoredTextMeta
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers

import kotlin.jvm.JvmField

/**
 * A text item loaded from the game tips.
 */
public class AnchoredText(
  @JvmField public val spriteResource: Js5ResourceProvider,
  @JvmField public val fontResource: Js5ResourceProvider,
  @JvmField public val item: AnchoredTextMeta
) : DrawableItem {
    /**
     * Null until initialize runs; draw dereferences it with !!.
     */
    @JvmField
    public var frontRenderer: AbstractFontRenderer? = null

    override fun draw(draw: Boolean) {
        // Unlike the loading bars, a false flag skips all drawing.
        if (!draw) {
            return
        }

        val x = item.anchorX.calculateDrawX(item.width, Client.GAME_WIDTH) + item.offsetX
        val y = item.anchorY.calculateDrawY(item.height, Client.GAME_HEIGHT) + item.offsetY
        frontRenderer!!.drawText(
            item.tipText,
            x,
            y,
            item.width,
            item.height,
            item.textColor,
            item.textShadowColor,
            item.textAllignment,
            item.textVerticalAllignment,
            item.lineSpacing,
            null,
            null,
            null,
            0,
            0
        )
    }

    override fun isCached(): Boolean {
        var cached = true
        if (!spriteResource.isFileCached(item.fileId)) {
            cached = false
        }

        if (!fontResource.isFileCached(item.fileId)) {
            cached = false
        }

        return cached
    }

    override fun initialize() {
        val metrics = FontMetrics.list(fontResource, item.fileId)
        frontRenderer = Renderers.activeToolkit!!.createFontRenderer(metrics, SpriteType.listGroup(spriteResource, item.fileId), true)
    }
}
