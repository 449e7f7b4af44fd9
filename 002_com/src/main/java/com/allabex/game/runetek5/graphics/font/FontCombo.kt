package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.fonttype.FontType
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.Js5ResourceProvider

/**
 * Holds the preloaded font set: each id in fontFileIds needs both a sprite group and a metrics
 * file.
 */
public object FontCombo {

    @JvmField
    public var fontmetricsResource: Js5ResourceProvider? = null
    @JvmField
    public var loadingFontResource: Js5ResourceProvider? = null
    @JvmField
    public var fontTypes: Array<FontType?>? = null
    @JvmField
    public var fontFileIds: IntArray? = null

    @JvmStatic
    public fun init(fontmetrics: Js5ResourceProvider?, fontIds: IntArray?, loadingFont: Js5ResourceProvider?) {
        // A null id list keeps the previous ids while the resources are still replaced.
        if (fontIds != null) {
            fontFileIds = fontIds
        }
        fontmetricsResource = fontmetrics
            .also { this.loadingFontResource = loadingFont }
    }

    @JvmStatic
    public fun createFonts(renderer: Toolkit?) {
        fontTypes = arrayOfNulls(fontFileIds!!.size)
        for (i in fontFileIds!!.indices) {
            val fileId = fontFileIds!![i]
            val metrics = FontMetrics.list(fileId, fontmetricsResource)
            val sprite = SpriteType.listGroup(loadingFontResource, fileId)
            fontTypes!![i] = FontType(renderer!!.createFontRenderer(metrics, sprite), metrics)
        }
    }

    @JvmStatic
    public fun getTotalFileCount(): Int {
        // Two files per font, one sprite group and one metrics file, e.g. three fonts give 6.
        return if (fontFileIds == null) 0 else fontFileIds!!.size * 2
    }

    @JvmStatic
    public fun getReadyFileCount(recount: Boolean): Int {
        if (fontFileIds == null) {
            return 0
        }
        // Once fonts are created, every file is assumed ready and the count is not rechecked
        // unless recount is set.
        if (recount != true && fontTypes != null) {
            return fontFileIds!!.size * 2
        }
        var readyCount = 0
        for (i in fontFileIds!!.indices) {
            val fontId = fontFileIds!![i]
            if (loadingFontResource!!.isFileReady(fontId)) {
                ++readyCount
            }
            if (fontmetricsResource!!.isFileReady(fontId)) {
                ++readyCount
            }
        }
        return readyCount
    }

    @JvmStatic
    public fun getFont(fontId: Int, renderer: Toolkit?, metrics: Boolean): FontType? {
        // -1 means no font.
        if (fontId == -1) {
            return null
        }
        // Preloaded fonts are returned first, even when metrics is false or the entry is still
        // null before createFonts.
        if (fontFileIds != null) {
            for (i in fontFileIds!!.indices) {
                if (fontId == fontFileIds!![i]) {
                    return fontTypes!![i]
                }
            }
        }
        var font: FontType? = FontType.fontType.get(fontId) as FontType?
        var mets: FontMetrics?
        if (font != null) {
            // A cached font made without metrics gets them attached lazily; if they are not loaded
            // yet the call returns null.
            if (metrics) {
                if (font!!.metrics == null) {
                    mets = FontMetrics.list(fontId, fontmetricsResource)
                    if (mets == null) {
                        return null
                    }
                    font!!.metrics = mets
                }
            }
            return font
        } else {
            // Both sprites and metrics must be available before a font is built and cached;
            // otherwise null is returned and the load can be retried.
            val sprites = SpriteType.listGroup(loadingFontResource, fontId)
            if (sprites == null) {
                return null
            } else {
                mets = FontMetrics.list(fontId, fontmetricsResource)
            }
            if (mets == null) {
                return null
            } else {
                if (metrics) {
                    font = FontType(renderer!!.createFontRenderer(mets, sprites), mets)
                } else {
                    font = FontType(renderer!!.createFontRenderer(mets, sprites))
                }
                FontType.fontType.put(font!!, fontId)
                return font
            }
        }
    }

    @JvmStatic
    public fun clearFontComboFonts() {
        fontTypes = null
    }

    @JvmStatic
    public fun getFontComboReadyFileCount(): Int {
        return getReadyFileCount(false)
    }
}
