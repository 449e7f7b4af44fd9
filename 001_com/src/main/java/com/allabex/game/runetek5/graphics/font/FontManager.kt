/*
 * Keeps the ids of the three standard fonts (p11_full, p12_full and b12_full) and fills the global
 * font renderer and metrics slots in Renderers, MiniMenu and FontMetrics from them. The ids must
 * first be looked up by name, through loadFontArchiveIds or loadFontIds. After that, initialize
 * builds the fonts through the FontCombo instance held in StaticMethods, and loadDefaultFonts
 * builds them through FontCombo's static font set. Until the ids are loaded, every id field holds
 * 0.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import java.awt.Font
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object FontManager {
    @JvmField
    public var messageboxFont: FontMetrics? = null
    @JvmField
    public var debugOverlayFont: AbstractFontRenderer? = null

    @JvmField
    public var p12FullIndex: Int = 0

    @JvmField
    public var p11FullIndex: Int = 0

    @JvmField
    public var b12FullIndex: Int = 0

    @JvmField
    public var helvetaBold13Font: Font? = null

    @JvmField
    public var worldMapAreaFont: FontMetrics? = null

    /**
     * The order is p11, p12, b12, the same as getDefaultFontIds.
     */
    @JvmStatic public fun getFontSpecifications(): IntArray {
        return intArrayOf(p11FullIndex, p12FullIndex, b12FullIndex)
    }

    /**
     * This looks the ids up by archive name, while loadFontIds looks them up by group name. One of
     * the two must run before any font is built.
     */
    @JvmStatic public fun loadFontArchiveIds(resourceProvider: Js5ResourceProvider) {
        p11FullIndex = resourceProvider.getArchiveId("p11_full")
        p12FullIndex = resourceProvider.getArchiveId("p12_full")
        b12FullIndex = resourceProvider.getArchiveId("b12_full")
    }

    @JvmStatic public fun initialize() {
        // Both list calls for an id use the same cache key, because the two-argument list also
        // asks for metrics and monospaced. The cast to a non-null type throws if the font cannot
        // be loaded.
        Renderers.FONT_RENDERER = (StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, p11FullIndex, true, true) as AbstractFontRenderer)
        worldMapAreaFont = StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, p11FullIndex)
        debugOverlayFont = (StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, p12FullIndex, true, true) as AbstractFontRenderer)
        messageboxFont = StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, p12FullIndex)
        MiniMenu.minimenuHeader = (StaticMethods.initializedFontcombos!!.list(
            Client.FONT_PROVIDER, b12FullIndex, true, true) as AbstractFontRenderer)
        FontMetrics.defaultFontMetrics = StaticMethods.initializedFontcombos!!.list(Client.FONT_PROVIDER, b12FullIndex)
        // Both slots refer to the same b12 metrics object.
        FontMetrics.forMinimenu = FontMetrics.defaultFontMetrics
    }

    /** The p12 font renderer, which [initialize] keeps as [debugOverlayFont]. */
    public var p12Font: AbstractFontRenderer?
        get() = debugOverlayFont
        set(value) {
            debugOverlayFont = value
        }

    @JvmStatic
    public fun loadDefaultFonts(renderer: Toolkit?) {
        // Unlike initialize, a font that cannot be loaded leaves null here instead of throwing.
        Renderers.FONT_RENDERER = getFont(renderer, true, p11FullIndex)
        worldMapAreaFont = getFontMetrics(renderer, p11FullIndex)
        p12Font = getFont(renderer, true, p12FullIndex)
        messageboxFont = getFontMetrics(renderer, p12FullIndex)
        MiniMenu.minimenuHeader = getFont(renderer, true, b12FullIndex)
        FontMetrics.defaultFontMetrics = getFontMetrics(renderer, b12FullIndex)
        FontMetrics.forMinimenu = FontMetrics.defaultFontMetrics
    }

    @JvmStatic
    public fun loadFontIds(fonts: Js5ResourceProvider?) {
        p11FullIndex = fonts!!.getGroupId("p11_full")
        p12FullIndex = fonts.getGroupId("p12_full")
        b12FullIndex = fonts.getGroupId("b12_full")
    }

    @JvmStatic
    public fun getFontMetrics(renderer: Toolkit?, id: Int): FontMetrics? {
        // Passing true makes getFont attach metrics to a cached FontType that has none. The result
        // is null if the sprites or the metrics cannot be loaded.
        val font = FontCombo.getFont(id, renderer, true)
        return font?.fontMetrics
    }

    @JvmStatic
    public fun getFont(renderer: Toolkit?, metrics: Boolean, id: Int): AbstractFontRenderer? {
        // With metrics false, a newly built FontType stores no metrics, although its renderer is
        // still created from them.
        val font = FontCombo.getFont(id, renderer, metrics)
        return font?.font
    }

    @JvmStatic
    public fun getDefaultFontIds(): IntArray {
        return intArrayOf(p11FullIndex, p12FullIndex, b12FullIndex)
    }
}
