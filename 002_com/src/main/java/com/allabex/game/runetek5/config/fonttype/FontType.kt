/*
 * Pairs a font renderer with optional font metrics in a small holder, and keeps one cache shared
 * by every FontType user. Both fields are public and mutable, so callers may set either one after
 * construction. The three static helpers forward to that single cache, so each call affects every
 * caller of fontTypeCache.
 */
package com.allabex.game.runetek5.config.fonttype

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!el")
public class FontType {

    @JvmField
    @OriginalMember(owner = "client!el", name = "d", descriptor = "Lclient!oea;")
    public var fontMetrics: FontMetrics? = null

    @JvmField
    @OriginalMember(owner = "client!el", name = "c", descriptor = "Lclient!da;")
    public var font: AbstractFontRenderer? = null

    @OriginalMember(owner = "client!el", name = "<init>", descriptor = "(Lclient!da;)V")
    public constructor(@OriginalArg(0) font: AbstractFontRenderer?) {
        this.font = font
    }

    @OriginalMember(owner = "client!el", name = "<init>", descriptor = "(Lclient!da;Lclient!oea;)V")
    public constructor(@OriginalArg(0) font: AbstractFontRenderer?, @OriginalArg(1) fontMetrics: FontMetrics?) {
        this.fontMetrics = fontMetrics
        this.font = font
    }

    public companion object {

        @JvmField
        @OriginalMember(owner = "client!dj", name = "b", descriptor = "Lclient!jr;")
        public val fontTypeCache: LRUCache = LRUCache(20)

        @JvmStatic
        @OriginalMember(owner = "client!ak", name = "a", descriptor = "(II)V")
        public fun cacheClean() {
            // Passes a fixed 50 to clean, and LRUCache decides what that removes.
            fontTypeCache.clean(50)
        }

        @JvmStatic
        @OriginalMember(owner = "client!rn", name = "f", descriptor = "(I)V")
        public fun removeFontTypeSoftReferences() {
            fontTypeCache.removeSoftReferences()
        }

        @JvmStatic
        @OriginalMember(owner = "client!lca", name = "a", descriptor = "(I)V")
        public fun resetFontTypeCache() {
            // Resets only the cache, so FontType instances already handed out keep their font and
            // metrics.
            fontTypeCache.reset()
        }
    }
}
