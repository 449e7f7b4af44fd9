package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.config.fonttype.FontType
import java.util.HashMap
import kotlin.jvm.JvmField

public class FontCombo(loadingFontResource: Js5ResourceProvider, fontmetricsResource: Js5ResourceProvider, fontFileIds: IntArray?) {
    /**
     * A reference to the [Js5ResourceProvider] containing the file with data for
     * rendering fonts.
     */
    @JvmField
    public val loadingFontResource: Js5ResourceProvider

    /**
     * A reference to the [Js5ResourceProvider] containing the file with data to
     * decide on the metrics for the font combo.
     */
    @JvmField
    public val fontmetricsResource: Js5ResourceProvider

    /**
     * The file ids of the font objects in `loadingFontResource` and
     * `fontmetricsResource` respectively.
     */
    @JvmField
    public val fontFileIds: IntArray?

    /**
     * A map of loaded fonts. It stores mappings between the index of a font
     * in [fontFileIds] and the combined [TypeResult] of its font renderer
     * and [FontMetrics].
     */
    @JvmField
    public var fontMap: MutableMap<Int, TypeResult>? = null

    /**
     * Storage for fonts and font renderers generated whenever a request for a
     * font renderer Js5 file id that is not in `fontFileIds` is made.
     */
    @JvmField
    public val cache: LRUCache = LRUCache(20)

    init {
        this.loadingFontResource = loadingFontResource
        this.fontmetricsResource = fontmetricsResource
        this.fontFileIds = fontFileIds
    }


    /**
     * Initializes `fontMap` such that it contains pairs of loaded font
     * renderers and accompanying `FontMetrics` for the font renderers in
     * `loadingFontResource`, using the Js5 file ids in `fontFileIds` to
     * reference them.
     *
     * @param fontprovider
     * A [FontProvider] which produces objects containing font
     * information for a given object which contains font information,
     * implemented by the active toolkit.
     */
    public fun initializeFontMap(fontprovider: FontProvider) {
        // Requires fontFileIds to be non-null and both files present for every id; a missing file
        // throws rather than leaving a gap in the map.
        fontMap = HashMap(fontFileIds!!.size)
        val length = fontFileIds.size
        for (index in 0 until length) {
            val fileId = fontFileIds[index]
            val fontMetrics = FontMetrics.list(fontmetricsResource, fileId)!!
            val fontData = loadingFontResource.getFile(fileId)!!
            // Keys are positions in fontFileIds, not file ids; every preloaded renderer is built
            // as monospaced.
            fontMap!![index] = TypeResult(
                fontprovider.createFontRenderer(fontData, fontMetrics, true),
                fontMetrics
            )
        }
    }

    /**
     * Gets the number of resources from [loadingFontResource]
     * and [fontmetricsResource] which are cached.
     *
     * @return the number of font resources which are currently cached.
     */
    public val numCached: Int
        public get() {
            return getNumCached(false)
        }

    /**
     * Gets the number of resources from [loadingFontResource]
     * and [fontmetricsResource] which are cached.
     *
     * @param direct
     * If true, this function will never return a value calculated
     * by looking at the size of the font maps.
     *
     * @return the number of font resources which are currently cached.
     */
    public fun getNumCached(direct: Boolean): Int {
        if (fontFileIds == null) {
            return 0
        }
        // Once fontMap exists every listed font is taken as fully loaded, two files per id, so 3
        // ids report 6.
        if (!direct && fontMap != null) {
            return this.fontFileIds.size shl 1
        }
        var numCached = 0
        val length = fontFileIds.size
        for (index in 0 until length) {
            // Each id is counted once per resource that holds it, giving a range of 0 to twice the
            // number of ids.
            if (loadingFontResource.isFileCached(fontFileIds[index])) {
                numCached++
            }
            if (fontmetricsResource.isFileCached(fontFileIds[index])) {
                numCached++
            }
        }
        return numCached
    }

