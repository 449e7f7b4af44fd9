/*
 * Draws a three-part news item in an anchored box: an optional outline, the first text line, an
 * optional separator, then the second and third lines stacked below. Readiness comes from
 * newsItemFetcher.fetch(), and draw returns without drawing when the fetcher has no item for
 * newsitemId. Each part goes through drawText, whose return value times 12 advances y, so each
 * part starts below the space the previous one used.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.gametip.component.OutlinedNewsItem
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.network.newsitem.NewsItem
import com.allabex.game.runetek5.network.newsitem.NewsItemFetcher
import com.allabex.game.runetek5.rendering.Renderers

import kotlin.jvm.JvmField

public class DrawableNewsItem(
  @JvmField public val newsItemFetcher: NewsItemFetcher,
  @JvmField public val outlinedNewsItem: OutlinedNewsItem
) : DrawableItem {
    override fun isCached(): Boolean {
        return newsItemFetcher.fetch()
    }

    override fun initialize() {
    }

    override fun draw(draw: Boolean) {
        val newsitem: NewsItem = newsItemFetcher.get(outlinedNewsItem.newsitemId) ?: return
        var x = outlinedNewsItem.horizontalAnchor.calculateDrawX(outlinedNewsItem.width, Client.GAME_WIDTH) + outlinedNewsItem.offsetX
        var y = outlinedNewsItem.verticalAnchor.calculateDrawY(outlinedNewsItem.height, Client.GAME_HEIGHT) + outlinedNewsItem.offsetY

        if (outlinedNewsItem.drawOutline) {
            Renderers.activeToolkit!!.drawRectangleOutline(x, y, outlinedNewsItem.width, outlinedNewsItem.height, outlinedNewsItem.backgroundColor, 0)
        }
        // Each unit returned moves y down by 12, then a gap of 8 comes before the separator.
        y += drawText(MiniMenu.minimenuHeader!!, newsitem.line1, x, y) * 12
        y += 8

        if (outlinedNewsItem.drawOutline) {
            // The separator spans the full box width at the current y, and y then moves 1 past it.
            Renderers.activeToolkit!!.drawTransparentLine(x, y, x + outlinedNewsItem.width - 1, y, outlinedNewsItem.backgroundColor, 0)
        }
        y += 1

        y += drawText(MiniMenu.minimenuHeader!!, newsitem.line2, x, y) * 12
        y += 5
        drawText(MiniMenu.minimenuHeader!!, newsitem.line3, x, y)
    }

    /**
     * Insets the text by 5 on every side of the box, passes zeros for the three layout arguments
     * and returns the renderer's result, which draw scales by 12.
     */
    public fun drawText(renderer: AbstractFontRenderer, text: String, x: Int, y: Int): Int {
        return renderer.drawText(
            text,
            x + 5,
            y + 5,
            outlinedNewsItem.width - 10,
            outlinedNewsItem.height - 10,
            outlinedNewsItem.textColor,
            outlinedNewsItem.shadeColor,
            0, 0, 0,
            null,
            null,
            null,
            0,
            0
        )
    }
}
