/*
 * Holds one hint arrow's target and placement data and, in the companion, the state all arrows
 * share: a preference flag value and a four-entry LRU cache. The cache has two sets of maintenance
 * calls, and only the set from setHintPreferenceFlags onward locks the cache while it works.
 * drawHintArrows walks PlayerUpdate.HINT_ARROWS and handles only arrows whose targetType is 2. It
 * projects each one to the screen, draws its head-icon sprite on the blink phase, and marks the
 * tiles the sprite covers as dirty for ortho mode.
 */
package com.allabex.game.runetek5.graphics.hint

import com.allabex.game.runetek5.cache.node.lru.LRUCache
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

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

    companion object {
        @JvmField
        var hintPreferenceFlags = 0

        /**
         * Shared by every arrow; the synchronized helpers below lock on this instance, while
         * resetCache and sweepCache touch it without a lock.
         */
        @JvmField
        val hintCache: LRUCache = LRUCache(4)

        @JvmStatic
        fun resetCache(preferenceFlags: Int) {
            // Sets the flags and clears the cache without synchronizing; setHintPreferenceFlags
            // does the same under a lock.
            hintPreferenceFlags = preferenceFlags
            hintCache.reset()
        }

        @JvmStatic
        fun sweepCache() {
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


        @OriginalMember(owner = "client!nr", name = "b", descriptor = "I")
        @JvmField
        var scaledOrthoZoom: Int = OrthoMode.orthoZoom

        @JvmStatic
        @OriginalMember(owner = "client!ur", name = "a", descriptor = "(IZ)V")
        fun setHintPreferenceFlags(@OriginalArg(0) hintPreferenceFlags: Int) {
            // The flags are stored before the cache is cleared, so the clear happens after the new
            // value is visible.
            this.hintPreferenceFlags = hintPreferenceFlags
            synchronized(hintCache) { hintCache.reset() }
        }

        @JvmStatic
        @OriginalMember(owner = "client!pl", name = "a", descriptor = "(II)V")
        fun cacheClean() {
            synchronized(hintCache) { hintCache.clean(5) }
        }

        @JvmStatic
        @OriginalMember(owner = "client!eea", name = "e", descriptor = "(I)V")
        fun cacheReset() {
            synchronized(hintCache) { hintCache.reset() }
        }

        @JvmStatic
        @OriginalMember(owner = "client!pe", name = "b", descriptor = "(I)V")
        fun cacheRemoveSoftReferences() {
            synchronized(hintCache) { hintCache.removeSoftReferences() }
        }

        @JvmStatic
        @OriginalMember(owner = "client!uo", name = "a", descriptor = "(IIIIIII)V")
        fun drawHintArrows(@OriginalArg(0) x: Int, @OriginalArg(2) y: Int, @OriginalArg(3) width: Int, @OriginalArg(5) height: Int) {
            for (arrow in PlayerUpdate.HINT_ARROWS) {
                if (arrow != null && arrow.targetType == 2) {
                    // Projects around the viewport centre, half the width and half the height,
                    // with the arrow height doubled; for a 512-wide view the centre x passed is
                    // 256.
                    OverlayManager.projectToScreen(width shr 1, arrow.height * 2, height shr 1, arrow.plane, arrow.y, arrow.x)
                    // the icon blinks: shown for 10 of every 20 cycles
                    if (OverlayManager.projectedScreenPosition[0] > -1 && ClientState.clientCycle % 20 < 10) {
                        val sprite = StaticMedia.hintHeadiconSprites!![arrow.arrowSprite]!!
                        // The sprite is placed 12 pixels left of and 28 pixels above the projected
                        // point; with x = 0 and a projected x of 300, it is drawn at 288.
                        val spriteX = x + OverlayManager.projectedScreenPosition[0] - 12
                        val spriteY = y + OverlayManager.projectedScreenPosition[1] - 28
                        sprite.render(spriteX, spriteY)
                        // Uses the sprite's scaled size, so the dirty rectangle matches the area
                        // the render actually covered.
                        OrthoMode.markOrthoTilesDirty(spriteX, spriteX + sprite.scaleWidth(), spriteY, spriteY + sprite.scaleHeight())
                    }
                }
            }
        }
    }
}