    /**
     * Finds whether there is a font combo which matches the generic parameters,
     * and returns it if it is found.
     *
     * @param fontProvider
     * The font provider which fulfills the functionality of
     * [FontProvider.createFontRenderer].
     * @param fontId
     * The id of the font renderer for which a font combo is sought.
     * @param includeFontmetrics
     * If true, the function will guarantee a result where the
     * `TypeResult` has `FontMetrics`
     * specifications for the font renderer. If false a newly created
     * result has a null `companionObject`.
     * @param monospaced
     * The monospaced property to find within the [TypeResult].
     *
     * @return a [TypeResult] which matches the generic parameters.
     */
    public fun listFontCombo(fontProvider: FontProvider, fontId: Int, includeFontmetrics: Boolean, monospaced: Boolean): TypeResult? {
        // An id of -1 never names a font, so it yields null without touching the cache or the
        // resources.
        if (fontId == -1) {
            return null
        }
        // Ids listed in fontFileIds are served only from fontMap, which must have been filled by
        // initializeFontMap first; the monospaced and includeFontmetrics arguments are ignored for
        // them.
        if (fontFileIds != null) {
            val length = this.fontFileIds.size
            for (index in 0 until length) {
                if (fontId == this.fontFileIds[index]) {
                    return fontMap!![index]
                }
            }
        }
        // Cache key packs the file id with the monospaced flag in the low bit, so font 7 is stored
        // as 14 when proportional and as 15 when monospaced.
        val typeResult = cache[((fontId.toLong(
        ) shl 1) or (if (monospaced) 1 else 0).toLong())] as TypeResult?
        if (typeResult != null) {
            // An entry cached without metrics gains them on a later request that asks for them,
            // and the same cached object is updated.
            if (includeFontmetrics && typeResult.companionObject == null) {
                val metrics = FontMetrics.list(fontmetricsResource,
                    fontId) ?: return null
                typeResult.companionObject = metrics
            }
            return typeResult
        } else {
            // Both files must be available; if either is still missing, null is returned and
            // nothing is cached, so a later call retries the load.
            val loadingFontData =
                loadingFontResource.getFile(fontId) ?: return null
            val fontMetrics =
                FontMetrics.list(fontmetricsResource, fontId) ?: return null
            val returnResult: TypeResult
            returnResult = if (includeFontmetrics) {
                TypeResult(
                    fontProvider.createFontRenderer(
                        loadingFontData,
                        fontMetrics, monospaced
                    ), fontMetrics
                )
            } else {
                // Metrics are still loaded and used to build the renderer, but they are left off
                // the result when not requested.
                TypeResult(
                    fontProvider
                        .createFontRenderer(loadingFontData, fontMetrics, monospaced), null
                )
            }
            // Must use the same packed key as the lookup above, or entries would never be found
            // again.
            cache.put(returnResult, ((fontId.toLong(
            ) shl 1).toLong() or (if (monospaced) 1 else 0).toLong()).toLong())
            return returnResult
        }
    }

    public fun resetCache() {
        cache.reset()
    }


    /**
     * Cleans the [cache] with an argument of 50.
     */
    public fun sweepCache() {
        cache.clean(50)
    }


    /**
     * Removes all elements from the queue used by the [cache].
     */
    public fun clearCacheQueue() {
        cache.resize()
    }

    /**
     * Gets the [FontMetrics] for a font renderer.
     *
     * @param fontProvider
     * An implementation of [FontProvider] which uses the active
     * toolkit to perform conversions of objects containing font
     * data into font renderers.
     * @param fontId
     * The id of the font to produce metrics for.
     *
     * @return the metric values of the font, or null if the `typeResult` has no metrics available.
     */
    public fun list(fontProvider: FontProvider, fontId: Int): FontMetrics? {
        val typeResult = listFontCombo(fontProvider, fontId, true, true)
        // With includeFontmetrics set, a non-null result from a cache hit or a new load always
        // carries metrics, except that fontMap entries are returned as stored.
        return if (typeResult == null) null else typeResult.companionObject as FontMetrics?
    }

    public val fontCount: Int
        /**
         * Gets the number of font / font renderer combos that are stored
         * by this `FontCombo`.
         *
         * @return the number of font / font renderer combos used by this
         * `FontCombo`.
         */
        public get() {
            // Counts two files per listed id, matching the total that getNumCached reports when
            // everything is loaded.
            return if (fontFileIds == null) 0 else fontFileIds.size shl 1
        }

