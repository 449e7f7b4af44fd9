package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers

/**
 * Resolves the three standard fonts by group name and shares them with the rest of the client.
 */
public object FontManager {

    @JvmField
    public var p11FullIndex: Int = 0
    @JvmField
    public var p12FullIndex: Int = 0
    @JvmField
    public var b12FullIndex: Int = 0
    @JvmField
    public var worldMapAreaFont: FontMetrics? = null
    @JvmField
    public var messageboxFont: FontMetrics? = null
    @JvmField
    public var p12Font: AbstractFontRenderer? = null

    @JvmStatic
    public fun loadDefaultFonts(renderer: Toolkit?) {
        // loadFontIds must run first, or all lookups use id 0.
        Renderers.FONT_RENDERER = getFont(renderer, true, p11FullIndex)
        worldMapAreaFont = getFontMetrics(renderer, p11FullIndex)
        p12Font = getFont(renderer, true, p12FullIndex)
        messageboxFont = getFontMetrics(renderer, p12FullIndex)
        MiniMenu.minimenuHeader = getFont(renderer, true, b12FullIndex)
        FontMetrics.defaultFontMetrics = getFontMetrics(renderer, b12FullIndex)
    }

    @JvmStatic
    public fun loadFontIds(fonts: Js5ResourceProvider?) {
        p11FullIndex = fonts!!.getGroupId("p11_full")
        p12FullIndex = fonts.getGroupId("p12_full")
        b12FullIndex = fonts.getGroupId("b12_full")
    }

    @JvmStatic
    public fun getFontMetrics(renderer: Toolkit?, id: Int): FontMetrics? {
        // Metrics are always requested, so a cached font without them gets them filled in here.
        val font = FontCombo.getFont(id, renderer, true)
        return font?.metrics
    }

    @JvmStatic
    public fun getFont(renderer: Toolkit?, metrics: Boolean, id: Int): AbstractFontRenderer? {
        val font = FontCombo.getFont(id, renderer, metrics)
        return font?.font
    }

    @JvmStatic
    public fun getDefaultFontIds(): IntArray {
        // Order is p11, p12, b12, matching the indices loaded by loadFontIds.
        return intArrayOf(p11FullIndex, p12FullIndex, b12FullIndex)
    }

}
