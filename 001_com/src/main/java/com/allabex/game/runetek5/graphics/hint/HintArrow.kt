package com.allabex.game.runetek5.graphics.hint

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class HintArrow {

    @JvmField
    var y = 0

    @JvmField
    var targetType = 0

    @JvmField
    var distance = 0

    @JvmField
    var targetIndex = 0

    @JvmField
    var x = 0

    @JvmField
    var modelId = -1

    @JvmField
    var plane = 0

    @JvmField
    var arrowSprite = 0

    @JvmField
    var height = 0

    @JvmField
    var denominator = 0

    /**
     * Shared by all hint arrows: the preference flags and a small model cache with 4 entries.
     */
    companion object {
        @JvmField
        var hintPreferenceFlags = 0

        @JvmField
        val hintCache: LRUCache = LRUCache(4)

        @JvmStatic
        fun resetCache(preferenceFlags: Int) {
            hintPreferenceFlags = preferenceFlags
            hintCache.reset()
        }

        @JvmStatic
        fun sweepCache() {
            // Passes 5 to the cache's clean routine.
            hintCache.clean(5)
        }

        @JvmStatic
        fun resetCache() {
            hintCache.reset()
        }

        @JvmStatic
        fun clearHintarrows() {
            hintCache.resize()
        }
    }
}