    /**
     * Gets the font or font renderer that is identified by `fontId`.
     * @param fontProvider
     * An implementation of [FontProvider] which uses the active
     * toolkit to perform conversions of objects containing font
     * data into font renderers.
     * @param fontId
     * The Id of the font renderer in the `fontmetricsResource`
     * file container.
     * @param includeFontmetrics
     * If true, an instance of `FontMetrics` is guaranteed for the font renderer.
     * @param monospaced
     * The type of target font to return, according to the monospaced value of the result.
     *
     * @return the object type identified by the font id, or `null` if it could not be loaded.
     */
    public fun list(fontProvider: FontProvider, fontId: Int, includeFontmetrics: Boolean, monospaced: Boolean): Any? {
        val typeResult = listFontCombo(fontProvider, fontId, includeFontmetrics, monospaced)
        return if (typeResult != null) typeResult.mainObject else null
    }

    /**
     * Discards the [fontMap] of this `FontCombo`.
     */
    public fun resetFontMap() {
        // Clearing the map while fontFileIds is set makes later lookups of listed ids throw until
        // initializeFontMap runs again.
        this.fontMap = null
    }

    /**
     * The preloaded font set: each id in comboFontIds needs both a sprite group and a metrics
     * file.
     */
    companion object {

        @JvmField
        public var comboMetricsResource: Js5ResourceProvider? = null
        @JvmField
        public var comboFontResource: Js5ResourceProvider? = null
        @JvmField
        public var fontTypes: Array<FontType?>? = null
        @JvmField
        public var comboFontIds: IntArray? = null

        @JvmStatic
        public fun init(fontmetrics: Js5ResourceProvider?, fontIds: IntArray?, loadingFont: Js5ResourceProvider?) {
            // A null id list keeps the previous ids while the resources are still replaced.
            if (fontIds != null) {
                comboFontIds = fontIds
            }
            comboMetricsResource = fontmetrics
                .also { this.comboFontResource = loadingFont }
        }

        @JvmStatic
        public fun createFonts(renderer: Toolkit?) {
            fontTypes = arrayOfNulls(comboFontIds!!.size)
            for (i in comboFontIds!!.indices) {
                val fileId = comboFontIds!![i]
                val metrics = FontMetrics.list(fileId, comboMetricsResource)
                val sprite = SpriteType.listGroup(comboFontResource, fileId)
                fontTypes!![i] = FontType(renderer!!.createFontRenderer(metrics, sprite), metrics)
            }
        }

        @JvmStatic
        public fun getTotalFileCount(): Int {
            // Two files per font, one sprite group and one metrics file, e.g. three fonts give 6.
            return if (comboFontIds == null) 0 else comboFontIds!!.size * 2
        }

        @JvmStatic
        public fun getReadyFileCount(recount: Boolean): Int {
            if (comboFontIds == null) {
                return 0
            }
            // Once fonts are created, every file is assumed ready and the count is not rechecked
            // unless recount is set.
            if (recount != true && fontTypes != null) {
                return comboFontIds!!.size * 2
            }
            var readyCount = 0
            for (i in comboFontIds!!.indices) {
                val fontId = comboFontIds!![i]
                if (comboFontResource!!.isFileReady(fontId)) {
                    ++readyCount
                }
                if (comboMetricsResource!!.isFileReady(fontId)) {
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
            if (comboFontIds != null) {
                for (i in comboFontIds!!.indices) {
                    if (fontId == comboFontIds!![i]) {
                        return fontTypes!![i]
                    }
                }
            }
            var font: FontType? = FontType.fontTypeCache.get(fontId) as FontType?
            var mets: FontMetrics?
            if (font != null) {
                // A cached font made without metrics gets them attached lazily; if they are not loaded
                // yet the call returns null.
                if (metrics) {
                    if (font!!.fontMetrics == null) {
                        mets = FontMetrics.list(fontId, comboMetricsResource)
                        if (mets == null) {
                            return null
                        }
                        font!!.fontMetrics = mets
                    }
                }
                return font
            } else {
                // Both sprites and metrics must be available before a font is built and cached;
                // otherwise null is returned and the load can be retried.
                val sprites = SpriteType.listGroup(comboFontResource, fontId)
                if (sprites == null) {
                    return null
                } else {
                    mets = FontMetrics.list(fontId, comboMetricsResource)
                }
                if (mets == null) {
                    return null
                } else {
                    if (metrics) {
                        font = FontType(renderer!!.createFontRenderer(mets, sprites), mets)
                    } else {
                        font = FontType(renderer!!.createFontRenderer(mets, sprites))
                    }
                    FontType.fontTypeCache.put(font!!, fontId)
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
}
